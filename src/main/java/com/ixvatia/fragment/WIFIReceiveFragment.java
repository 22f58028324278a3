/*
 * Runs the receiving side of a Wi‑Fi file transfer. It scans for access points whose SSID contains
 * "IxvaTia", joins one, takes the DHCP gateway as the sender's address and opens a CUserClient on
 * port 12301, then tracks the incoming files. Callbacks from the scanner, the connection and the
 * refresh timer are posted as messages to ActivityHandler, so handleWifiMessage changes state and
 * views one message at a time. Search timeouts and connect timeouts are delayed messages that
 * schedule the next one until a sender is found. After onReceiveFiles, a one-second timer drives
 * progress updates; at 100 percent or on cancel the view shows the complete state, and
 * onAnimationEnd opens the completion screen.
 */
package com.ixvatia.fragment;

import android.app.Activity;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.ReceiCompleteActivity;
import com.ixvatia.WIFIReceiveActivity;
import com.ixvatia.analysis.umeng.UMengAnalysisUtil;
import com.ixvatia.core.wifi.AccessPoint;
import com.ixvatia.core.wifi.IxvaTiaWifiManager;
import com.ixvatia.core.wifi.WifiScanner;
import com.ixvatia.fragment.adapter.DeliveryAdapter;
import com.ixvatia.fragment.adapter.FileReceiveAdapter;
import com.ixvatia.fragment.adapter.ShareUserAdapter;
import com.ixvatia.netty.CUserClient;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ClientConnection;
import com.ixvatia.server.FileReceiveClient;
import com.ixvatia.tools.AppInfoUtil;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.ixvatia.view.CustomDialog;
import com.ixvatia.view.ReceiveScanView;
import com.ixvatia.wifiadmin.WTBroadcast;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WIFIReceiveFragment extends Fragment implements
		WTBroadcast.EventHandler, ClientConnection.IClientConnectionListener,
		IxvaTiaWifiManager.OnNetworkStateChangedListener, WifiScanner.OnScanResultListener,
		ReceiveScanView.onReceiveListener{

	/**
	 * Message codes that handleWifiMessage switches on; codes without a case fall to default and
	 * do nothing.
	 */
	public final static int MSG_WT_SEARCHTIMEOUT = 0;
	public static final int MSG_WTSCANRESULT = 1;
	public static final int MSG_WT_CONNECT_RESULT = 2;
	public static final int MSG_SERVER_READY = 3;
	public static final int MSG_REFRESH_ADAPTER = 4;
	public final static int MSG_SHOW_SCAN_RESULT = 5;
	public static final int MSG_STOP_SCAN_SERVICE = 6;// 停止寻找wifi服务
	public static final int MSG_RETRY = 7;
	public static final int MSG_TRANSFER_CANCEL = 9;
	public static final int MSG_TRANSFER_FINISH = 10;// 传输完成
	public static final int MSG_CONNECT_TIMEOUT = 11;//连接服务器超时

	protected ImageButton leftButton;
	private FileReceiveAdapter fileReceiveAdapter;
	private static final String TAG = "WIFIReceiveFragment";
	/**
	 * BSSID of the sender being joined. getScanResult leaves out a result with this BSSID, so the
	 * target is not listed again; onPause and retrySearch clear it.
	 */
	private String mCurServerBSSID;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Sum of fileProgressLength over non-directory files from the latest refresh; onAnimationEnd
	 * reports it as the received size.
	 */
	float mReceivedTotalLength = 0;
	/**
	 * Number of non-directory files whose progress has reached their size, set by the refresh
	 * timer and sent with the complete event.
	 */
	int mFinishedItems = 0;
	/**
	 * Entry count from the last file list, directories included. Zero means no list has arrived,
	 * which onClose uses to choose a retry over a cancel.
	 */
	int fileNum = 0;
	long fileSize = 0;
	
	/**
	 * Filtered sender list, also the backing list of mShareUserAdapter, so changes appear after
	 * notifyDataSetChanged.
	 */
	public List<ScanResult> mScanResult = new ArrayList<ScanResult>();
	private WifiScanner mWifiScanner;
	private ShareUserAdapter mShareUserAdapter;
	private Timer refreshTimer;
	private View mRootView;
	private Resources mResources;
	private WIFIReceiveActivity mContext;
	private ActivityHandler activityHandler;
	/**
	 * Set once a connect result for an IxvaTia SSID is accepted; while true, connect results this
	 * fragment did not request are ignored. Cleared in onPause.
	 */
	private boolean wifiConnected;
	/**
	 * True after this fragment asked to join a network; lets the next connect result skip the SSID
	 * prefix check, then it is reset.
	 */
	private boolean startConnect = false;
	public boolean transferComplete = false;
	/**
	 * True once a sender has been chosen; stops the automatic join of a single result and keeps
	 * the sender list hidden. retrySearch resets it.
	 */
	private boolean mDirectConnect = false;
	private int mOldNetworkId;
	public int totalProgress = 0;
	private ReceiveScanView mScanLayout;
	/**
	 * Views swapped by showLayout; at most one of them is visible.
	 */
	private List<View> layoutViews = new ArrayList<View>();
	private CUserClient mUserClient;
	/**
	 * Set when the sender cancels; progress stops being pushed to the scan view.
	 */
	private boolean sendCancel = false;
	/**
	 * Stay -1 until onReceiveFiles and the completion branch set them.
	 */
	public long mStartTime = -1;
	public long mEndTime = -1;
	public boolean mIsDialogShowing = false;
	private List<FileInfo> files;
	private RecyclerView mDeliveryRv;
	private DeliveryAdapter mDeliveryAdapter;

	public static WIFIReceiveFragment newInstance() {
		return new WIFIReceiveFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a WIFIReceiveActivity host; the cast throws for any other activity. The scanner
		// is shared through it.
		mContext = (WIFIReceiveActivity) getActivity();
		mResources = mContext.getResources();
		activityHandler = new ActivityHandler(this);
		mWifiScanner = mContext.getWifiScanner();
		mWifiScanner.setOnNetworkStateChangedListener(this);
		mWifiScanner.setOnScanResultListener(this);
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mShareUserAdapter = new ShareUserAdapter(mContext,
				R.layout.ixvatia_share_user_item, mScanResult);
		Log.d(TAG, "WIFIReceiveFragment:onCreate");
		mIsDialogShowing = false;
		// Starts scanning and the first 3000 ms search timeout before any view exists.
		init();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.ixvatia_fragment_scan, null);
		mScanLayout = (ReceiveScanView) mRootView.findViewById(R.id.receiveViewLayout);
		mScanLayout.setServerLogo(R.drawable.logo_default);
		mScanLayout.setServerName(IxvaTiaApplication.info.userName);
		mScanLayout.setServerLogo(Utils.getHeadImage(IxvaTiaApplication.info.headImage));
		mScanLayout.register(this);
		mDeliveryRv = (RecyclerView) mRootView.findViewById(R.id.delivery_rv);
		ListView userList = (ListView) mRootView.findViewById(R.id.share_user_lv);
		userList.setAdapter(mShareUserAdapter);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes mScanResult directly, the same list the adapter
				// shows.
				clickReconnectServer(mScanResult.get(position));
			}
		});
		layoutViews.add(mScanLayout);
		layoutViews.add(userList);
		return mRootView;
	}

	public boolean isWifiConnected() {
		return wifiConnected;
	}

	/**
	 * Shows the view whose id matches and sets every other one to GONE; an id matching none hides
	 * both.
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

	/**
	 * Joins the sender the user tapped. Any open client is closed and the calling thread waits 500
	 * ms before the soft AP configuration is added and the join is requested.
	 */
	private void clickReconnectServer(ScanResult sscanResult) {
		if (sscanResult != null && sscanResult.SSID != null) {
			transferComplete = false;
			if (mUserClient != null) {
				mUserClient.close();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			WifiConfiguration configuration = IxvaTiaWifiManager.generateWifiSoftAPConfig2(sscanResult.SSID);
			int netId = mWifiScanner.addNetwork(configuration);
			// With -1 no join is requested, but the flags and the BSSID below are still set.
			if (netId != -1) {
				mWifiScanner.disconnect();
				mWifiScanner.enableNetwork(netId, true);
				mWifiScanner.reconnect();
			}
			startConnect = true;
			mDirectConnect = true;
			showLayout(R.id.receiveViewLayout);
			mCurServerBSSID = sscanResult.BSSID;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops the scanner and the pending search timeout, and clears the target and
		// wifiConnected so the next connect result after resume is handled afresh.
		mWifiScanner.pause();
		removeScanTimeOutMsg();
		mCurServerBSSID = null;
		wifiConnected = false;
		MobclickAgent.onPageEnd("WIFIReceiveFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		mWifiScanner.resume();
		// Status 1 is set only when no sender has been chosen, so an ongoing join keeps its state.
		if(!mDirectConnect){
		    mScanLayout.setStatus(1);
		}
		// Restarts the search timeout loop that onPause removed.
		sendScanTimeOutMsgDelayed(3000);
		MobclickAgent.onPageStart("WIFIReceiveFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer exists only once onReceiveFiles has run.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		mScanLayout.unregister(this);
	}

	@SuppressWarnings("deprecation")
	private void startDirectConnectService(ScanResult result) {
		if (!isAdded()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (result.SSID != null) {
				enableNework("\"" + result.SSID + "\"", mContext);
				startConnect = true;
				mDirectConnect = true;
				mCurServerBSSID = result.BSSID;
			}
		} else {
			if (result.SSID != null) {
				// The regex matches a backslash followed by a quote and replaces it with a plain
				// quote, so a\"b becomes a"b.
				String name = result.SSID.replaceAll("\\\\\"", "\"");
				WifiConfiguration configuration = IxvaTiaWifiManager
						.generateWifiSoftAPConfig2(name);
				int netId = mWifiScanner.addNetwork(configuration);
				// When adding fails, the first saved configuration whose SSID contains the name
				// supplies the id instead.
				if (netId == -1) {
					WifiManager wm = (WifiManager) mContext
							.getApplicationContext().getSystemService(
									Context.WIFI_SERVICE);
					List<WifiConfiguration> configs = wm
							.getConfiguredNetworks();
					for (WifiConfiguration c : configs) {
						if (!c.SSID.contains(name)) {
							continue;
						}
						netId = c.networkId;
						break;
					}
				}
				if (netId != -1) {
					mWifiScanner.disconnect();
					mWifiScanner.enableNetwork(netId, true);
					mWifiScanner.reconnect();
				} else {
					// Neither path gave an id: only an analytics event with board, device and
					// release is sent; the flags are still set and the connect timeout will try
					// again.
					Map<String, String> params = new HashMap<String, String>();
					params.put("os", new StringBuilder(Build.BOARD).append("  ")
							.append(Build.DEVICE).append("  ")
							.append(Build.VERSION.RELEASE).toString());
					MobclickAgent.onEvent(mContext, "connect_wifi_netid_1",
							params);
				}
				startConnect = true;
				mDirectConnect = true;
				mCurServerBSSID = result.BSSID;
			}
		}
		sendConnectTimeOutMsgDelayed(5000);
	}

	/**
	 * Turns Wi‑Fi on, enables each saved network whose SSID equals ssid or appears inside it, and
	 * disables all others. Returns the result of the last enableNetwork call, or false when
	 * setWifiEnabled fails or there is no saved list.
	 */
	boolean enableNework(String ssid, Context cxt) {
		boolean state = false;
		WifiManager wm = (WifiManager) cxt.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm.setWifiEnabled(true)) {
			List<WifiConfiguration> networks = wm.getConfiguredNetworks();
			if (networks == null) {
				state = false;
			} else {
				boolean findSSID = false;
				for (WifiConfiguration wifiConfig : networks) {
					Log.d("gggl", wifiConfig.SSID);
					if (wifiConfig.SSID.equals(ssid)
							|| ssid.contains(wifiConfig.SSID)) {
						state = wm.enableNetwork(wifiConfig.networkId, true);
						findSSID = true;
					} else {
						// Disabling the other saved networks keeps the system from joining one of
						// them instead.
						wm.disableNetwork(wifiConfig.networkId);
					}
				}
				// No saved entry matched: add one and enable it by the id it gets.
				if (!findSSID) {
					WifiConfiguration configuration = IxvaTiaWifiManager
							.generateWifiSoftAPConfig2(ssid, 1, mContext, "");
					int netId = mWifiScanner.addNetwork(configuration);
					Map<String, String> params = new HashMap<String, String>();
					params.put("os", new StringBuilder(Build.BOARD).append("  ")
							.append(Build.DEVICE).append("  ")
							.append(Build.VERSION.RELEASE).toString());
					MobclickAgent.onEvent(mContext,
							"enableNetwork_findwififaild", params);
					state = wm.enableNetwork(netId, true);
				}
				// Reconnect runs whether or not a saved entry matched.
				wm.reconnect();
			}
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
	 * Saves the data preference through the scanner (closeTransfer restores it), turns Wi‑Fi on if
	 * needed, starts scanning and schedules the first search timeout.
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

	public boolean isWifiConnect() {
		NetworkInfo wifi = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnected();
	}

	/**
	 * Runs on the handler's thread; all of the message-driven state changes happen here.
	 */
	public void handleWifiMessage(Message msg) {
		switch (msg.what) {
		// A search timeout with no IxvaTia result calls retrySearch, which schedules the next
		// timeout. Searching therefore repeats every 3000 ms until a sender is found.
		case MSG_WT_SEARCHTIMEOUT:
			if (!getScanResult()) {
				if (!mIsDialogShowing) {
				}
				retrySearch();
			}
			break;
		case MSG_WT_CONNECT_RESULT:
			// The pending connect timeout is dropped first so it cannot start another join after
			// this result.
			removeConnectTimeOutMsg();
			WifiInfo wifiInfo = mWifiScanner.getConnectionInfo();
			String SSID = wifiInfo.getSSID();
			Log.d("gggl", "startConnect " + startConnect);
			if (!startConnect) {
				// When this fragment did not start the connection, only a quoted SSID beginning
				// with "IxvaTia_" is accepted, and only while not already connected. This keeps
				// repeated state broadcasts from reconnecting to the server.
				if (SSID == null || !SSID.startsWith("\"IxvaTia_") || wifiConnected) {
					break;
				}
			}
			startConnect = false;
			// Sender name and head image are both derived from the SSID.
			String clientName = Utils.getSenderName(SSID);
			int clientHeadRes = Utils.getHeadImage(SSID);
			// An empty SSID does nothing; a non-empty one without IxvaTia restarts the search.
			if(!TextUtils.isEmpty(SSID)){
				if(SSID.contains("IxvaTia")){
					wifiConnected = true;
					mScanLayout.showClient(clientName, clientHeadRes);
					connectServer();
					MobclickAgent.onEvent(mContext, "CONNECT_WIFI_POINT");
				}else{
					Log.w(TAG, "handleWifiMessage "
							+ "m_nWTConnectResult(SSID):" + SSID);
					retrySearch();
				}
			}
			break;
		// Only refreshes the list; the return value is not needed here.
		case MSG_WTSCANRESULT:
			getScanResult();
			break;
		// Posted by onClose when the connection closed before any file list arrived.
		case MSG_RETRY:
			mScanLayout.removeClient();
			retrySearch();
			break;
		case MSG_SHOW_SCAN_RESULT:
			mShareUserAdapter.notifyDataSetChanged();
			// Two or more senders and none chosen yet: the list lets the user pick one.
			showLayout(mScanResult.size() > 1 && !mDirectConnect ? R.id.share_user_lv : R.id.receiveViewLayout);
			break;
		// Sums progress and size over non-directory files. Files of 400 and 600 bytes with 200 and
		// 600 received give 800 / 1000 = 80. The int cast truncates, so 99.9 shows as 99 and only
		// a full total reaches 100.
		case MSG_REFRESH_ADAPTER:
			float currentTotalLength = 0;
			float totalLength = 0;
			try {
				for (FileInfo info : files) {
					if (!info.IsDir) {
						currentTotalLength += info.fileProgressLength;
						totalLength += info.fileSize;
					}
				}
				mReceivedTotalLength = currentTotalLength;
				totalProgress = (int) ((currentTotalLength / totalLength) * 100);
				if(!sendCancel){
					mScanLayout.updateProgress(totalProgress);
				}
				if (totalProgress == 100) {
					transferComplete = true;
					Map<String, String> params = new HashMap<String, String>();
					params.put("count", String.valueOf(mFinishedItems));
					params.put("os_version", Build.VERSION.RELEASE);
					MobclickAgent.onEvent(mContext, "RECIVE_COMPLETE", params);
				}
				// Reached at 100 percent or after TransferCancel; either way the end time is
				// stored, the timer stops and the view shows status 3 with the complete text.
				if (transferComplete) {
					mEndTime = System.currentTimeMillis();
					refreshTimer.cancel();
					mScanLayout.removeClient();
					mScanLayout.setStatus(3);
					mScanLayout.getStatusTv().setText(R.string.complete_text);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case MSG_CONNECT_TIMEOUT:
			// Five seconds without a connect result: try the first listed sender again.
			// startDirectConnectService schedules another timeout, so this repeats every 5 s while
			// the first result stays a IxvaTia network.
			if (!mScanResult.isEmpty() && mScanResult.get(0).SSID.startsWith("IxvaTia")) {
				startDirectConnectService(mScanResult.get(0));
			}
			break;
		case MSG_TRANSFER_CANCEL:// 对方主动取消
			TransferCancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the dialog as showing; if the package checked by AppInfoUtil is not installed, shows a
	 * two-button dialog whose positive button records an analytics action.
	 */
	public void showGuideDialog() {
		mIsDialogShowing = true;
		if (!AppInfoUtil.isAppInstall("com.magic.launcher")
				&& (mContext != null || mContext instanceof Activity)) {
			CustomDialog.Builder builder = new CustomDialog.Builder(
					mContext);
			builder.setTitle(mContext
					.getString(R.string.receive_dialog_title));
			builder.setMessage(mContext
					.getString(R.string.receive_dialog_content));
			builder.setNegativeButton(R.string.ixvatia_Cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setPositiveButton(R.string.ixvatia_Ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							UMengAnalysisUtil.getInstance()
									.onAction("search_divice");
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Rebuilds mScanResult from the scanner, keeping SSIDs that contain IxvaTia except the current
	 * target BSSID. A null list clears it and returns false; an empty list leaves it unchanged and
	 * returns false. Example: three networks, two IxvaTia, one of them the target, leave one
	 * entry, which is joined at once if no sender was chosen yet.
	 */
	private boolean getScanResult() {
		List<ScanResult> scanResults = mWifiScanner.getScanResults();
		boolean isRefresh = false;
		if (scanResults == null) {
			mScanResult.clear();
			return false;
		}
		int size = scanResults.size();
		if (size > 0) {
			mScanResult.clear();
			for (int i = 0; i < size; i++) {
				ScanResult scanResult = scanResults.get(i);
				if (scanResult.SSID != null
						&& scanResult.SSID.contains("IxvaTia")) {
					if (mCurServerBSSID == null
							|| !mCurServerBSSID.equals(scanResult.BSSID)) {
						mScanResult.add(scanResult);
					}
				}
			}
			if (mScanResult.size() == 1 && !mDirectConnect) {
				startDirectConnectService(mScanResult.get(0));
			}
			if (mScanResult.size() > 0) {
				// Returns true and posts a show message whenever at least one sender was kept.
				activityHandler.sendEmptyMessage(MSG_SHOW_SCAN_RESULT);
				isRefresh = true;
			}
		}
		return isRefresh;
	}

	/**
	 * Closes an open client, then on a new thread polls DHCP up to 21 times for the sender's
	 * address.
	 */
	private void connectServer() {
		if (mUserClient != null && !mUserClient.isClose()) {
			mUserClient.close();
		}
		new Thread() {
			@Override
			public void run() {
				DhcpInfo dhcpInfo;
				// Poll until DHCP provides a gateway, which is the sender's address
				for (int i = 0; i <= 20; i++) {
					dhcpInfo = mWifiScanner.getDhcpInfo();
					// A zero gateway means no address has been leased yet.
					if (dhcpInfo.gateway != 0) {
						String serverIp = Formatter
								.formatIpAddress(dhcpInfo.gateway);
						Log.d(TAG, "dhcpInfo=" + dhcpInfo);
						Log.d(TAG, "serverIp=" + serverIp);
						mUserClient = new CUserClient(IxvaTiaApplication.info,
								serverIp);
						// Connection callbacks for this client go to this fragment.
						mUserClient.setConnectionListener(WIFIReceiveFragment.this);
						// Each attempt waits longer before connecting: 2000 + (i + 1) * 1000 ms. A
						// gateway on the first poll (i = 0) waits 3000 ms, and one on the last
						// poll (i = 20) waits 23000 ms. If all 21 polls, a second apart, see a
						// zero gateway, no client is created.
						try {
							Thread.sleep(2000 + ((i + 1) * 1000));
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
	 * Clears the list, the chosen target and its flags, schedules the next search timeout and
	 * records an analytics event.
	 */
	private void retrySearch() {
		mScanResult.clear();
		revertDirectConnectStates();
		revertCurrentBSSID();
		sendScanTimeOutMsgDelayed(3000);
		Map<String, String> params = new HashMap<String, String>();
		params.put("os_version", Build.VERSION.RELEASE);
		MobclickAgent.onEvent(mContext, "RESEARCH_WIFI", params);
	}

	/**
	 * Posts a connect result so it is handled on the handler's thread.
	 */
	public void handleConnectChange() {
		Message msg = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
		activityHandler.sendMessage(msg);
	}

	public void scanResultsAvailable() {
		Message msg = activityHandler.obtainMessage(MSG_WTSCANRESULT);
		activityHandler.sendMessage(msg);
	}

	public void wifiStatusNotification() {

	}

	/**
	 * Stores the file list, the start time and the totals, resets the cancel, progress and
	 * complete flags, updates the header on the UI thread and starts the refresh timer.
	 */
	public void onReceiveFiles(final List<FileInfo> fileInfo) {
	    files = fileInfo;
		mStartTime = System.currentTimeMillis();
		Log.d("WIFIScanFragment", "receive head:" + fileInfo);
		fileNum = fileInfo.size();
		fileSize = 0;
		for (FileInfo file : fileInfo) {
			if (!file.IsDir) {
				fileSize += file.fileSize;
			}
		}
		sendCancel = false;
		totalProgress = 0;
		transferComplete = false;
		// runOnUiThread makes these view updates run on the UI thread whichever thread calls this.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String sendFileString = mResources.getString(R.string.ixvatia_send_files_info_string);
				sendFileString = String.format(sendFileString, fileNum, Utils.convertStorage(fileSize));
				mScanLayout.getTotalTv().setText(sendFileString);
				mScanLayout.getStatusTv().setText(R.string.receive_text);
				mScanLayout.setStatus(2);
				fileReceiveAdapter = new FileReceiveAdapter(mContext,
						R.layout.ixvatia_file_transfer_item, activityHandler, fileInfo);
			}
		});
		// Fires at once and then every 1000 ms; once transferComplete is true it posts nothing,
		// and the completion branch cancels it.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!transferComplete) {
					int finishedItems = 0;
					for (FileInfo info : fileInfo) {
						if (!info.IsDir) {
							// A file counts as finished once its progress reaches or passes its
							// size.
							if (info.fileProgressLength >= info.fileSize) {
								finishedItems += 1;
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
     * Shows the received files in the RecyclerView and hides the scan view.
     */
    private void reciveFileInfoRefreshView(){
        mDeliveryAdapter = new DeliveryAdapter(getActivity(),files);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mDeliveryRv.setLayoutManager(llm);
        mDeliveryRv.setAdapter(mDeliveryAdapter);
        mScanLayout.setVisibility(View.GONE);
    }
	/**
	 * A close before any file list counts as a failed server connection and restarts the search; a
	 * close during an unfinished transfer is treated as a cancel by the sender.
	 */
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
			if(!transferComplete){
				Message msg = activityHandler.obtainMessage(MSG_TRANSFER_CANCEL);
				activityHandler.sendMessage(msg);
			}
		}
	}

	public void onServerReady() {
		activityHandler.sendEmptyMessage(MSG_SERVER_READY);
	}

	/**
	 * Closes the user client and every receive client, then restores the data preference saved in
	 * init.
	 */
	public void closeTransfer() {
		if (mUserClient != null) {
			mUserClient.close();
		}
		FileReceiveClient.closeAllClient();
		mWifiScanner.restoreDataPreference();
	}

	public void handleWIFIDisconnect() {
		if (mUserClient != null) {
			mUserClient.close();
		}
	}
	
	/**
	 * A connection goes the same path as handleConnectChange; a disconnection only closes the
	 * client.
	 */
	public void onNetworkStateChanged(boolean connected) {
		if (connected) {
			Message msg = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
			activityHandler.sendMessage(msg);
		} else {
			if (mUserClient != null) {
				mUserClient.close();
			}
		}
	}

	private void sendScanTimeOutMsgDelayed(long delayMillis) {
		Message msg = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
		activityHandler.sendMessageDelayed(msg, delayMillis);
	}

	private void removeScanTimeOutMsg() {
		// All search timeouts share one code, so this drops every pending one.
		activityHandler.removeMessages(MSG_WT_SEARCHTIMEOUT);
	}

	private void sendConnectTimeOutMsgDelayed(long delayMillis) {
		Message msg = activityHandler.obtainMessage(MSG_CONNECT_TIMEOUT);
		activityHandler.sendMessageDelayed(msg, delayMillis);
	}

	private void removeConnectTimeOutMsg() {
		activityHandler.removeMessages(MSG_CONNECT_TIMEOUT);
	}
	
	/**
	 * Replaces the pending search timeout with an immediate one, so the retry path runs now.
	 */
	@Override
	public void onScanErrorOccurs() {
		removeScanTimeOutMsg();
		Message msg = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
		activityHandler.sendMessage(msg);
	}

	@Override
	public void onScanResultUpdateChanged(List<AccessPoint> accessPoints) {
		removeScanTimeOutMsg();
		Message msg = activityHandler.obtainMessage(MSG_WTSCANRESULT);
		activityHandler.sendMessage(msg);
	}

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; a message arriving after
	 * it is collected is dropped.
	 */
	public static class ActivityHandler extends Handler {
		private WeakReference<WIFIReceiveFragment> mFragment;

		public ActivityHandler(WIFIReceiveFragment fragment) {
			mFragment = new WeakReference<WIFIReceiveFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mFragment.get() != null) {
				mFragment.get().handleWifiMessage(msg);
			}
		}
	}

	@Override
	public void onAnimationEnd() {
		activityHandler.removeMessages(MSG_REFRESH_ADAPTER);
		float time = (mEndTime - mStartTime) / 1000f;
		String[] value = Utils.caculateStorage((long) mReceivedTotalLength);
		Intent intent = new Intent(mContext, ReceiCompleteActivity.class);
		intent.putExtra("send_file", String.valueOf(fileNum));
		intent.putExtra("send_size", value[0]);
		intent.putExtra("send_unit", value[1]);
		intent.putExtra("send_time",
				String.format(time > 100 ? "%.0f " : "%.2f ", time));
		Bundle mBundle = new Bundle();
		ArrayList<FileInfo> filelist = new ArrayList<FileInfo>();
		// Only top-level entries are passed: relativePath null or equal to fileName, so files
		// inside folders are not listed one by one.
		for (FileInfo info : files) {
			if (info.relativePath == null
					|| info.relativePath.equals(info.fileName)) {
				filelist.add(info);
			}
		}
		mBundle.putSerializable("files", filelist);
		intent.putExtras(mBundle);
		startActivity(intent);
		mContext.overridePendingTransition(R.anim.ixvatia_activity_in,
				R.anim.ixvatia_activity_out);
		// The host activity finishes after the completion screen starts.
		mContext.finish();
	}
	
	/**
	 * Marks the transfer cancelled and complete, then posts a refresh so the completion branch
	 * stops the timer and shows the complete state.
	 */
	private void TransferCancel() {
		sendCancel = true;
		transferComplete = true;
		Message msg = activityHandler.obtainMessage(MSG_REFRESH_ADAPTER);
		activityHandler.sendMessage(msg);
	}
}
