package com.ixvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatia.fragment.WIFISendFragment;
import com.ixvatia.netty.CUserServer;
import com.ixvatia.netty.ClientAttacheObject;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.MsgFileHead;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.netty.channel.Channel;

/**
 * Send screen: the total line, a status line and up to SEATS receivers, each shown with the name
 * and head of its user info. Receivers past the seats go to the SendMoreView.
 * Its children come from the layout (ixvatia_activity_wifisend).
 */
public class SendScanView extends LinearLayout {
    private static final int SEATS = 4;

    private SendMoreView mSendMoreView;
    private Collection<FileInfo> mInfos = new ArrayList<FileInfo>();
    private TextView mTotalTv;
    private TextView mStatusTv;
    private LinearLayout mSeatsLL;

    public SendScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTotalTv = (TextView) findViewById(R.id.send_total_tv);
        mStatusTv = (TextView) findViewById(R.id.send_status_tv);
        mSeatsLL = (LinearLayout) findViewById(R.id.send_seats_ll);
    }

    public void setmSendMoreView(SendMoreView sendMoreView) {
        mSendMoreView = sendMoreView;
    }

    public void setSendFileInfos(Collection<FileInfo> infos) {
        mInfos = infos;
    }

    /** Free seats. */
    public int getSeatCount() {
        return SEATS - mSeatsLL.getChildCount();
    }

    /** A receiver already shown here or in the more view is not added twice. */
    public void addClient(Channel channel) {
        if (isContainClient(channel) || mSendMoreView.isContainClient(channel)) {
            return;
        }
        mSeatsLL.addView(clientView(getContext(), channel, mInfos));
        if (!Utils.getTransferIsAuto(getContext())) {
            updateStatus(WIFISendFragment.STATUS_SEND);
        }
    }

    public void removeClient(Channel channel) {
        mSeatsLL.removeView(mSeatsLL.findViewWithTag(channel));
        if (mSeatsLL.getChildCount() == 0) {
            updateStatus(WIFISendFragment.STATUS_MORE);
        }
    }

    public boolean isContainClient(Channel channel) {
        return mSeatsLL.findViewWithTag(channel) != null;
    }

    /** STATUS_MORE: waiting for (more) receivers; STATUS_SEND: tap a receiver to send. */
    public void updateStatus(int status) {
        mStatusTv.setText(status == WIFISendFragment.STATUS_MORE ? R.string.transfer_waiting_receivers
                : R.string.transfer_tap_receiver);
    }

    public TextView getTotalTv() {
        return mTotalTv;
    }

    /**
     * The view of one receiver, tagged with its channel. With auto transfer on the files go to it
     * at once, else on the first tap of the view.
     */
    static View clientView(Context context, final Channel channel, final Collection<FileInfo> infos) {
        View view = LayoutInflater.from(context).inflate(R.layout.ixvatia_share_user_item, null);
        MsgUserInfo user = ((ClientAttacheObject) channel.getAttachment()).userInfo;
        ((ImageView) view.findViewById(R.id.user_head_iv)).setImageResource(Utils.getHeadImage(user.headImage));
        ((TextView) view.findViewById(R.id.user_name_tv)).setText(user.userName);
        view.setTag(channel);
        if (Utils.getTransferIsAuto(context)) {
            sendFiles(channel, infos);
        } else {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    sendFiles(channel, infos);
                }
            });
        }
        return view;
    }

    /** Sends the receiver a MsgFileHead; a folder goes out as itself and every entry under it. */
    private static void sendFiles(Channel channel, Collection<FileInfo> infos) {
        MsgFileHead head = new MsgFileHead();
        head.fileInfo = new ArrayList<FileInfo>();
        for (FileInfo info : infos) {
            head.fileInfo.add(info);
            if (info.IsDir) {
                info.relativePath = info.fileName;
                addEntries(head.fileInfo, info, new File(info.filePath), info.fileName);
            }
        }
        CUserServer.sendMessage(channel, head);
    }

    /** Adds the entries under dir, each with its path below the chosen folder's parent. */
    private static void addEntries(List<FileInfo> list, FileInfo top, File dir, String relativePath) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            FileInfo info = new FileInfo();
            info.fileName = child.getName();
            info.filePath = child.getAbsolutePath();
            info.relativePath = relativePath + "/" + child.getName();
            info.IsDir = child.isDirectory();
            info.fileSize = info.IsDir ? 0 : child.length();
            info.fileType = top.fileType;
            info.batchTime = top.batchTime;
            list.add(info);
            if (info.IsDir) {
                addEntries(list, top, child, info.relativePath);
            }
        }
    }
}
