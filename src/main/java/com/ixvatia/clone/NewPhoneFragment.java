/*
 * Drives the receiving side of a phone-to-phone clone. It scans for Wi-Fi soft APs whose SSID
 * contains "IxvaTia", joins one, and connects a CUserClient to that network's gateway. It then
 * tracks file progress, imports the received contact and SMS files, and opens the completion
 * screen. Most Wi-Fi, scanner and connection callbacks only post a code to ActivityHandler, and
 * handleWifiMessage then runs each step on the main thread. A three-second search timeout loops
 * through getScanResult and retrySearch until a sender turns up: one sender is joined
 * automatically, and several are listed for the user to pick. Shared flags (startConnect,
 * mDirectConnect, wifiConnected, transferComplete, sendCancel) and mCurServerBSSID carry state
 * between these steps.
 */
package com.ixvatia.clone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.ReceiCompleteActivity;
import com.ixvatia.analysis.umeng.UMengAnalysisUtil;
import com.ixvatia.core.wifi.AccessPoint;
import com.ixvatia.core.wifi.IxvaTiaWifiManager;
import com.ixvatia.core.wifi.WifiScanner;
import com.ixvatia.fragment.adapter.FileReceiveAdapter;
import com.ixvatia.fragment.adapter.ShareUserAdapter;
import com.ixvatia.netty.CUserClient;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ClientConnection;
import com.ixvatia.server.FileReceiveClient;
import com.ixvatia.tools.AppInfoUtil;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.GooglePlayUtil;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.ixvatia.view.CustomDialog;
import com.ixvatia.view.CustomProgressDialog;
import com.ixvatia.view.ReceiveScanView;
import com.ixvatia.wifiadmin.WTBroadcast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to the Wi-Fi broadcast receiver, the CUserClient connection, the scanner's network and
 * scan callbacks, and the scan view. The host must be a NewPhoneActivity, which supplies the
 * shared WifiScanner.
 */
