/*
 * A LinearLayout from a layout file whose child views are found once in onFinishInflate, so every
 * setter needs inflation to have finished first. setStatus switches between the search text and
 * the progress views, and status 3 schedules a delayed call to the listeners on the main looper.
 * Callers drive the screen through setStatus, updateProgress and the sender methods, and write the
 * status and total text through the two getters.
 */
package com.ixvatia.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatia.transfer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receive screen: this user's logo and name, the sender joined, a status line, the progress and
 * the total line. Its children come from the layout (ixvatia_fragment_scan).
 * Status 1 searches, 2 receives, 3 is done: shortly after it the listeners' onAnimationEnd runs.
 */
public class ReceiveScanView extends LinearLayout {
    /** How long the done state shows before the listeners are told. */
    private static final long END_DELAY = 800;

    /**
     * Registering one listener twice makes it run twice; unregister removes one entry.
     */
    private final List<onReceiveListener> mListeners = new ArrayList<onReceiveListener>();
    private ImageView mServerLogo;
    private TextView mServerName;
    private TextView mStatusTv;
    private View mClientLayout;
    private ImageView mClientLogo;
    private TextView mClientName;
    private ProgressBar mProgressBar;
    private TextView mProgressTv;
    private TextView mTotalTv;

    public interface onReceiveListener {
        void onAnimationEnd();
    }

    public ReceiveScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mServerLogo = (ImageView) findViewById(R.id.scan_server_logo_iv);
        mServerName = (TextView) findViewById(R.id.scan_server_name_tv);
        mStatusTv = (TextView) findViewById(R.id.scan_status_tv);
        mClientLayout = findViewById(R.id.scan_client_ll);
        mClientLogo = (ImageView) findViewById(R.id.scan_client_logo_iv);
        mClientName = (TextView) findViewById(R.id.scan_client_name_tv);
        mProgressBar = (ProgressBar) findViewById(R.id.scan_progress_pb);
        mProgressTv = (TextView) findViewById(R.id.scan_progress_tv);
        mTotalTv = (TextView) findViewById(R.id.scan_total_tv);
    }

    public void setServerLogo(int drawable) {
        mServerLogo.setImageResource(drawable);
    }

    public void setServerName(String name) {
        mServerName.setText(name);
    }

    public void register(onReceiveListener listener) {
        mListeners.add(listener);
    }

    public void unregister(onReceiveListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 1 shows the search text, 2 the progress; 3 tells the listeners after END_DELAY. The status
     * text of 2 and 3 is the caller's.
     */
    public void setStatus(int status) {
        // Only status 1 sets the text; for the others the previous text stays until the caller
        // changes it.
        if (status == 1) {
            mStatusTv.setText(R.string.transfer_searching_sender);
        }
        // Any status but 1, including values outside 1 to 3, shows both progress views.
        mProgressBar.setVisibility(status == 1 ? GONE : VISIBLE);
        mProgressTv.setVisibility(status == 1 ? GONE : VISIBLE);
        if (status == 3) {
            // Posting to the main looper runs the listeners on the UI thread whichever thread
            // calls this; the post is never cancelled, so calling status 3 twice notifies twice.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The list is copied when the runnable fires, so a listener may unregister
                    // itself during the loop, and one removed within the 800 ms delay is skipped.
                    for (onReceiveListener listener : new ArrayList<onReceiveListener>(mListeners)) {
                        listener.onAnimationEnd();
                    }
                }
            }, END_DELAY);
        }
    }

    public void updateProgress(int pct) {
        mProgressBar.setProgress(pct);
        // The value is shown as given, e.g. 42 becomes "42%"; the bar's maximum comes from the
        // layout.
        mProgressTv.setText(pct + "%");
    }

    public void showClient(String name, int headRes) {
        mClientName.setText(name);
        mClientLogo.setImageResource(headRes);
        mClientLayout.setVisibility(VISIBLE);
    }

    /**
     * The last name and logo stay set, hidden, until the next showClient replaces them.
     */
    public void removeClient() {
        mClientLayout.setVisibility(GONE);
    }

    /**
     * Statuses 2 and 3 set no text, so the caller writes it through this view.
     */
    public TextView getStatusTv() {
        return mStatusTv;
    }

    public TextView getTotalTv() {
        return mTotalTv;
    }
}
