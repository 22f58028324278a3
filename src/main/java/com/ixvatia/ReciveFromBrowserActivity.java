/*
 * Runs an HTTP server on port 8888 so a browser on the same network can upload files to the phone,
 * and shows how to reach it, the upload progress and the last received file. onCreate reads the
 * Wi-Fi IP; without one it turns on a hotspot and shows the hotspot instructions, otherwise it
 * shows ip:8888 and loads an ad. The server calls progress and receiveName, which only post
 * messages to MainHandler; its onHandleMessage changes the views and the shared
 * mReceiveName/mReceivePath fields. onDestroy clears the handler, stops the server and turns off
 * the hotspot if one was started.
 */
package com.ixvatia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatia.core.wifi.IxvaTiaWifiManager;
import com.ixvatia.core.wifi.WifiHotspotManager;
import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.httpreceive.HttpReciveServer;
import com.ixvatia.interfaces.AbsMainHandler;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.NanoHTTPD;
import com.ixvatia.tools.DBUtils;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.dorreto.progressbar.DownLoadProgressBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class ReciveFromBrowserActivity extends AppCompatActivity implements NanoHTTPD.IUploadProgress,
        HttpReciveServer.IReceiveNameListener, View.OnClickListener,WifiHotspotManager.OnHotspotStateChangedListener {
    /**
     * Message codes for MainHandler; progress messages carry the percent in arg1, and name
     * messages carry the received File in obj.
     */
    private static final int MSG_PROGRESS = 0x1000;
    private static final int MSG_NAME_CALLBACK = 0x1001;
    private MainHandler mMainHandler;
    private DownLoadProgressBar mDownloadPb;
    private Toolbar mToobar;
    private LinearLayout mOpenLl;
    private TextView mNameTv;
    private Button mOpenBtn;
    private TextView tv_tip_1,tv_tip_2;
    private String mIp;
    private HttpReciveServer mServer;
    /**
     * Shown in name_tv until the first file arrives; it is cleared when an upload starts and
     * replaced by the file name when the upload ends.
     */
    private String mReceiveName = "Wait Browser Send";
    /**
     * An empty path means nothing can be opened yet, so the open button does nothing before the
     * first file and during an upload.
     */
    private String mReceivePath = "";
    private WifiHotspotManager mHotspotManager;
    @Override
    public void onWifiApStateChanged(int state) {
        if(state == IxvaTiaWifiManager.WIFI_AP_STATE_ENABLED){

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reciver_from_browser);
        // Created before the server starts, so its callbacks always find a handler until onDestroy
        // clears it.
        mMainHandler = new MainHandler(this);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // mIp is set only when the active network is Wi-Fi and connected; on mobile data or with
        // no network it stays null.
        if(mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI){
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mIp = Utils.intIP2StringIP(wifiInfo.getIpAddress());
        }
        // A null or empty mIp selects the hotspot path, which also hides the ad view; the Wi-Fi
        // path loads the ad instead.
        if(TextUtils.isEmpty(mIp)){
            initHotspot();
            findViewById(R.id.adview).setVisibility(View.GONE);
            MobclickAgent.onEvent(ReciveFromBrowserActivity.this, "BROWSER_HOTSPOT");
        } else {
            loadAd();
            MobclickAgent.onEvent(ReciveFromBrowserActivity.this, "BROWSER_WIFI");
        }
        initUI(mIp);
        startServer();
    }

    /**
     * The tip strings are split on newlines and indexed 0 to 2, so each resource must hold at
     * least three lines.
     */
    private void initUI(String ip) {
        mToobar = (Toolbar) findViewById(R.id.toolbar);
        mToobar.setTitle(getString(R.string.recive_from_browser));
        mToobar.setTitleTextColor(getResources().getColor(R.color.white));
        mToobar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mToobar.setNavigationIcon(R.drawable.backbtn);
        mToobar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_tip_1 = (TextView) this.findViewById(R.id.tv_tip_1);
        tv_tip_2 = (TextView) this.findViewById(R.id.tv_tip_2);
        String black = "#ff000000";
        String blue = "#1467CD";
        String[] webToolSecondTips;
        // Hotspot case: the {hotspot} placeholder in the first tip is replaced with the soft AP
        // name, and its third line is drawn in blue.
        if (ip == null) {
            String currentSSID = Utils.getSoftAPName();
            String webTranferFirstTip = getResources().getString(R.string.tip_web_transfer_first_tip).replace("{hotspot}",currentSSID);
            String[] webToolFirstTips = webTranferFirstTip.split("\\n");
            String text = "<font color='" + black + "'>" + webToolFirstTips[0].trim() + "</font><br>" + "<font color='"
                    + black + "'>"
                    + webToolFirstTips[1].trim() + "</font><br>" + "<font color='" + blue + "'>"
                    + webToolFirstTips[2].trim() + "</font>";
            tv_tip_1.setText(Html.fromHtml(text));
        }
        webToolSecondTips = getResources().getString(R.string.tip_web_transfer_second_tip).split(
                "\\n");

        if (ip != null) {
            webToolSecondTips[0] = getString(R.string.step1);
            webToolSecondTips[2] = ip + ":" + "8888";
            tv_tip_1.setVisibility(View.GONE);
        }

        String text2 = "<font color='" + black + "'>" + webToolSecondTips[0].trim() + "</font><br>" + "<font color='"
                + black + "'>"
                + webToolSecondTips[1].trim() + "</font><br>" + "<font color='" + blue + "'>"
                + webToolSecondTips[2].trim() + "</font><br>";
        tv_tip_2.setText(Html.fromHtml(text2));

        mOpenLl = (LinearLayout) findViewById(R.id.open_ll);
        mOpenBtn = (Button) findViewById(R.id.open_btn);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mNameTv.setText(mReceiveName);
        mOpenBtn.setOnClickListener(this);
        mDownloadPb = (DownLoadProgressBar) findViewById(R.id.download_pb);
    }
    /**
     * Registers for hotspot state changes before enabling the soft AP; onDestroy undoes both in
     * reverse order.
     */
    private void initHotspot(){
        mHotspotManager = WifiHotspotManager.getInstance(getApplicationContext());
        mHotspotManager.setHotspotStateChangedListener(this);
        mHotspotManager.setSoftapEnabled(true,null);
    }

    /**
     * If the server fails to start, the exception is only printed, and the page still shows the
     * address.
     */
    private void startServer() {
        try {
            mServer = new HttpReciveServer(8888, this, this);
            mServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop runs on a new thread, so onDestroy returns without waiting for the server to shut down.
     */
    private void stopServer() {
        if (mServer != null) {
            new Thread() {
                @Override
                public void run() {
                    mServer.stop();
                }
            }.start();
        }
    }
    private void loadAd(){
        NativeExpressAdView mBigAd = (NativeExpressAdView) findViewById(R.id.adview);
        AdRequest request = new AdRequest.Builder()
                .build();
        mBigAd.loadAd(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the handler before stopping the server makes late progress and name callbacks
        // drop their messages.
        mMainHandler = null;
        stopServer();
        // mHotspotManager is non-null only on the hotspot path, so the soft AP is turned off only
        // if this screen turned it on.
        if(mHotspotManager != null){
            mHotspotManager.setHotspotStateChangedListener(null);
            mHotspotManager.setSoftapEnabled(false,null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ReciveFromBrowserActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ReciveFromBrowserActivity");
    }

    @Override
    public void progress(long sizeRead, long sizeTotal) {
        // Multiplies before dividing to keep precision: 512 of 2048 bytes gives 51200 / 2048 = 25,
        // where dividing first would give 0. sizeTotal is expected to be above zero.
        int percent = (int) (sizeRead * 100 / sizeTotal);
        MainHandler handler = mMainHandler; // null once onDestroy ran, while the server stops
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, percent, 0));
        }
    }

    /**
     * Records the received file in the share history, then tells the UI. The screen later takes
     * the name from the File, not from the name argument.
     */
    @Override
    public void receiveName(String name, String path) {
        File file = new File(path);
        FileInfo fi = new FileInfo();
        fi.fileName = name;
        fi.fileSize = file.length();
        fi.filePath = path;
        fi.batchTime = System.currentTimeMillis();
        // The history entry is stored with type 2 and the Other category regardless of the file's
        // kind; its size comes from the file on disk at this moment.
        fi.type = 2;
        fi.fileType = FileCategory.Other;
        ShareFileHistroyObj obj = DBUtils.buildShareFileHistroyObj(fi, 0);
        IxvaTiaApplication.db.save(obj);
        MainHandler handler = mMainHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_NAME_CALLBACK, file));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_btn:
                // The open button opens only a completed file; any failure from Utils.openFile is
                // printed and ignored.
                if (!TextUtils.isEmpty(mReceivePath)) {
                    try {
                        Utils.openFile(ReciveFromBrowserActivity.this, mReceivePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Applies the server's updates to the activity passed in with each message, so the views are
     * changed here and not in the server callbacks.
     */
    public static class MainHandler extends AbsMainHandler<ReciveFromBrowserActivity> {

        public MainHandler(ReciveFromBrowserActivity context) {
            super(context);
        }

        @Override
        public void onHandleMessage(Message msg, ReciveFromBrowserActivity context) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // The first progress message of an upload finds the bar hidden, so it resets
                    // the last file, shows the bar and hides the open row; later messages only
                    // move the bar.
                    if (context.mDownloadPb.getVisibility() != View.VISIBLE) {
                        context.mReceiveName = "";
                        context.mReceivePath = "";
                        context.mDownloadPb.setVisibility(View.VISIBLE);
                        context.mOpenLl.setVisibility(View.GONE);
                    }
                    context.mDownloadPb.setProgress(msg.arg1);
                    break;
                // Ends an upload: stores the file's name and absolute path, shows them with the
                // last_received format and hides the bar, so the next upload's first progress
                // message resets them again.
                case MSG_NAME_CALLBACK:
                    File file = (File) msg.obj;
                    context.mReceiveName = file.getName();
                    context.mReceivePath = file.getAbsolutePath();
                    String text = String.format(context.getString(R.string.last_received), context.mReceiveName);
                    context.mNameTv.setText(text);
                    context.mDownloadPb.setVisibility(View.GONE);
                    context.mOpenLl.setVisibility(View.VISIBLE);
                    context.mOpenBtn.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(context, "Browser2PhoneReciveFile");
                    break;
            }
        }
    }
}
