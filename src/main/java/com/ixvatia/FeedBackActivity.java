/*
 * Collects a feedback message, a contact email and an optional category, and posts them to a
 * feedback server. Two text watchers update a character counter and the email label colour as the
 * user types. A dialog picks the category and stores its index in feedbackPosition. The title's
 * right button validates content and email, then starts an AsyncTask that fills in the parameters,
 * posts them off the main thread and reports the server's code through UIUtil.showMessage. The
 * activity finishes right after starting that task.
 */
package com.ixvatia;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvatia.analysis.umeng.UMengAnalysisUtil;
import com.ixvatia.tools.MoboHttpClient;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.ixvatia.view.FeedBackDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener {
    private EditText contentText;
    private EditText emailText;
    private EditText typeText;
    private TextView sendText;
    private ImageButton leftButton;
    /**
     * Index of the category last confirmed in the dialog, starting at 0; 0 means no Feedback_type
     * parameter is sent.
     */
    private int feedbackPosition;
    private TextView mEmailStartTv;
    private TextView mCountTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_feedback);

        String feedback_required = this.getString(R.string.ixvatia_feedback_required);
        SpannableStringBuilder style = new SpannableStringBuilder(feedback_required);
        // The red span runs from the character after the first "[" up to, but not including, the
        // last character. For "Feedback [required]" that is indices 10 to 18, so "required" is red
        // and "]" is not. With no "[" the index is -1 and the span starts at 0.
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), feedback_required.indexOf("[") + 1,
                feedback_required.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        contentText = (EditText) findViewById(R.id.suggest_content);
        emailText = (EditText) findViewById(R.id.email);
        typeText = (EditText) findViewById(R.id.feed_back_type_text);
        sendText = (TextView) findViewById(R.id.titleRightBtn);
        leftButton = (ImageButton) findViewById(R.id.titleBackBtn);
        mEmailStartTv = (TextView) findViewById(R.id.feedback_email_start);
        mCountTv = (TextView) findViewById(R.id.feedback_content_count);

        contentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter uses the raw length including spaces, so 12 typed characters show
                // "12/500". The 500 check in initSendState uses the trimmed length instead.
                String str = s.toString();
                if (str.length() > 0) {
                    mCountTv.setText(str.length() + "/500");
                    mCountTv.setTextColor(getResources().getColor(R.color.title_color));
                    initSendState();
                } else {
                    // Clearing the text restores the styled "0/500" counter instead of showing a
                    // plain "0/500".
                    initCountStyle();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        emailText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The email label turns black once anything is typed and returns to its feedback
                // colour when the field is emptied.
                if (s.length() > 0) {
                    mEmailStartTv.setTextColor(getResources().getColor(R.color.black));
                    initSendState();
                } else {
                    mEmailStartTv.setTextColor(getResources().getColor(R.color.feedback_email_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        typeText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        // Sets the starting counter, since the watcher above only runs on edits.
        initCountStyle();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("FeedBackActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        UMengAnalysisUtil.getInstance().onResume();
        // Warns on each resume when there is no network, but the form stays usable.
        if (!Utils.isNetworkConnected(this))
            UIUtil.showMessage(this, R.string.ixvatia_feedback_error, null);

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("FeedBackActivity");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titleBackBtn:
            onBackPressed();
            break;
        case R.id.titleRightBtn:
            sendContent();
            break;
        case R.id.feed_back_type_text:
            // The current index is handed to the dialog builder, and the positive listener stores
            // whatever position the dialog returns.
            FeedBackDialog.Builder builder = new FeedBackDialog.Builder(this, feedbackPosition);
            builder.setNegativeButton(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(new FeedBackDialog.OnFeedBackListener() {
                public void onPositiveClick(DialogInterface dialog, String content, int position) {
                    dialog.cancel();
                    // The position is kept even when the dialog returns empty text; only non-empty
                    // text replaces the label and turns it black.
                    feedbackPosition = position;
                    if (!TextUtils.isEmpty(content)) {
                        typeText.setText(content);
                        typeText.setTextColor(getResources().getColor(R.color.black));
                    }

                }
            });
            builder.create().show();
            break;
        default:
            break;
        }
    }

    /**
     * Checks run in order: empty content shows one message and stops. Otherwise the email must be
     * non-empty and pass Utils.checkEmail. Only then is the request started, so an invalid form
     * never leaves the screen.
     */
    private void sendContent() {
        final HashMap<String, String> params = new HashMap<String, String>();
        String content = null;

        if (contentText.getText() != null)
            content = contentText.getText().toString();

        if (TextUtils.isEmpty(content)) {
            UIUtil.showMessage(this, R.string.ixvatia_content_not_null, null);
        } else {
            String email = null;

            if (emailText.getText() != null)
                email = emailText.getText().toString();

            if (TextUtils.isEmpty(email) || !Utils.checkEmail(email)) {
                UIUtil.showMessage(this, R.string.ixvatia_email_format_is_incorrect);
            } else {
                params.put("mail", email);

                new AsyncTask<HashMap<String, String>, Void, Integer>() {
                    @Override
                    protected void onPreExecute() {
                        // Views are read here because onPreExecute runs on the main thread before
                        // doInBackground, so the map is complete when it is posted.
                        params.put("Feedback_content", contentText.getText().toString());
                        // Non-zero indices are sent one-based, e.g. position 2 sends "3".
                        if (feedbackPosition != 0) {
                            params.put("Feedback_type", String.valueOf(feedbackPosition + 1));
                        }
                    }

                    @Override
                    protected Integer doInBackground(HashMap<String, String>... params) {
                        // code stays 0 on an empty reply or on any exception, and onPostExecute
                        // treats 0 as the error case.
                        int code = 0;
                        JSONObject jsonObject = null;
                        try {
                            String result = MoboHttpClient.getInstance().executePostHttp(
                                    "http://server.feedback.example/android/userFeedback.htm", params[0]);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    jsonObject = new JSONObject(result);
                                } catch (Exception e) {
                                }
                                // The reply is read as {"data":{"code":n}}; optInt yields 0 when
                                // code is absent.
                                code = jsonObject.optJSONObject("data").optInt("code");
                            }
                        } catch (Exception e) {
                        }
                        return code;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // 0 shows the error message, 100 shows thanks, and any other code shows
                        // nothing.
                        switch (result) {
                        case 0:
                            UIUtil.showMessage(FeedBackActivity.this, R.string.ixvatia_feedback_error, null);
                            break;
                        case 100:
                            UIUtil.showMessage(FeedBackActivity.this, R.string.ixvatia_thanks_for_feedback, null);
                            break;

                        default:
                            break;
                        }
                    }
                }.execute(params);

                // finish runs immediately after execute, so the screen closes without waiting; the
                // result message is shown later using FeedBackActivity.this as its context.
                finish();

            }
        }

    }

    /**
     * The red span covers index 0 to 1, so only the leading "0" of "0/500" is red.
     */
    private void initCountStyle() {
        String countStr = "0/500";
        SpannableStringBuilder style = new SpannableStringBuilder(countStr);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mCountTv.setText(style);
    }

    private void initSendState() {
        String content = contentText.getText().toString();
        String email = emailText.getText().toString();
        if (!TextUtils.isEmpty(content) && content.trim().length() <= 500) {
            if (!TextUtils.isEmpty(email) && !Utils.checkEmail(email)) {
            }
        }
    }

}