public class NewPhoneFragment extends Fragment implements WTBroadcast.EventHandler,
        ClientConnection.IClientConnectionListener, IxvaTiaWifiManager.OnNetworkStateChangedListener,
        WifiScanner.OnScanResultListener, ReceiveScanView.onReceiveListener {

    private static final String TAG = "WIFIReceiveFragment";

    /**
     * Message codes posted to ActivityHandler and dispatched by handleWifiMessage.
     */
    public static final int MSG_WT_SEARCHTIMEOUT = 0;
    public static final int MSG_WTSCANRESULT = 1;
    public static final int MSG_WT_CONNECT_RESULT = 2;
    public static final int MSG_SERVER_READY = 3;
    public static final int MSG_REFRESH_ADAPTER = 4;
    public static final int MSG_SHOW_SCAN_RESULT = 5;
    public static final int MSG_STOP_SCAN_SERVICE = 6;
    public static final int MSG_RETRY = 7;
    public static final int MSG_TRANSFER_CANCEL = 9;
    public static final int MSG_TRANSFER_FINISH = 10;
    public static final int MSG_CLONE_DATA_FINISH = 11;

    private NewPhoneActivity mContext;

    private View mRootView;

    private Resources mResources;

    private ReceiveScanView mScanLayout;
    private ShareUserAdapter mShareUserAdapter;

    private WifiScanner mWifiScanner;

    private CUserClient mUserClient;

    private ActivityHandler activityHandler;
    private ConnectivityManager mConnectivityManager;

    /**
     * BSSID of the sender being joined or already joined; getScanResult leaves this BSSID out of
     * the list so it is not offered or auto-joined again. onPause and retrySearch clear it.
     */
    private String mCurServerBSSID;

    private FileReceiveAdapter fileReceiveAdapter;

    /**
     * Posts MSG_REFRESH_ADAPTER every second once a file list arrives. It is cancelled when a
     * refresh sees transferComplete, and in onDestroy.
     */
    private Timer refreshTimer;

    /**
     * File list announced by the sender. The timer and the refresh step read its FileInfo progress
     * fields, and finish() reads it to build the result screen.
     */
    private List<FileInfo> files;

    private Dialog mProgressDialog;

    /**
     * Sum of fileProgressLength over non-directory files at the last refresh; finish() reports it
     * as the received size.
     */
    float mReceivedTotalLength = 0.0f;

    /**
     * Count of non-directory files whose progress reached their size, written from the timer
     * thread.
     */
    int mFinishedItems = 0;

    /**
     * fileNum stays 0 until onReceiveFiles runs; onClose uses that to tell a failed connection
     * apart from a broken transfer.
     */
    int fileNum = 0;
    long fileSize = 0;

    /**
     * Set once the device joins an IxvaTia soft AP in the connect-result step. While it is true, a
     * connect event this fragment did not ask for is ignored. onPause resets it.
     */
    private boolean wifiConnected;

    public List<ScanResult> mScanResult = new ArrayList<ScanResult>();

    /**
     * True after this fragment asked Wi-Fi to join a sender, so the next connect-result event is
     * handled even when wifiConnected is true. It is cleared as soon as that event is taken.
     */
    private boolean startConnect = false;

    /**
     * True once a sender has been chosen, by a click or automatically. It stops getScanResult from
     * auto-joining again and keeps the sender list hidden; retrySearch clears it.
     */
    private boolean mDirectConnect = false;

    /**
     * Set when progress reaches 100 or the transfer is cancelled. It stops the timer's refresh
     * posts and keeps onClose from taking the cancel path.
     */
    public boolean transferComplete = false;

    public int totalProgress = 0;

    /**
     * The two switchable panes, the scan view and the sender list; showLayout shows one of them by
     * id.
     */
    private List<View> layoutViews = new ArrayList<View>();

    /**
     * While set, the refresh step leaves the progress display where it was.
     */
    private boolean sendCancel = false; // 传送取消

    /**
     * Millisecond clock values: the start is set when the file list arrives and the end when a
     * refresh sees completion. finish() divides their difference by 1000.
     */
    public long mStartTime = -1;
    public long mEndTime = -1;

    public static NewPhoneFragment newInstance() {
        return new NewPhoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host is NewPhoneActivity, and the scanner below comes from
        // that activity.
        mContext = (NewPhoneActivity) getActivity();
        mResources = mContext.getResources();
        // Created before the scanner listeners are set, because their callbacks post to it.
        activityHandler = new ActivityHandler(this);

        mWifiScanner = mContext.getWifiScanner();
        mWifiScanner.setOnNetworkStateChangedListener(this);
        mWifiScanner.setOnScanResultListener(this);

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The adapter wraps mScanResult itself, so getScanResult edits that list in place and
        // MSG_SHOW_SCAN_RESULT only has to call notifyDataSetChanged.
        mShareUserAdapter = new ShareUserAdapter(mContext, R.layout.ixvatia_share_user_item, mScanResult);
        Log.d(TAG, "WIFIReceiveFragment:onCreate");
        mIsDialogShowing = false;
        // Starts scanning and posts the first three-second search timeout.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.ixvatia_fragment_scan, null);

        mScanLayout = (ReceiveScanView) mRootView.findViewById(R.id.receiveViewLayout);
        // Two lines down, the user's head image replaces this default logo.
        mScanLayout.setServerLogo(R.drawable.logo_default);
        mScanLayout.setServerName(IxvaTiaApplication.info.userName);
        mScanLayout.setServerLogo(Utils.getHeadImage(IxvaTiaApplication.info.headImage));
        mScanLayout.register(this);
        ListView userList = (ListView) mRootView.findViewById(R.id.share_user_lv);
        userList.setAdapter(mShareUserAdapter);
        // Tapping a row joins the sender at that position in mScanResult.
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickReconnectServer(mScanResult.get(position));
            }
        });
        // The views added here are the only panes showLayout toggles.
        layoutViews.add(mScanLayout);
        layoutViews.add(userList);

        leftButton = (ImageButton) mRootView.findViewById(R.id.titleBackBtn);
        titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        titleImageView = (ImageView) mRootView.findViewById(R.id.titleImageView);

        showBackButton();
        showTitle(getResources().getString(R.string.ixvatia_zero_date_receive));
        return mRootView;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Shows the view in layoutViews whose id matches and hides every other one; an id that matches
     * no view hides both.
     */
    private void showLayout(int id) {
        for (View view : layoutViews) {
            if (view.getId() == id) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    protected ImageButton backButton;
    protected ImageButton leftButton;
    protected ImageView titleImageView;

    protected TextView titleTextView;

    /**
     * Does nothing until onCreateView has found both title views.
     */
    protected void showTitle(String title) {

        if (titleTextView != null && titleImageView != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleImageView.setVisibility(View.GONE);
            titleTextView.setText(title);
        }
    }

    /**
     * Back goes through the activity's onBackPressed, so the activity decides how to leave.
     */
    protected void showBackButton() {
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getActivity().onBackPressed();
                }

            });
        }
    }

    /**
     * Joins a sender picked from the list. It closes any open client, waits 500 ms, adds an open
     * soft AP config for the SSID and reconnects to it. startConnect makes the next connect event
     * count, and mDirectConnect stops auto-join and keeps the scan pane in front.
     */
    private void clickReconnectServer(ScanResult scanResult) {
        if (scanResult == null || scanResult.SSID == null) {
            return;
        }
        transferComplete = false;
        if (mUserClient != null) {
            mUserClient.close();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        WifiConfiguration configuration = IxvaTiaWifiManager.generateWifiSoftAPConfig2(scanResult.SSID);
        int netID = mWifiScanner.addNetwork(configuration);

        // If the config cannot be added (-1), no reconnect is made, but the flags below are still
        // set.
        if (netID != -1) {
            mWifiScanner.disconnect();
            mWifiScanner.enableNetwork(netID, true);
            mWifiScanner.reconnect();
        }
        startConnect = true;
        mDirectConnect = true;

        showLayout(R.id.receiveViewLayout);
        // Recording the BSSID keeps this sender out of later scan lists.
        mCurServerBSSID = scanResult.BSSID;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops the scanner and the pending search timeout and forgets the current sender, so the
     * search starts over on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mWifiScanner.pause();
        removeScanTimeOutMsg();

        mCurServerBSSID = null;
        wifiConnected = false;
    }

    /**
     * Sets the scan view to status 1 unless a sender was already picked, then posts a fresh
     * timeout to restart the search loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        mWifiScanner.resume();
        if (!mDirectConnect) {
            mScanLayout.setStatus(1);
        }
        sendScanTimeOutMsgDelayed(3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer exists only if a file list ever arrived.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        mScanLayout.unregister(this);
    }

    /**
     * Auto-joins the single sender found by getScanResult. From Lollipop on, the quoted SSID goes
     * to enableNework; earlier versions add a config here instead. In both branches the flags and
     * BSSID are set only when the SSID is non-null.
     */
    private void startDirectConnectService(ScanResult result) {
        if (!isAdded())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (result.SSID != null) {
                enableNework("\"" + result.SSID + "\"", mContext);
                startConnect = true;
                mDirectConnect = true;
                mCurServerBSSID = result.BSSID;
            }
        } else {
            if (result.SSID != null) {
                int netID = -1;
                // Replaces each backslash-quote pair in the SSID with a plain quote before the
                // config is built.
                String name = result.SSID.replaceAll("\\\\\"", "\"");
                WifiConfiguration configuration = IxvaTiaWifiManager.generateWifiSoftAPConfig2(name);
                netID = mWifiScanner.addNetwork(configuration);
                if (netID == -1) {
                    // fall back to an already configured network with the same name
                    WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    List<WifiConfiguration> configs = wm.getConfiguredNetworks();
                    for (WifiConfiguration c : configs) {
                        // Matching with contains lets a stored SSID that has surrounding quotes
                        // still match the bare name.
                        if (c.SSID.contains(name)) {
                            netID = c.networkId;
                            break;
                        }
                    }
                }
                // With no usable id, only an analytics event with board, device and OS release is
                // logged; the flags below are still set.
                if (netID != -1) {
                    mWifiScanner.disconnect();
                    mWifiScanner.enableNetwork(netID, true);
                    mWifiScanner.reconnect();
                } else {
                    // 添加数据监测机型
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("os", new StringBuilder(Build.BOARD).append("  ").append(Build.DEVICE).append("  ").append(Build.VERSION.RELEASE).toString());
                    MobclickAgent.onEvent(mContext, "connect_wifi_netid_1", params);
                }
                startConnect = true;
                mDirectConnect = true;
                mCurServerBSSID = result.BSSID;
            }
        }

    }

    /**
     * Turns Wi-Fi on and, only if that call succeeds, enables each saved network that matches sSID
     * and disables all the others, then reconnects. It returns the result of the last
     * enableNetwork call, or false when Wi-Fi could not be enabled.
     */
    boolean enableNework(String sSID, Context cxt) {
        boolean state = false;
        WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        if (wm.setWifiEnabled(true)) {
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
            boolean findSSID = false;
            for (WifiConfiguration wifi_config : networks) {
                // The one caller passes sSID quoted, so equals matches a stored quoted SSID;
                // contains also accepts a stored SSID that is a substring of sSID.
                if (wifi_config.SSID.equals(sSID) || sSID.contains(wifi_config.SSID)) {
                    state = wm.enableNetwork(wifi_config.networkId, true);
                    findSSID = true;
                } else {
                    // Disabling the other networks keeps them from being picked while the matching
                    // one is enabled.
                    wm.disableNetwork(wifi_config.networkId);
                }
            }
            // No saved entry matched. A configuration is added and enabled by the id it gets.
            if (!findSSID) {
                WifiConfiguration configuration = IxvaTiaWifiManager.generateWifiSoftAPConfig2(sSID, 1, mContext, "");
                int netId = mWifiScanner.addNetwork(configuration);
                // 添加数据监测机型
                Map<String, String> params = new HashMap<String, String>();
                params.put("os", new StringBuilder(Build.BOARD).append("  ").append(Build.DEVICE).append("  ").append(Build.VERSION.RELEASE).toString());
                MobclickAgent.onEvent(mContext, "enableNetwork_findwififaild", params);
                state = wm.enableNetwork(netId, true);
            }
            // reconnect runs whether or not a saved entry matched.
            wm.reconnect();
        }
        return state;
    }

    private void revertDirectConnectStates() {
        mDirectConnect = false;
        startConnect = false;
    }

    private void revertCurrentBSSID() {
        mCurServerBSSID = null;
    }

    /**
     * Clears old results and saves the data preference that closeTransfer later restores. It then
     * turns Wi-Fi on if needed, starts the scanner and posts a timeout.
     */
    private void init() {
        mScanResult.clear();
        mWifiScanner.saveDataPreference();
        if (!mWifiScanner.isWifiEnabled()) {
            mWifiScanner.setWifiEnabled(true);
        }
        mWifiScanner.start();
        sendScanTimeOutMsgDelayed(3000);
    }

    /**
     * Returns false only when the Wi-Fi NetworkInfo reports that it is not connected.
     */
    public boolean isWifiConnect() {
        boolean isConnect = true;
        NetworkInfo wifiNI = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!wifiNI.isConnected()) {
            isConnect = false;
        }
        return isConnect;
    }

    /**
     * Runs on the thread of ActivityHandler, which is created in onCreate, so the view updates in
     * here happen on the main thread.
     */
    public void handleWifiMessage(Message msg) {
        switch (msg.what) {
            // A timeout with no IxvaTia sender found makes retrySearch reset state and post the
            // next timeout, so the search repeats every three seconds until something is found.
            case MSG_WT_SEARCHTIMEOUT:
                if (!getScanResult()) { // no result
                    retrySearch();
                }
                break;
            // Refreshes mScanResult, which may auto-join a single sender or show the list.
            case MSG_WTSCANRESULT:
                getScanResult();
                break;
            case MSG_WT_CONNECT_RESULT: // WIFI连接状况处理
                WifiInfo wifiInfo = mWifiScanner.getConnectionInfo();
                String SSID = wifiInfo.getSSID();
                // React when this fragment asked for the connection (startConnect). Also react
                // when the device landed on a IxvaTia soft AP by itself, but only while
                // wifiConnected is false. WifiInfo reports the SSID wrapped in quotes, hence the
                // leading "\"" in the prefix.
                if (startConnect || (SSID != null && SSID.startsWith("\"IxvaTia_") && !wifiConnected)) {
                    startConnect = false;
                    // Utils derives the sender's name and head image from the connected SSID.
                    String clientName = Utils.getSenderName(SSID);
                    int clientHeadRes = Utils.getHeadImage(SSID);
                    // An empty SSID changes nothing. An SSID without "IxvaTia" means the device
                    // joined some other network, so the search restarts.
                    if (!TextUtils.isEmpty(SSID)) {
                        if (SSID.contains("IxvaTia")) {
                            wifiConnected = true;
                            mScanLayout.showClient(clientName, clientHeadRes);
                            // connectServer runs on its own thread and waits there for the gateway
                            // address.
                            connectServer();
                            MobclickAgent.onEvent(mContext, "CONNECT_WIFI_POINT");
                        } else {
                            Log.w(TAG, "handleWifiMessage m_nWTConnectResult(SSID):" + SSID);
                            retrySearch();
                        }
                    }
                }
                break;
            // Posted by onClose when no file list arrived; it clears the shown sender and searches
            // again.
            case MSG_RETRY:
                mScanLayout.removeClient();
                retrySearch();
                break;
            case MSG_CLONE_DATA_FINISH:
                finish();
                break;
            // Timer-driven refresh that sums progress and size over non-directory files. For
            // example, 30 MB received of 120 MB gives totalProgress 25.
            case MSG_REFRESH_ADAPTER:
                try {
                    fileReceiveAdapter.notifyDataSetChanged();
                    float currentTotalLength = 0;
                    float totalLength = 0;
                    for (FileInfo info : files) {
                        if (!info.IsDir) {
                            currentTotalLength += info.fileProgressLength;
                            totalLength += info.fileSize;
                        }

                    }
                    mReceivedTotalLength = currentTotalLength;
                    totalProgress = (int) (currentTotalLength / totalLength * 100);
                    // After a cancel, the progress bar stays where it was.
                    if (!sendCancel) {
                        mScanLayout.updateProgress(totalProgress);
                    }
                    if (totalProgress == 100) {
                        transferComplete = true;
                    }
                    // Reached at 100 percent or through TransferCancel. It records the end time,
                    // stops the timer and sets the scan view to status 3 with the complete text.
                    if (transferComplete) {
                        mEndTime = System.currentTimeMillis();
                        refreshTimer.cancel();
                        mScanLayout.removeClient();
                        mScanLayout.setStatus(3);
                        mScanLayout.getStatusTv().setText(R.string.complete_text);
                    }
                } catch (Exception e) {
                    // Any exception in a refresh is only logged, and that message is dropped.
                    e.printStackTrace();
                }
                break;
            case MSG_SHOW_SCAN_RESULT:
                mShareUserAdapter.notifyDataSetChanged();
                // Two or more senders and none chosen yet: the list lets the user pick one.
                showLayout(mScanResult.size() > 1 && !mDirectConnect ? R.id.share_user_lv : R.id.receiveViewLayout);
                break;
            // Posted by onClose when the link drops before the transfer completes.
            case MSG_TRANSFER_CANCEL:
                TransferCancel();
                break;
            default:
                break;

        }
    }

    private View.OnClickListener downloadMoboLiteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsDialogShowing = true;
            GooglePlayUtil.showMobogenie("search_divice");
            UMengAnalysisUtil.getInstance().onAction("search_divice");
        }
    };

    /**
     * Reset in onCreate and set by showGuideDialog and by the download click.
     */
    public boolean mIsDialogShowing = false;

    /**
     * The flag is set in every case. The two-button guide dialog appears only when AppInfoUtil
     * reports the checked package as not installed and a context is attached.
     */
    public void showGuideDialog() {
        mIsDialogShowing = true;
        if (!AppInfoUtil.isAppInstall("com.magic.launcher")) {
            if (mContext != null && mContext instanceof Activity) {
                CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.receive_dialog_title));
                builder.setMessage(mContext.getString(R.string.receive_dialog_content));
                builder.setNegativeButton(R.string.ixvatia_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ixvatia_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UMengAnalysisUtil.getInstance().onAction("search_divice");
                    }

                });
                builder.create().show();
            }
        }
    }

    /**
     * Rebuilds mScanResult from the scanner and returns true when at least one IxvaTia sender
     * remains after filtering. A null list clears mScanResult, while an empty list leaves it
     * untouched and returns false. Any non-empty result posts MSG_SHOW_SCAN_RESULT.
     */
    private boolean getScanResult() {
        List<android.net.wifi.ScanResult> scanResults = mWifiScanner.getScanResults();
        if (scanResults == null) {
            mScanResult.clear();
            return false;
        } else {
            int listSize = scanResults.size();
            if (listSize > 0) {
                mScanResult.clear();
                for (int j = 0; j < listSize; j++) {
                    android.net.wifi.ScanResult result = scanResults.get(j);
                    if (result.SSID != null) {
                        // Only soft APs whose SSID contains "IxvaTia" are listed. The BSSID we are
                        // joining or have joined is left out, so the current server is never
                        // offered again or auto-joined twice. A null mCurServerBSSID excludes
                        // nothing.
                        if (result.SSID.contains("IxvaTia") && (mCurServerBSSID == null || !mCurServerBSSID.equals(result.BSSID))) {
                            mScanResult.add(result);
                        }
                    }
                }

                // For example, one IxvaTia AP found while mDirectConnect is false is joined at
                // once; with two found, the list is shown and the user chooses.
                if (mScanResult.size() == 1 && !mDirectConnect) {
                    startDirectConnectService(mScanResult.get(0));
                }

                if (mScanResult.size() > 0) {
                    activityHandler.sendEmptyMessage(MSG_SHOW_SCAN_RESULT);
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Closes a still-open client, then polls DHCP info on a new thread until the gateway is
     * non-zero. That gateway becomes the server address, and the client connects to it on port
     * 12301.
     */
    private void connectServer() {
        if (mUserClient != null && !mUserClient.isClose()) {
            mUserClient.close();
        }
        new Thread() {
            @Override
            public void run() {
                // The loop test retryCount++ <= 20 passes for 0 through 20, so there are at most
                // 21 polls a second apart. If none yields a gateway, the thread ends without
                // creating a client.
                int retryCount = 0;
                DhcpInfo dhcpInfo;

                // wait for the soft AP gateway address, then connect to it
                while (retryCount++ <= 20) {
                    dhcpInfo = mWifiScanner.getDhcpInfo();
                    if (dhcpInfo.gateway != 0) {
                        String serverIp = Formatter.formatIpAddress(dhcpInfo.gateway);
                        Log.d(TAG, "dhcpInfo=" + dhcpInfo);
                        Log.d(TAG, "serverIp=" + serverIp);
                        mUserClient = new CUserClient(IxvaTiaApplication.info, serverIp);
                        mUserClient.setConnectionListener(NewPhoneFragment.this);
                        try {
                            // The wait before connecting grows with the poll count: a gateway
                            // found on the first poll (retryCount 1) waits 3 s, and one found on
                            // the fifth waits 7 s.
                            Thread.sleep(2000 + retryCount * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mUserClient.connect(12301);
                        break;
                    }
                    try {
                        Thread.sleep(1000); // the next poll comes a second later
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Resets to a clean search: empties the list, clears the chosen sender and its BSSID, posts
     * the next three-second timeout, and logs an analytics event with the OS version.
     */
    private void retrySearch() {
        mScanResult.clear();
        revertDirectConnectStates();
        revertCurrentBSSID();
        sendScanTimeOutMsgDelayed(3000);
        // 连接NEWPHONE的重试添加机型监测
        Map<String, String> params = new HashMap<String, String>();
        params.put("os_version", Build.VERSION.RELEASE);
        MobclickAgent.onEvent(mContext, "RESEARCH_WIFI", params);

    }

    /**
     * These broadcast callbacks only post messages, so the real handling runs on the handler's
     * thread.
     */
    @Override
    public void handleConnectChange() {
        Message msg = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
        activityHandler.sendMessage(msg);
    }

    @Override
    public void scanResultsAvailable() {
        Message msg = activityHandler.obtainMessage(MSG_WTSCANRESULT);
        activityHandler.sendMessage(msg);
    }

    @Override
    public void wifiStatusNotification() {
    }

    /**
     * The sender's file list has arrived. fileNum counts every entry, while fileSize sums sizes
     * only for files. Progress state is reset, views are set up on the UI thread, and a one-second
     * timer starts posting refreshes.
     */
    @Override
    public void onReceiveFiles(List<FileInfo> fileInfo) {
        this.files = fileInfo;
        mStartTime = System.currentTimeMillis();
        Log.d("WIFIScanFragment", "receive head:" + fileInfo);
        fileNum = fileInfo.size();
        fileSize = 0;
        for (FileInfo info : fileInfo) {
            if (!info.IsDir) {
                fileSize += info.fileSize;
            }
        }
        sendCancel = false;
        totalProgress = 0;
        transferComplete = false;

        // runOnUiThread runs this at once when already on the main thread and posts it otherwise.
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String sendFileString = mResources.getString(R.string.ixvatia_send_files_info_string);
                sendFileString = String.format(sendFileString, fileNum, Utils.convertStorage(fileSize));
                mScanLayout.getTotalTv().setText(sendFileString);
                mScanLayout.getStatusTv().setText(R.string.receive_text);
                mScanLayout.setStatus(2);
                fileReceiveAdapter = new FileReceiveAdapter(mContext, R.layout.ixvatia_file_transfer_item, activityHandler, fileInfo);
            }
        });
        refreshTimer = new Timer();
        // Delay 0, period 1000 ms. The task stops posting once transferComplete is set, and the
        // refresh step cancels the timer.
        refreshTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!transferComplete) {
                    int finishedItems = 0;
                    for (FileInfo info : fileInfo) {
                        if (!info.IsDir) {
                            // A file counts as finished once its progress length reaches its size.
                            if (info.fileProgressLength >= info.fileSize) {
                                finishedItems++;
                            }
                        }
                    }
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_ADAPTER;
                    mFinishedItems = finishedItems;
                    activityHandler.sendMessage(msg);
                }
            }
        }, 0, 1000);
    }

    /**
     * Imports a received data file by name from Constant.BASE_PATH; any other name, a missing file
     * or an unreadable file does nothing. It runs on the background thread started by
     * onAnimationEnd.
     */
    private void dailFinishItem(String fName) {
        if (TextUtils.equals(fName, "contact.txt")) {
            Log.d("gggl", "start sync contast.txt");
            String file = Constant.BASE_PATH + "contact.txt";
            if (new File(file).exists()) {
                byte[] buffer = Utils.readBytesFromLocal(file);
                if (null == buffer) {
                    return;
                }
                String data = new String(buffer);
                // contact.txt holds one contact per line, with comma-separated key=value pairs
                // chosen by the prefixes name, email or number. Pairs without both a key and a
                // value are skipped, and every line adds a ContactBean even if no field matched.
                String[] dataItems = data.split("\n");
                List<ContactBean> contactBeanList = new ArrayList<ContactBean>();
                for (String contactItem : dataItems) {
                    String[] contactItemList = contactItem.split(",");
                    ContactBean cb = new ContactBean();
                    for (String item : contactItemList) {
                        String[] keyValue = item.split("=");
                        if (keyValue.length < 2) {
                            continue;
                        }
                        if (item.startsWith("name")) {
                            cb.name = keyValue[1];
                        } else if (item.startsWith("email")) {
                            cb.email = keyValue[1];
                        } else if (item.startsWith("number")) {
                            String[] numberList = keyValue[1].split(",");
                            for (String number : numberList) {
                                cb.numbers.add(number);
                            }
                        }
                    }
                    contactBeanList.add(cb);
                }
                // All parsed contacts go to ContactManager in a single call.
                ContactManager contactManager = new ContactManager();
                contactManager.addContact(IxvaTiaApplication.getInstance(), contactBeanList);
                Log.d("gggl", "end sync contast.txt");
            }
        } else if (TextUtils.equals(fName, "sms.txt")) {
            Log.d("gggl", "start sync sms.txt");
            String file = Constant.BASE_PATH + "sms.txt";
            if (new File(file).exists()) {
                byte[] buffer = Utils.readBytesFromLocal(file);
                if (null == buffer) {
                    return;
                }
                String data = new String(buffer);
                // sms.txt holds one message per line, '~'-separated as address, body, date-time as
                // long, and type as int. For example, "a~b~123~1" gives address a, body b,
                // dateTime 123 and type 1. Lines with fewer than four fields or a bad number are
                // skipped.
                String[] dataItems = data.split("\n");
                List<SmsBean> smsBeanList = new ArrayList<SmsBean>();
                for (String smsItem : dataItems) {

                    String[] smsItemList = smsItem.split("~");
                    if (smsItemList.length < 4) {
                        continue;
                    }
                    SmsBean sb = new SmsBean();
                    sb.address = smsItemList[0];
                    sb.data = smsItemList[1];
                    try {
                        sb.dateTime = Long.valueOf(smsItemList[2]);
                        sb.type = Integer.valueOf(smsItemList[3]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    smsBeanList.add(sb);
                }
                // All parsed messages are written in a single call.
                SmsManager sm = new SmsManager();
                sm.writeSms(IxvaTiaApplication.getInstance(), smsBeanList);
                Log.d("gggl", "end sync sms.txt");
            }
        }
    }

    /**
     * Runs when the link to the sender closes. Pending retries are removed first so only one runs.
     * With fileNum at 0 no file list ever came, so a retry is posted and a timeout event logged;
     * otherwise an unfinished transfer is cancelled, and a finished one needs nothing.
     */
    @Override
    public void onClose() {
        Log.v(TAG, "onClose()");
        activityHandler.removeMessages(MSG_RETRY);
        if (fileNum == 0) {
            Message msg = activityHandler.obtainMessage(MSG_RETRY);
            activityHandler.sendMessage(msg);

            Map<String, String> params = new HashMap<String, String>();
            params.put("os_version", Build.VERSION.RELEASE);
            MobclickAgent.onEvent(mContext, "CONNECT_SERVER_TIMEOUT", params);
        } else {
            if (!transferComplete) {
                Message msg = activityHandler.obtainMessage(MSG_TRANSFER_CANCEL);
                activityHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onServerReady() {
        activityHandler.sendEmptyMessage(MSG_SERVER_READY);
    }

    /**
     * Closes the user client and every file receive client, then restores the data preference that
     * init saved.
     */
    public void closeTransfer() {
        if (mUserClient != null) {
            mUserClient.close();
        }
        FileReceiveClient.closeAllClient();
        mWifiScanner.restoreDataPreference();
    }

    /**
     * Closes the client directly instead of posting a message.
     */
    @Override
    public void handleWIFIDisconnect() {
        if (mUserClient != null) {
            mUserClient.close();
        }
    }

    /**
     * A connected state reuses the connect-result step; a lost connection closes the client.
     */
    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        if (isConnected) {
            Message msg = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT); // 发送消息，查看是否是连接上了WiFi
            activityHandler.sendMessage(msg);
        } else if (mUserClient != null) {
            mUserClient.close();
        }
    }

    /**
     * Posts one MSG_WT_SEARCHTIMEOUT; removeScanTimeOutMsg clears every pending one.
     */
    private void sendScanTimeOutMsgDelayed(long scanTimeOut) {
        Message msg = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
        activityHandler.sendMessageDelayed(msg, scanTimeOut);
    }

    private void removeScanTimeOutMsg() {
        activityHandler.removeMessages(MSG_WT_SEARCHTIMEOUT);
    }

    /**
     * Replaces the pending timeout with an immediate one, so the no-result path runs now instead
     * of three seconds later.
     */
    @Override
    public void onScanErrorOccurs() {
        removeScanTimeOutMsg();
        Message msg = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
        activityHandler.sendMessage(msg);
    }

    /**
     * New results cancel the pending timeout. getScanResult then reads the scanner's own list
     * rather than the AccessPoint list passed in.
     */
    @Override
    public void onScanResultUpdateChanged(List<AccessPoint> accessPoints) {
        removeScanTimeOutMsg();
        Message msg = activityHandler.obtainMessage(MSG_WTSCANRESULT);
        activityHandler.sendMessage(msg);
    }

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it reachable;
     * messages that arrive after it is collected are dropped.
     */
    public static class ActivityHandler extends Handler {
        private WeakReference<NewPhoneFragment> mFragment;

        public ActivityHandler(NewPhoneFragment fragment) {
            mFragment = new WeakReference<NewPhoneFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFragment.get() != null) {
                mFragment.get().handleWifiMessage(msg);
            }
        }
    }

    /**
     * When the scan view's animation ends, the wait dialog is shown and contacts, then SMS, are
     * imported on a background thread. MSG_CLONE_DATA_FINISH follows both imports and leads to
     * finish().
     */
    @Override
    public void onAnimationEnd() {
        showWaitDlg();
        new Thread() {
            @Override
            public void run() {
                dailFinishItem("contact.txt");
                dailFinishItem("sms.txt");
                Message msg = activityHandler.obtainMessage(MSG_CLONE_DATA_FINISH);
                activityHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 显示等待对话框
     */
    private void showWaitDlg() {
        // The dialog is built once and reused.
        if (mProgressDialog == null) {
            mProgressDialog = CustomProgressDialog.createLoadingDialog(getActivity(), getResources().getString(R.string.wait_sync_data_text));
        }
        mProgressDialog.show();
    }

    /**
     * 取消等待对话框
     */
    private void dismissDlg() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /** 传送完成，跳出传送完成界面 */
    private void finish() {
        // Fills the completion screen's extras with the file count, the received size split into
        // value and unit by Utils.caculateStorage, and the elapsed seconds. It then closes this
        // activity.
        dismissDlg();
        // Drops queued refreshes so none runs after the screen changes.
        activityHandler.removeMessages(MSG_REFRESH_ADAPTER);

        // For example, 12340 ms gives 12.34 and is formatted as "12.34 ", while 150000 ms is above
        // 100 s and gives "150 ".
        float time = (float) (mEndTime - mStartTime) / 1000;
        String[] value = Utils.caculateStorage((long) mReceivedTotalLength);
        Intent intent = new Intent(mContext, ReceiCompleteActivity.class);
        intent.putExtra("send_file", String.valueOf(fileNum));
        intent.putExtra("send_size", value[0]);
        intent.putExtra("send_unit", value[1]);
        intent.putExtra("send_time", String.format(time > 100 ? "%.0f " : "%.2f ", time));

        Bundle mBundle = new Bundle();
        ArrayList<FileInfo> filelist = new ArrayList<FileInfo>();
        // Only top-level entries, whose relativePath is null or equals the file name, are passed
        // on.
        for (FileInfo info : files) {
            if (info.relativePath == null || info.relativePath.equals(info.fileName)) {
                filelist.add(info);
            }
        }
        mBundle.putSerializable("files", filelist);
        intent.putExtras(mBundle);
        startActivity(intent);
        mContext.overridePendingTransition(R.anim.ixvatia_activity_in, R.anim.ixvatia_activity_out);
        mContext.finish();
    }

    /**
     * Marks the transfer cancelled and complete, then forces one refresh. That refresh stops the
     * timer and shows the complete state with the progress bar left where it was.
     */
    private void TransferCancel() {
        sendCancel = true;
        transferComplete = true;
        Message msg = activityHandler.obtainMessage(MSG_REFRESH_ADAPTER);
        activityHandler.sendMessage(msg);
    }

}
