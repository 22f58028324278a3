/*
 * Splash screen that starts UploadIntentService, begins loading an interstitial ad and, after 6
 * seconds, counts the launch and either shows the ad or opens WIFIMainActivity. If the ad is
 * shown, the main screen opens from onAdClosed instead. mDestoryed and the removal of the pending
 * runnable in onDestroy keep a closed splash from starting the main screen.
 */
package com.ixvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ixvatia.service.UploadIntentService;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zaltevio.RecommendSDK;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class StartActivity extends Activity {
	private Handler mHandler;
	private Runnable mAdRunnable;
	/**
	 * Set in onDestroy and checked by startMainActivity, whose calls can come from the delayed
	 * runnable or from the ad listener.
	 */
	private boolean mDestoryed = false;
	private SharedPreferences sharedPreferences;
	private InterstitialAd mInterstitialAd;

	public StartActivity() {
		mHandler = new Handler();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixvatia_activity_start);
 		sharedPreferences = getSharedPreferences("ixvatia_prefs", Context.MODE_PRIVATE);
 		// Defaults to 1, so the first launch stores 2; the value read here is the one incremented
 		// when the runnable runs.
 		final int enterCount = sharedPreferences.getInt("ENTER_COUNT",1);
		loadInterstitialAd();
		RecommendSDK.loadAd(this, null);

		Intent intent = new Intent();
		intent.setClass(this, UploadIntentService.class);
		startService(intent);
		mAdRunnable = new Runnable() {
			public void run() {
				sharedPreferences.edit().putInt("ENTER_COUNT", enterCount+1).apply();
				boolean shouldStartWIFIMainActivity = true;
				// Only an ad already loaded at the 6 second mark is shown; if it loads later or
				// fails, the main screen opens directly.
				if(mInterstitialAd.isLoaded()){
					shouldStartWIFIMainActivity = false;
					mInterstitialAd.show();
				}
				if(shouldStartWIFIMainActivity){
					startMainActivity();
				}
			}
		};
		mHandler.postDelayed(mAdRunnable, 6000L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestoryed = true;
		// Removes the pending 6 second runnable, so leaving the splash early neither counts the
		// launch nor opens anything.
		mHandler.removeCallbacks(mAdRunnable);
	}
 
	private void startMainActivity() {
		if (mDestoryed) { // onAdClosed may come after the splash screen was closed
			return;
		}
		Intent mainIntent;
		// On first launch the first-start flag is cleared; both branches open WIFIMainActivity,
		// and the splash then finishes itself.
		if(Utils.isFirstStart(this)){
			Utils.setFirstStart(this, false);
			mainIntent = new Intent(StartActivity.this, WIFIMainActivity.class);
		}else {
			mainIntent = new Intent(StartActivity.this, WIFIMainActivity.class);
		}
		startActivity(mainIntent);
		StartActivity.this.finish();
	}

	private void loadInterstitialAd(){
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.splash_cp));
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				startMainActivity();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// Reports the failure with its error code as an analytics event; opening the main
				// screen is left to the delayed runnable.
				HashMap<String,String> map = new HashMap<>();
				map.put("error_code",String.valueOf(errorCode));
				MobclickAgent.onEvent(IxvaTiaApplication.getInstance(),"SPLASHAD_FAILD",map);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		AdRequest interstitialAdRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(interstitialAdRequest);
	}
}
