/*
 * Builds the about screen once in onCreate: a toolbar title, a version line formatted from two
 * static fields of the application class, and a feedback row that starts another activity.
 */
package com.ixvatia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;

/**
 * Shows the version name and build number; the feedback row opens FeedBackActivity.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_about);
        UIUtil.initToolbar(this, getString(R.string.about_title));
        TextView versionTv = (TextView) findViewById(R.id.about_version);
        // The format string takes the version name first and the build number second, so the
        // argument order must match the resource.
        versionTv.setText(getString(R.string.about_version, IxvaTiaApplication.sVersionName,
                IxvaTiaApplication.sBuildVersion));
        findViewById(R.id.about_feedback_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutUsActivity.this, FeedBackActivity.class));
            }
        });
    }
}
