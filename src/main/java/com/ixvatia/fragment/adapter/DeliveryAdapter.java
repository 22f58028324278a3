/*
 * The RecyclerView form of the transfer list: it inflates rows of the transfer layout and fills
 * each one through FileReceiveAdapter.bindRow, so both adapters draw the same row. It keeps the
 * caller's list, so changes show once the caller notifies.
 */
package com.ixvatia.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatia.obj.FileInfo;
import com.ixvatia.transfer.R;

import java.util.List;

/**
 * The files being received, as rows of ixvatia_file_transfer_item (name, size, progress).
 */
public class DeliveryAdapter extends RecyclerView.Adapter<DeliveryAdapter.Holder> {
    private final Context mContext;
    private final List<FileInfo> mInfos;

    public DeliveryAdapter(Context context, List<FileInfo> infos) {
        mContext = context;
        mInfos = infos;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.ixvatia_file_transfer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileReceiveAdapter.bindRow(holder.itemView, mInfos.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mInfos == null ? 0 : mInfos.size();
    }

    /**
     * Adds nothing; bindRow looks up the views on each bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
