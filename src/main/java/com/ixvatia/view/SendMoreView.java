/*
 * A ScrollView that takes receivers SendScanView has no seat for, as rows in mMoreViewLL built by
 * SendScanView.clientView. Each row is tagged with its channel, so lookups and removals go by that
 * tag. Both mMoreViewLL and mSendScanView must be set before addClient, since it checks both views
 * to keep a receiver from showing twice.
 */
package com.ixvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixvatia.obj.FileInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.jboss.netty.channel.Channel;

/**
 * The receivers past SendScanView's seats, listed in mMoreViewLL (set by WIFISendFragment).
 */
public class SendMoreView extends ScrollView {
    /**
     * Public and set from outside; null until then.
     */
    public LinearLayout mMoreViewLL;
    private SendScanView mSendScanView;
    /**
     * Each new row keeps this collection as it is at that moment, so replacing it later does not
     * change rows already added; rows made before setSendFileInfos get the empty list.
     */
    private Collection<FileInfo> mInfos = new ArrayList<FileInfo>();

    public SendMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmSendScanView(SendScanView sendScanView) {
        mSendScanView = sendScanView;
    }

    public void setSendFileInfos(Collection<FileInfo> infos) {
        mInfos = infos;
    }

    /** A receiver already shown here or in a seat is not added twice. */
    public void addClient(Channel channel) {
        if (isContainClient(channel) || mSendScanView.isContainClient(channel)) {
            return;
        }
        // With auto transfer on, building the row already sends the files.
        mMoreViewLL.addView(SendScanView.clientView(getContext(), channel, mInfos));
    }

    public void removeClient(Channel channel) {
        // Rows are matched by their channel tag, the same one clientView set.
        mMoreViewLL.removeView(mMoreViewLL.findViewWithTag(channel));
    }

    public boolean isContainClient(Channel channel) {
        return mMoreViewLL.findViewWithTag(channel) != null;
    }
}
