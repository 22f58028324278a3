/*
 * newInstance stores the type in the arguments and the MediaModule straight in a field.
 * onCreateView reads the type and attaches an adapter backed by mHistory. onResume reloads the
 * rows from the database, so returning to the tab shows new transfers. loadHistory refills
 * mHistory in place and redraws, and deleteHistoryRecord reuses it after deleting. A tap scans the
 * file through the MediaModule, when one is set, and then opens it.
 */
package com.ixvatia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.module.MediaModule;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One tab of the share history: the rows of one type (0 received, 1 sent), newest first. A tap
 * opens the file.
 */
public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARG_TYPE = "type";
    /** The where clause and order of one tab's rows. */
    public static final String WHERE_TYPE = "type = ?";
    /**
     * Rows with the same batchTime are ordered by id, later ids first, so one batch keeps a stable
     * order.
     */
    public static final String ORDER_NEWEST = "batchTime desc, id desc";

    private int mType;
    private MediaModule mMediaModule;
    /**
     * The adapter holds this same list, so it must be changed in place, never reassigned.
     */
    private final List<ShareFileHistroyObj> mHistory = new ArrayList<ShareFileHistroyObj>();
    private HistoryAdapter mAdapter;

    public static HistoryFragment newInstance(int type, MediaModule mediaModule) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        // Held in a field, not in the arguments, so a fragment the system rebuilds from its
        // arguments has none, which onItemClick allows.
        fragment.mMediaModule = mediaModule;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, so loadHistory has a type only after onCreateView; onResume comes later in
        // the lifecycle, which holds.
        mType = getArguments().getInt(ARG_TYPE);
        View view = inflater.inflate(R.layout.ixvatia_history_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.history_lv);
        listView.setEmptyView(view.findViewById(R.id.history_empty_tv));
        mAdapter = new HistoryAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadHistory();
    }

    private void loadHistory() {
        mHistory.clear();
        // The type is bound as text, e.g. "1" selects sent rows.
        mHistory.addAll(IxvaTiaApplication.db.findAllByWhere(ShareFileHistroyObj.class, WHERE_TYPE,
                new String[] { String.valueOf(mType) }, ORDER_NEWEST));
        // Skips the redraw when no view has been built yet.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes every history row of this tab's type and refreshes the list.
     */
    public void deleteHistoryRecord() {
        IxvaTiaApplication.db.deleteByWhere(ShareFileHistroyObj.class, WHERE_TYPE,
                new String[] { String.valueOf(mType) });
        loadHistory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mHistory is the adapter's own list, so the position matches the row tapped.
        ShareFileHistroyObj obj = mHistory.get(position);
        if (mMediaModule != null) {
            mMediaModule.scanFile(obj.filePath);
        }
        Utils.openFile(getActivity(), obj.filePath);
    }

    private class HistoryAdapter extends ArrayAdapter<ShareFileHistroyObj> {
        /**
         * Shows time to the minute in the device's default locale.
         */
        private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        HistoryAdapter(Context context) {
            super(context, R.layout.ixvatia_history_item, mHistory);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.ixvatia_history_item, parent, false);
            ShareFileHistroyObj obj = getItem(position);
            ((TextView) view.findViewById(R.id.history_name_tv)).setText(obj.fileName);
            ((TextView) view.findViewById(R.id.history_size_tv)).setText(Utils.convertStorage(obj.fileSize));
            ((TextView) view.findViewById(R.id.history_time_tv)).setText(mFormat.format(new Date(obj.batchTime)));
            return view;
        }
    }
}
