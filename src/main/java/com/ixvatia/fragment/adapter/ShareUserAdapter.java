package com.ixvatia.fragment.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.util.List;

/**
 * The senders found (their hotspots), each shown with the name and head its SSID carries. It
 * keeps the caller's list, so the caller refills that list and calls notifyDataSetChanged.
 */
public class ShareUserAdapter extends ArrayAdapter<ScanResult> {
    private final int mLayout;

    public ShareUserAdapter(Context context, int layout, List<ScanResult> results) {
        super(context, layout, results);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        String ssid = getItem(position).SSID;
        ((ImageView) view.findViewById(R.id.user_head_iv)).setImageResource(Utils.getHeadImage(ssid));
        ((TextView) view.findViewById(R.id.user_name_tv)).setText(Utils.getSenderName(ssid));
        return view;
    }
}
