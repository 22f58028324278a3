/*
 * Drives the screen that sends the files held in ShareList to clients connected over Wi-Fi.
 * onCreateView links a SendScanView and a SendMoreView to each other, stamps every shared file
 * with one batch time and shows totals. It then shows either an intro page or the client views,
 * depending on a stored flag. Connected channels from ServerChannelGroup go into the scan view
 * while it reports free seats and otherwise into the overflow view. The same rule is used for the
 * first fill, the Next button and client-joined events from EventBus, and leave events remove a
 * channel from whichever view holds it. AudioModule is started and stopped with the fragment.
 */
package com.ixvatia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatia.InviteActivity;
import com.ixvatia.module.AudioModule;
import com.ixvatia.netty.ServerChannelGroup;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.ixvatia.view.SendMoreView;
import com.ixvatia.view.SendScanView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.Collection;

import org.jboss.netty.channel.Channel;

public class WIFISendFragment extends Fragment implements View.OnClickListener {
    private EventBus mEventBus = EventBus.getDefault();
    private Context mContext;
    private TextView mSendTipTv;
    private TextView mInviteString;
    private SendMoreView mSendMoreView;
    /**
     * Status codes for updateSendView and SendScanView.updateStatus: STATUS_SEND shows the scan
     * view, STATUS_MORE the overflow view.
     */
    public static final int STATUS_SEND = 0;
    public static final int STATUS_MORE = 1;

    private Resources resources;
    private View mInvateLayout;

    public static WIFISendFragment newInstance() {
        return new WIFISendFragment();
    }

