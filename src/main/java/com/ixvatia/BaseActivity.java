package com.ixvatia;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatia.transfer.R;

/**
 * A plain Activity whose subclasses carry a title bar in their own layout (titleBackBtn,
 * titleTextView, titleImageView). Call the helpers after setContentView; a missing view is skipped.
 */
public class BaseActivity extends Activity {

    protected ImageButton leftButton;
    protected ImageView titleImageView;
    protected TextView titleTextView;

    protected void showTitle(String title) {
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleImageView = (ImageView) findViewById(R.id.titleImageView);
        if (titleTextView != null && titleImageView != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleImageView.setVisibility(View.GONE);
            titleTextView.setText(title);
        }
    }

    protected void showBackButton() {
        leftButton = (ImageButton) findViewById(R.id.titleBackBtn);
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
