/*
 * An ArrayAdapter over the caller's FileInfo list, inflating the given layout and filling each row
 * through bindRow. bindRow is shared with DeliveryAdapter, so both lists look alike.
 */
package com.ixvatia.fragment.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.util.List;

/**
 * The files of a transfer, each with its name, size and how much of it has arrived.
 */
public class FileReceiveAdapter extends ArrayAdapter<FileInfo> {
    private final int mLayout;

    public FileReceiveAdapter(Context context, int layout, Handler handler, List<FileInfo> infos) {
        super(context, layout, infos);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        // A recycled view is refilled in full, so no state from its last row stays behind.
        bindRow(view, getItem(position));
        return view;
    }

    /** Fills a row of ixvatia_file_transfer_item; a folder (size 0) shows as done. */
    static void bindRow(View row, FileInfo info) {
        ((TextView) row.findViewById(R.id.file_name_tv)).setText(info.fileName);
        ((TextView) row.findViewById(R.id.file_size_tv)).setText(Utils.convertStorage(info.fileSize));
        ((ProgressBar) row.findViewById(R.id.file_progress_pb)).setProgress(info.fileSize > 0
                ? (int) (info.fileProgressLength * 100 / info.fileSize) : 100);
    }
}
