/*
 * Hosts the receive screen. onCreate places a WIFIReceiveFragment in the simple_fragment container
 * and sets up a toolbar whose navigation icon finishes the activity. A WifiScanner is handed out
 * through getWifiScanner, with its receiver registered in onStart and unregistered in onDestroy. A
 * full wake lock is held between onResume and onPause. On destroy, Wi-Fi is switched on, and a
 * background thread closes the fragment's transfer and re-enables the saved networks.
 */
package com.ixvatia;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvatia.core.wifi.WifiScanner;
import com.ixvatia.fragment.WIFIReceiveFragment;
import com.ixvatia.transfer.R;
import com.ixvatia.view.CustomDialog;
import com.ixvatia.wifiadmin.WifiAdmin;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class WIFIReceiveActivity extends AppCompatActivity{


    private WifiScanner mWifiScanner;
    private static final String TAG = "WIFIReceiveActivity";

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private Toolbar mToobar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_fragment_stack);

        mWifiScanner = new WifiScanner(getApplicationContext());

        wifiScanFragment = WIFIReceiveFragment.newInstance();
        addFragmentToStack(wifiScanFragment);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on; it is acquired in onResume.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "IxvatiaLock");


        mToobar= (Toolbar) findViewById(R.id.toolbar);
        mToobar.setTitle(getString(R.string.ixvatia_zero_date_receive));
        mToobar.setTitleTextColor(getResources().getColor(R.color.white));
        mToobar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mToobar.setNavigationIcon(R.drawable.backbtn);

        mToobar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    public WifiScanner getWifiScanner() {
        return mWifiScanner;
    }



    /**
     * Assigned in onCreate and later read by onBackPressed, exit and the onDestroy thread.
     */
    public WIFIReceiveFragment wifiScanFragment;

    void addFragmentToStack(Fragment addFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever the container holds, and no back stack entry is added, so
        // back goes to onBackPressed rather than popping a fragment.
        ft.replace(R.id.simple_fragment, addFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWifiScanner.registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWifiScanner.unregisterReceiver();
        WifiAdmin wifiAdmin = WifiAdmin.getInstance(getApplicationContext());
        wifiAdmin.OpenWifi();
        // closeTransfer and network re-enabling run off the main thread after the activity is
        // destroyed, using the application instance as context instead of this activity.
        new Thread(){
            @Override
            public void run() {
                wifiScanFragment.closeTransfer();
                reEnableNework(IxvaTiaApplication.getInstance());
            }
        }.start();
    }

    /**
     * Asks for Wi-Fi to be enabled, and only if that request is accepted, calls enableNetwork on
     * each saved configuration and then reconnect.
     */
    boolean reEnableNework(Context cxt) {
        boolean state = false;
        WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        if (wm.setWifiEnabled(true)) {
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
            // getConfiguredNetworks can return null, for example when Wi-Fi is not yet up, so the
            // loop is skipped in that case.
            if (networks != null) {
                for (WifiConfiguration wifiConfig : networks) {
                    wm.enableNetwork(wifiConfig.networkId, true);
                }
            }
            wm.reconnect();
        }
        return state;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // A reference-counted wake lock throws if it is released while not held; the exception
            // is swallowed.
            wakeLock.release();
        }catch (Exception e){}
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Confirmation is asked only while the transfer is not complete, progress is not 100 and
        // Wi-Fi is connected. For example, at 60 percent on a connected network back opens the
        // dialog, while at 100 percent it leaves at once.
        if (!wifiScanFragment.transferComplete && wifiScanFragment.totalProgress != 100 && wifiScanFragment.isWifiConnected()) {
            exit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire(); // released again in onPause
        MobclickAgent.onResume(this);
    }

    private void exit() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getResources().getString(com.zaltevio.R.string.app_name));
        builder.setMessage(R.string.ixvatia_receive_exit_receive_data);
        builder.setNegativeButton(R.string.ixvatia_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OK closes the fragment's transfer before finishing; onDestroy then calls closeTransfer
        // again on its background thread.
        builder.setPositiveButton(R.string.ixvatia_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wifiScanFragment.closeTransfer();
                finish();
            }
        });

        builder.create().show();
    }
}