    private SendScanView mSendView;
    private CheckBox mWifiTipCheckBox;
    private Button mBtnNext;
    private View mFirstLL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreate runs before onCreateView, whose call to show() formats
        // strings through resources.
        mContext = getActivity();
        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ixvatia_activity_wifisend, null);
        mSendView = (SendScanView) view.findViewById(R.id.sendViewLayout);

        mSendMoreView = (SendMoreView) view.findViewById(R.id.moreViewsl);
        // The overflow view's inner layout is found in this fragment's layout and assigned to its
        // field directly.
        mSendMoreView.mMoreViewLL = (LinearLayout) view.findViewById(R.id.moreViewll);

        // The two views get references to each other before any client is placed in either.
        mSendView.setmSendMoreView(mSendMoreView);
        mSendMoreView.setmSendScanView(mSendView);

        mFirstLL = view.findViewById(R.id.firstLayout);
        mBtnNext = (Button) view.findViewById(R.id.btnNext);
        mSendTipTv = (TextView) view.findViewById(R.id.textView4);
        mWifiTipCheckBox = (CheckBox) view.findViewById(R.id.wifiTipCheckBox);
        mInvateLayout = view.findViewById(R.id.invite_layout);
        mInviteString = (TextView) view.findViewById(R.id.invitestring);
        TextPaint tp = mInviteString.getPaint();
        tp.setAntiAlias(true);// 抗锯齿
        tp.setFilterBitmap(true); // 对位图进行滤波处理
        // setFlags replaces every paint flag, so anti-aliasing has to be given again here next to
        // the underline.
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mInviteString.setText(R.string.ixvatia_invite_button_text);
        // Must run after the views above are found, because it writes into mSendView and
        // mSendTipTv.
        show();
        // The flag is stored only when the checkbox was ticked on pressing Next; when it is set,
        // the intro page is skipped and current clients are placed at once.
        if (Utils.getInviteScreenFlag(getActivity())) {
            mFirstLL.setVisibility(View.GONE);
            mSendView.setVisibility(View.VISIBLE);
            // 从第一页还是回来的逻辑
            Collection<Channel> users = ServerChannelGroup.getUserInfos();
            // Each channel goes to the scan view while getSeatCount reports a free seat, otherwise
            // to the overflow view.
            if (users.size() > 0) {
                for (Channel channel : users) {
                    if (mSendView.getSeatCount() > 0) {
                        mSendView.addClient(channel);
                    } else {
                        mSendMoreView.addClient(channel);
                    }
                }
            } else {
                // With no connected clients, the scan view is asked to switch to the overflow
                // status.
                mSendView.updateStatus(WIFISendFragment.STATUS_MORE);
            }

        } else {
            mFirstLL.setVisibility(View.VISIBLE);
            mSendView.setVisibility(View.GONE);
        }

        mBtnNext.setOnClickListener(this);
        mInvateLayout.setOnClickListener(this);
        // Registered until onDestroy, so clients that join or leave while the invite screen
        // covers this one still reach the views.
        mEventBus.register(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        AudioModule.getInstance(mContext).onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioModule.getInstance(mContext).onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WIFISendFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WIFISendFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEventBus.unregister(this);
    }

    /**
     * EventBus calls onEvent on the thread that posted the event, so all view changes are posted
     * to the UI thread. Message codes other than 11 and 12 do nothing.
     */
    @SuppressWarnings("unused")
    public void onEvent(final Message event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Channel ch = null;
                switch (event.what) {
                    // client joined
                    case 11:
                        ch = (Channel) event.obj;
                        if (mSendView.getSeatCount() > 0) {
                            mSendView.addClient(ch);
                        } else {
                            mSendMoreView.addClient(ch);
                        }
                        break;
                    // client left
                    case 12:
                        ch = (Channel) event.obj;
                        // A channel is added to only one of the two views, so checking the scan
                        // view first decides which view removes it.
                        if (mSendView.isContainClient(ch)) {
                            mSendView.removeClient(ch);
                        } else {
                            mSendMoreView.removeClient(ch);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Shows exactly one of the two views; any status other than the two constants leaves both
     * unchanged.
     */
    public void updateSendView(int status) {
        if (status == STATUS_SEND) {
            mSendMoreView.setVisibility(View.GONE);
            mSendView.setVisibility(View.VISIBLE);
        } else if (status == STATUS_MORE) {
            mSendMoreView.setVisibility(View.VISIBLE);
            mSendView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_layout:
                Intent intent = new Intent(mContext, InviteActivity.class);
                startActivity(intent);
                break;
            case R.id.btnNext:
                mFirstLL.setVisibility(View.GONE);
                mSendView.setVisibility(View.VISIBLE);
                // Only a ticked box is saved, so leaving it unticked never clears a flag stored
                // earlier.
                if (mWifiTipCheckBox.isChecked()) {
                    Utils.setInviteScreenFlag(getActivity(), mWifiTipCheckBox.isChecked());
                }
                Collection<Channel> users = ServerChannelGroup.getUserInfos();
                // Same placement rule as in onCreateView, with a null list treated like an empty
                // one.
                if (users != null && users.size() > 0) {
                    for (Channel channel : users) {
                        if (mSendView.getSeatCount() > 0) {
                            mSendView.addClient(channel);
                        } else {
                            mSendMoreView.addClient(channel);
                        }
                    }
                } else {
                    mSendView.updateStatus(WIFISendFragment.STATUS_MORE);
                }

                break;

        }
    }

    /**
     * Gives every shared file the same batchTime so the set is marked as one batch, hands it to
     * both views, and writes count and total size into the scan view's total text. For example,
     * three files of 1048576 bytes give a count of 3 and Utils.convertStorage(3145728).
     */
    private void show() {
        final Collection<FileInfo> infos = ShareList.getShareInfos();
        long batchTime = System.currentTimeMillis();
        for (FileInfo info : infos) {
            info.batchTime = batchTime;
        }

        mSendView.setSendFileInfos(infos);
        mSendMoreView.setSendFileInfos(infos);
        long fileSize = 0;
        for (FileInfo fileInfo : infos) {
            fileSize += fileInfo.fileSize;
        }
        String fileString = resources.getString(R.string.ixvatia_send_files_info_string);
        fileString = String.format(fileString, infos.size(), Utils.convertStorage(fileSize));
        mSendView.getTotalTv().setText(fileString);

        showTotalFileAndSize();
    }

    private void showTotalFileAndSize() {
        Collection<FileInfo> fileInfos = ShareList.getShareInfos();
        long fileSize = 0;
        for (FileInfo fileInfo : fileInfos) {
            fileSize += fileInfo.fileSize;
        }
        final String format;
        String tip;
        // Exactly one file selects the singular string; zero or several select the plural one, and
        // both get the count and the converted total size.
        if (fileInfos.size() == 1) {
            format = resources.getString(R.string.ixvatia_wifi_send_tip);
            tip = String.format(format, fileInfos.size(), Utils.convertStorage(fileSize));
        } else {
            format = resources.getString(R.string.ixvatia_wifi_send_tips);
            tip = String.format(format, fileInfos.size(), Utils.convertStorage(fileSize));
        }

        mSendTipTv.setText(tip);
    }
}
