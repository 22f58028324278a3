/*
 * Serves as the home screen for transfers. Taps on the send, receive, browser and clone entries
 * open the matching activities, and the options menu opens history, invite, settings or a store
 * page. Send and receive appear twice, in the expanded header and in a button bar, and
 * onOffsetChanged shows that bar only while the app bar is fully collapsed. The last seen bar
 * state is kept so visibility changes once per transition. Back must be pressed twice in a row to
 * finish, and the flag for that is reset on each pause and resume; analytics events and two native
 * ads run alongside.
 */
package com.ixvatia;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ButtonBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatia.clone.CloneActivity;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.GooglePlayUtil;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.umeng.analytics.MobclickAgent;

public class WIFIMainActivity extends AppCompatActivity implements View.OnClickListener, AppBarLayout.OnOffsetChangedListener {

    private Button mReceiveBtn;
    private Button mReceiveBtnBBL;
    private Button mSendBtn;
    private Button mSendBtnBBL;
    private Toolbar mToobar;
    private AppBarLayout mBarLayout;
    private ButtonBarLayout mActionsBBL;
    private CollapsingToolbarLayout mCollapsingTbl;
    private LinearLayout mBrowser2PhoneLl;
    private LinearLayout mCloneLl;
    private LinearLayout mPhone2BrowserLl;
    /**
     * True after a first back press has shown the exit tip; a second press while it is still true
     * finishes the activity.
     */
    private boolean mPressBack = false;
    private enum ECollapsingToolbarLayoutState {
        EXPANDED,
        COLLAPSED,
        INTERNEDIATE
    }
    /**
     * Last app bar state handled by onOffsetChanged; it is null until the first callback, so the
     * first offset always records a state.
     */
    private ECollapsingToolbarLayoutState state;
    private NativeExpressAdView mBigAd;
    private NativeExpressAdView mBigAd1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_wifimain);


        mReceiveBtn = (Button) findViewById(R.id.btnReceive);
        mSendBtn = (Button) findViewById(R.id.btnSend);
        mToobar = (Toolbar) findViewById(R.id.toolbar);
        mSendBtnBBL = (Button) findViewById(R.id.btnSend_bbl);
        mReceiveBtnBBL = (Button) findViewById(R.id.btnReceive_bbl);

        mBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        mActionsBBL = (ButtonBarLayout) findViewById(R.id.action_bbl);
        mCollapsingTbl = (CollapsingToolbarLayout) findViewById(R.id.collapsing_tbl);
        mBrowser2PhoneLl = (LinearLayout) findViewById(R.id.browser2phone_ll);
        mCloneLl = (LinearLayout) findViewById(R.id.clone_ll);
        mPhone2BrowserLl = (LinearLayout) findViewById(R.id.phone2browser_ll);
        // The toolbar has to be the support action bar before onCreateOptionsMenu runs, so the
        // inflated menu items appear in it.
        setSupportActionBar(mToobar);

        initView();
        // With the title disabled, the collapsing layout draws no text over the header.
        mCollapsingTbl.setTitleEnabled(false);
        mCollapsingTbl.setTitle("");
        // Offset callbacks from here drive the visibility of the collapsed button bar.
        mBarLayout.addOnOffsetChangedListener(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Clearing the state list animator on API 21 and above removes the elevation animation
            // the app bar would otherwise run while it scrolls.
            mBarLayout.setStateListAnimator(null);
        }
        showNativeAd();
    }

    /**
     * The header buttons and their button bar copies share this activity as listener, so onClick
     * maps each pair of ids to a single action.
     */
    private void initView(){
        mReceiveBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mCloneLl.setOnClickListener(this);
        mPhone2BrowserLl.setOnClickListener(this);
        /*BBL*/
        mReceiveBtnBBL.setOnClickListener(this);
        mSendBtnBBL.setOnClickListener(this);
        mBrowser2PhoneLl.setOnClickListener(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*MenuBar*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The rateus item opens the store app when GooglePlayUtil finds it installed, and
        // otherwise falls back to startMarkets; every item is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == R.id.history) {
            Intent intent = new Intent(this,HistoryActivity.class);
            startActivity(intent);
        }else if (item.getItemId() == R.id.invite) {
            Intent intent = new Intent(this,InviteActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.setting) {
            Intent intent = new Intent(this,SettingActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.rateus) {
            if (GooglePlayUtil.googlePlayIsInstalled(this)) {
                GooglePlayUtil.startGooglePlay(this, getPackageName());
            } else {
                GooglePlayUtil.startMarkets(this, getPackageName());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the total shared amount and the file count and formats them into the transferred tip
     * string; it runs on every resume.
     */
    private void changeSaveDateString(){
        long shareSum = Utils.getAllTotalNumber(this);
        int files = Utils.getFilesNumber(this);
        String stringtip = getResources().getString(R.string.ixvatia_home_screen_transferred_tips);
        String tipInfo = String.format(stringtip,Utils.convertStorage(shareSum),files);
    }

    /**
     * Each ad view gets its own freshly built request.
     */
    private void showNativeAd() {
        mBigAd = (NativeExpressAdView) findViewById(R.id.adView_big);
        AdRequest request = new AdRequest.Builder().build();
        mBigAd.loadAd(request);
        mBigAd1 = (NativeExpressAdView) findViewById(R.id.adView_big1);
        AdRequest request1 = new AdRequest.Builder().build();
        mBigAd1.loadAd(request1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting here means a back press made before leaving the screen does not count toward
        // exiting later.
        mPressBack = false;
        MobclickAgent.onPause(this);
        // Ends the analytics page that onResume started with the same name.
        MobclickAgent.onPageEnd("WIFIMainActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeSaveDateString();
        mPressBack = false;
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("WIFIMainActivity");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
            case R.id.btnSend_bbl:
                // The shared file list is cleared before the send screen opens; the
                // phone-to-browser entry opens the same activity, but with isWeb true.
                ShareList.clearFiles();
                Intent sendIntent = new Intent(this, WIFISendActivity.class);
                sendIntent.putExtra("isWeb", false);
                startActivity(sendIntent);
                MobclickAgent.onEvent(this, "ClickSend");
                break;
            case R.id.btnReceive:
            case R.id.btnReceive_bbl:
                Intent receiveIntent = new Intent(this, WIFIReceiveActivity.class);
                startActivity(receiveIntent);
                MobclickAgent.onEvent(this, "ClickRecive");
                break;
            case R.id.browser2phone_ll:
                Intent browserToPhoneIntent = new Intent(this, ReciveFromBrowserActivity.class);
                startActivity(browserToPhoneIntent);
                MobclickAgent.onEvent(this, "ClickBrowser2Phone");
                break;
            case R.id.phone2browser_ll:
                ShareList.clearFiles();
                Intent phoneToBrowserIntent = new Intent(this, WIFISendActivity.class);
                phoneToBrowserIntent.putExtra("isWeb", true);
                startActivity(phoneToBrowserIntent);
                MobclickAgent.onEvent(this, "ClickPhone2Browser");
                break;
            case R.id.clone_ll:
                MobclickAgent.onEvent(this, "ClickClone");
                // Clone navigation goes through the helper on CloneActivity rather than an intent
                // built here.
                CloneActivity.intentTo(WIFIMainActivity.this);
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // The first press only shows the tip; only a second press with no pause or resume in
        // between finishes.
        if (!mPressBack) {
            showExitTip();
            mPressBack = true;
        }else {
            finish();
        }
    }

    private void showExitTip() {
        UIUtil.showMessage(this,R.string.ixvatia_press_back_exit_tip);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when fully expanded and grows more negative as the bar scrolls up,
        // down to minus the total scroll range. For example, with a range of 300, offsets 0, -150
        // and -300 give EXPANDED, INTERNEDIATE and COLLAPSED.
        if (verticalOffset == 0) {
            if (state != ECollapsingToolbarLayoutState.EXPANDED) {
                Log.d("gggl","EXPANDED");
                mActionsBBL.setVisibility(View.GONE);
                state = ECollapsingToolbarLayoutState.EXPANDED;
            }
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != ECollapsingToolbarLayoutState.COLLAPSED) {
                mActionsBBL.setVisibility(View.VISIBLE);
                Log.d("gggl","COLLAPSED");
                state = ECollapsingToolbarLayoutState.COLLAPSED;
            }
        } else {
            if (state != ECollapsingToolbarLayoutState.INTERNEDIATE) {
                // Leaving the collapsed state hides the bar as soon as the header starts to
                // expand; coming from expanded, the bar is already hidden.
                if(state == ECollapsingToolbarLayoutState.COLLAPSED) {
                    mActionsBBL.setVisibility(View.GONE);
                }
                Log.d("gggl","INTERNEDIATE");
                state = ECollapsingToolbarLayoutState.INTERNEDIATE;
            }
        }
    }
}
