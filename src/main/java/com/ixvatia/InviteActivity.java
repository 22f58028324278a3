/*
 * Builds the invite screen in onCreate and wires its Bluetooth row to start
 * BluetoothShareActivity.
 */
package com.ixvatia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;

/**
 * The invite screen: its Bluetooth row opens BluetoothShareActivity, which sends the app's APK.
 */
public class InviteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_invite);
        UIUtil.initToolbar(this, getString(R.string.ixvatia_invite_button_text));
        // The row has no state of its own; each tap starts a new BluetoothShareActivity.
        findViewById(R.id.invite_bluetooth_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InviteActivity.this, BluetoothShareActivity.class));
            }
        });
    }
}
