/*
 * Sends the shared items over a device hotspot: on creation it turns the soft AP on, holds a full
 * wake lock, starts CUserServer on port 12301 and adds WIFISendFragment. The toolbar title acts as
 * view state; the right text button switches the fragment to its "more" view, and Back switches it
 * back or asks whether to stop sharing. Confirming clears ShareList, closes the server and
 * finishes. onDestroy turns the hotspot off, closes the server, releases the wake lock and clears
 * the static instance.
 */
package com.ixvatia;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.ixvatia.core.wifi.IxvaTiaWifiManager;
import com.ixvatia.core.wifi.WifiHotspotManager;
import com.ixvatia.fragment.WIFISendFragment;
import com.ixvatia.netty.CUserServer;
import com.ixvatia.server.ShareList;
import com.ixvatia.transfer.R;
import com.ixvatia.view.CustomDialog;
import com.umeng.analytics.MobclickAgent;

public class WIFISendProgressActivity extends AppCompatActivity implements
		View.OnClickListener, WifiHotspotManager.OnHotspotStateChangedListener {
	/**
	 * Set only when the hotspot reports the enabled state; later states do not clear it.
	 */
	private boolean apSuccess = false;
	private WifiHotspotManager mHotspotManager;
	private WIFISendFragment mSendFragment;
	/**
	 * Points at the live activity from onCreate until onDestroy clears it.
	 */
	public static WIFISendProgressActivity instance = null;

	private CUserServer mServer;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private String mMoreText;
	private String mSendText;
	private Toolbar mToobar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixvatia_activity_sendprogress_layout);
		instance = this;
		mMoreText = getResources().getString(R.string.more_text);
		mSendText = getResources().getString(R.string.ixvatia_Send);
		mHotspotManager = WifiHotspotManager.getInstance(getApplicationContext());
		mHotspotManager.setHotspotStateChangedListener(this);
		// Created before initHospot runs, because processShare does nothing while mServer is null.
		mServer = new CUserServer(12301);

		final FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		mSendFragment = WIFISendFragment.newInstance();
		transaction.add(R.id.sendprogress_layout, mSendFragment, null);
		transaction.commit();
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "IxvatiaLock");
		
		// Must come after mServer and wakeLock are created, since it uses both.
		initHospot();
		
		mToobar = (Toolbar) findViewById(R.id.toolbar);
		mToobar.setTitle(getString(R.string.ixvatia_Send));
		mToobar.setTitleTextColor(getResources().getColor(R.color.white));
		mToobar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		mToobar.setNavigationIcon(R.drawable.backbtn);
		mToobar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The title starts as the send text, which puts onBackPressed on its exit path at first.
		findViewById(R.id.rightTextView).setOnClickListener(this);
	}

	private void initHospot() {
		mHotspotManager.setSoftapEnabled(true, null);
		wakeLock.acquire();
		processShare();
	}


	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public void onBackPressed() {
		// Back is routed by the current title: the send view asks to exit, the more view returns
		// to the send view, and any other title does nothing.
		String titleString = mToobar.getTitle().toString();
		if (TextUtils.equals(titleString, mSendText)) {
			exit();
		} else if(TextUtils.equals(titleString, mMoreText)) {
			mSendFragment.updateSendView(0);
			mToobar.setTitle(mSendText);
		}
	}

	/**
	 * Confirming empties ShareList, closes the server and finishes; cancelling only dismisses the
	 * dialog.
	 */
	private void exit() {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getResources().getString(com.zaltevio.R.string.app_name));
		builder.setMessage(R.string.ixvatia_share_exit_share_data);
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
						ShareList.clearFiles();
						if (WIFISendProgressActivity.this != null) {
							processClose();
							WIFISendProgressActivity.this.finish();
						}
						finish();
					}
				});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightTextView:

			// View 1 is the "more" page; onBackPressed undoes it with view 0 and the send title.
			mSendFragment.updateSendView(1);
			mToobar.setTitle(mMoreText);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed first so that turning the hotspot off sends no callback to this
		// activity.
		mHotspotManager.setHotspotStateChangedListener(null);
		mHotspotManager.setSoftapEnabled(false, null);
		apSuccess = false;
		processClose();
		// WakeLock.release throws when the lock is not held, so the failure is caught.
		try{
			wakeLock.release();
		}catch(Exception e){
		}
		instance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The receiver is registered only while the activity is resumed, matching the unregister
		// in onPause.
		mHotspotManager.registerReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mHotspotManager.unregisterReceiver();
	}
	
	
    /**
     * Closes any running server and starts a new one on the same port, so repeated calls leave a
     * single fresh server.
     */
    protected void processShare(){
		if (mServer != null) {
			mServer.close();
			mServer = null;
			mServer = new CUserServer(12301);
			mServer.run();
		}
	}
	public void processClose(){
		mServer.close();
	}

	@Override
	public void onWifiApStateChanged(int state) {
		if (state == IxvaTiaWifiManager.WIFI_AP_STATE_ENABLED) {
			apSuccess = true;
		}
	}
}
