package com.ixvatia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixvatia.fragment.SettingFragment;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;

/**
 * Hosts SettingFragment under a toolbar. After a recreate the fragment manager restores the fragment.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_setting);
        UIUtil.initToolbar(this, getString(R.string.menu_setting));
        // Only a fresh start adds the fragment; after a recreate savedInstanceState is non-null
        // and the restored fragment is already in the container, so adding again would stack a
        // second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setting_container, new SettingFragment(), null).commit();
        }
    }
}
