/*
 * Hosts NewPhoneFragment for the receiving side of a clone and owns the WifiScanner the fragment
 * reaches through getWifiScanner. The scanner's receiver is registered in onStart and unregistered
 * in onDestroy. On destroy, Wi-Fi is opened again, and a background thread closes the fragment's
 * transfer and re-enables every saved network before reconnecting. Back asks for confirmation only
 * while a transfer is still running.
 */
package com.ixvatia.clone;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.core.wifi.WifiScanner;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;
import com.ixvatia.view.CustomDialog;
import com.ixvatia.wifiadmin.WifiAdmin;

import java.util.List;

/**
 * The new phone of a clone: hosts NewPhoneFragment, which receives contact.txt and sms.txt and
 * imports them. Like WIFIReceiveActivity, it closes the transfer and turns Wi-Fi back on when it goes.
 */
public class NewPhoneActivity extends FragmentActivity {

    private WifiScanner mWifiScanner;

    /**
     * Public, and read by onBackPressed and the destroy thread for its transfer state and
     * closeTransfer.
     */
    public NewPhoneFragment newPhoneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_fragment_stack);

        // The application context lets the scanner outlive this activity.
        mWifiScanner = new WifiScanner(getApplicationContext());

        newPhoneFragment = NewPhoneFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.simple_fragment, newPhoneFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

        UIUtil.initToolbar(this, getString(R.string.clone_new_phone));
    }

    public WifiScanner getWifiScanner() {
        return mWifiScanner;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens on each start and is undone only in onDestroy.
        mWifiScanner.registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWifiScanner.unregisterReceiver();
        WifiAdmin.getInstance(getApplicationContext()).OpenWifi();
        // The closing work runs on a new thread after the activity is gone, using the fragment
        // reference and the application context.
        new Thread() {
            @Override
            public void run() {
                newPhoneFragment.closeTransfer();
                reEnableNetworks(IxvaTiaApplication.getInstance());
            }
        }.start();
    }

    /** Re-enables the saved networks that NewPhoneFragment.enableNework disabled. */
    private void reEnableNetworks(Context cxt) {
        WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        // Saved networks are re-enabled and reconnect is called only when the request to enable
        // Wi-Fi is accepted; a null list skips the loop but still reconnects.
        if (wm.setWifiEnabled(true)) {
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
            if (networks != null) {
                for (WifiConfiguration wifiConfig : networks) {
                    wm.enableNetwork(wifiConfig.networkId, true);
                }
            }
            wm.reconnect();
        }
    }

    @Override
    public void onBackPressed() {
        // asks first only during a live transfer
        if (!newPhoneFragment.transferComplete && newPhoneFragment.totalProgress != 100 && newPhoneFragment.isWifiConnected()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(getResources().getString(com.zaltevio.R.string.app_name));
            builder.setMessage(R.string.ixvatia_receive_exit_receive_data);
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
                    // finish leads to onDestroy, which closes the transfer and restores Wi-Fi.
                    finish();
                }
            });
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }
}
