/*
 * onCreateView creates the helper, calls initData to fill infos and attaches InfoAdapter, which
 * reads infos on every call. The selection lives in ShareList, not here: isChecked and setChecked
 * read and write it. Subclasses override initData, isChecked, setChecked or onItemClick to change
 * what a row stands for. refresh() reruns initData and then redraws.
 */
package com.ixvatia.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.bitmapfun.util.ImageFetcher;
import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.fragment.adapter.FileCategoryHelper;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab listing infos, one getResourceItemId() row each with a tick. Ticking adds the FileInfo to
 * ShareList, unticking removes it. A tap on a row ticks it too unless onItemClick says otherwise.
 */
public abstract class BaseListFragment extends BaseFragment {

    /**
     * initData replaces this list rather than clearing it; the adapter reads the field each time,
     * so a swap is picked up on the next notify.
     */
    protected List<FileInfo> infos = new ArrayList<FileInfo>();
    /**
     * Set in onCreateView just before initData, so the default initData cannot run any earlier.
     */
    protected FileCategoryHelper fileCategoryHelper;
    private TextView mNoResourceTv;
    private BaseAdapter mAdapter;

    /**
     * Fills infos from the media store rows of getCategory(); runs when the view is built and
     * again on refresh(). Rows that Utils.getFileInfo rejects are skipped.
     */
    protected void initData() {
        infos = new ArrayList<FileInfo>();
        Cursor cur = fileCategoryHelper.query(getCategory(), true);
        if (cur != null) {
            while (cur.moveToNext()) {
                FileInfo fileInfo = Utils.getFileInfo(cur);
                if (fileInfo != null) {
                    fileInfo.fileType = getCategory();
                    infos.add(fileInfo);
                }
            }
            // Closed once every row is read, so the cursor is not leaked.
            cur.close();
        }
    }

    protected abstract FileCategory getCategory();

    protected abstract int getResourceItemId();

    /** Called once the list is shown; sets the tip for an empty list. */
    public void updateUIScreen() {
        setNoResourceTextView(R.string.ixvatia_choose_no_resource_tip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ixvatia_choose_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.choose_list);
        mNoResourceTv = (TextView) view.findViewById(R.id.choose_no_resource_tv);
        // Must come before initData, which queries through it.
        fileCategoryHelper = new FileCategoryHelper(getActivity());
        initData();
        mAdapter = new InfoAdapter();
        listView.setAdapter(mAdapter);
        // The tip shows whenever infos is empty.
        listView.setEmptyView(mNoResourceTv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes infos directly, since the list has no header rows.
                BaseListFragment.this.onItemClick(infos.get(position));
            }
        });
        updateUIScreen();
        return view;
    }

    public void setNoResourceTextView(int strRes) {
        mNoResourceTv.setText(strRes);
    }

    /** A tap on a row; ticks or unticks it. */
    protected void onItemClick(FileInfo info) {
        setChecked(info, !isChecked(info));
    }

    protected boolean isChecked(FileInfo info) {
        return ShareList.contains(info);
    }

    protected void setChecked(FileInfo info, boolean checked) {
        // The contains checks keep ShareList free of duplicates and never remove an absent entry.
        if (checked && !ShareList.contains(info)) {
            ShareList.addFile(info);
        } else if (!checked && ShareList.contains(info)) {
            ShareList.removeFile(info);
        }
    }

    /** Reloads infos, e.g. after moving into or out of a folder. */
    protected void refresh() {
        // Reloads before notifying, so the adapter counts the new list.
        initData();
        notifyAdapterChange();
    }

    @Override
    public void notifyAdapterChange() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void checkAll() {
        // Works on a snapshot of infos, so the loop sees the items as they stood when it began.
        for (FileInfo info : new ArrayList<FileInfo>(infos)) {
            setChecked(info, true);
        }
    }

    @Override
    public void unCheckAll() {
        for (FileInfo info : new ArrayList<FileInfo>(infos)) {
            setChecked(info, false);
        }
    }

    private class InfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(getResourceItemId(), parent, false);
            }
            final FileInfo info = infos.get(position);
            ((TextView) convertView.findViewById(R.id.choose_name_tv)).setText(info.fileName);
            // A folder whose size is still 0 shows no size; a folder ticked in FileFragment has
            // had its size walked, so it shows one.
            String desc = info.IsDir && info.fileSize == 0 ? "" : Utils.convertStorage(info.fileSize);
            if (info.duration > 0) {
                // Duration in ms becomes m:ss, e.g. 125000 gives 125000/60000 = 2 and 125000/1000
                // % 60 = 5, so "2:05".
                desc += "  " + String.format("%d:%02d", info.duration / 60000, info.duration / 1000 % 60);
            }
            ((TextView) convertView.findViewById(R.id.choose_info_tv)).setText(desc);
            ImageFetcher.loadThumbnail(BaseListFragment.this, info,
                    (ImageView) convertView.findViewById(R.id.choose_icon_iv));
            CheckBox check = (CheckBox) convertView.findViewById(R.id.choose_check_cb);
            // CheckBox.setChecked does not fire the click listener, so restoring a recycled row
            // leaves ShareList alone; the listener is then re-pointed at this row's info.
            check.setChecked(isChecked(info));
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click has already flipped the box, so isChecked is the new wanted state.
                    setChecked(info, ((CheckBox) v).isChecked());
                }
            });
            return convertView;
        }
    }
}
