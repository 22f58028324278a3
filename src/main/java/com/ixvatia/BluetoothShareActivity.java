/*
 * Lets the user send the app's own installed package file to another device over Bluetooth. A
 * button click first asks the system to make the device discoverable. Only when onActivityResult
 * receives that request's answer does it copy the package into the app folder and hand it to the
 * platform Bluetooth sender. If that sender activity is missing, it falls back to a plain
 * ACTION_SEND intent. Analytics page tracking is paired across onResume and onPause.
 */
package com.ixvatia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvatia.tools.Constant;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class BluetoothShareActivity extends BaseActivity {
	
	private Button mSendButton;
	
	/**
	 * Request code that onActivityResult matches to recognise the answer to the discoverable
	 * request.
	 */
	private static final int REQUEST_DISCOVERABLE = 0x01;
	/**
	 * Discoverable time in seconds, 0x12c = 300; the result code is compared against this same
	 * value, so any other granted duration skips the send.
	 */
	private static final int DURATION = 0x12c;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixvatia_activity_bluetooth_share);
		
		mSendButton = (Button) findViewById(R.id.bluetoothSend);
		
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFile();
			}
		});
		
		showBackButton();
		
		showTitle(getResources().getString(R.string.ixvatia_bluetooth_invitation));
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("BluetoothShareActivity");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("BluetoothShareActivity");
	}
	
	private void sendFile() {		
		// The system shows its own confirmation for this action; the user's answer arrives in
		// onActivityResult, not here.
		Intent discoverIntent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
		discoverIntent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", DURATION);
		startActivityForResult(discoverIntent, REQUEST_DISCOVERABLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_DISCOVERABLE:
			// The discoverable request reports the granted duration as its result code
			if (resultCode == DURATION) {
				
				String destPath = Constant.APPFOLDER + "IxvaTia.apk";
				File apkFile = new File(destPath);
				// Removing an earlier copy first means the exists check after copyFile reflects
				// this copy and not a stale file.
				if (apkFile.exists())
					apkFile.delete();
				// getPackageCodePath is the path of this app's installed package file, which is
				// what gets shared.
				Utils.copyFile(getPackageCodePath(), Constant.APPFOLDER, "IxvaTia.apk");
				if (apkFile.exists()) {
					Uri apkUri = Uri.fromFile(apkFile);
					try {
						Intent bluetoothIntent = new Intent(Intent.ACTION_SEND);
						bluetoothIntent.setType("application/*");
						// Targeting the platform Bluetooth share activity by class name skips any
						// chooser; where that class is absent startActivity throws
						// ActivityNotFoundException, which selects the fallback below.
						bluetoothIntent.setClassName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
						bluetoothIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
						startActivity(bluetoothIntent);
					} catch (ActivityNotFoundException e) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("application/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
						startActivity(shareIntent);
					} catch (Exception e) {
					}
				}	
			}
			break;
		default:
			break;
		}
	}

}
