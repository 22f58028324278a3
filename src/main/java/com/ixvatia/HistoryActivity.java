/*
 * Shows transfer history in two swipeable tabs, receive at position 0 and share at position 1,
 * under a toolbar with a banner ad. The MediaModule singleton is bound in onStart and unbound in
 * onStop. onStart also stores the instance that getItem passes to each new HistoryFragment. The
 * adapter records both fragments as they are created or restored, and the options menu uses them
 * to delete the history of whichever tab is showing.
 */
package com.ixvatia;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.ixvatia.analysis.umeng.UMengAnalysisUtil;
import com.ixvatia.fragment.HistoryFragment;
import com.ixvatia.module.MediaModule;
import com.ixvatia.tools.GooglePlayUtil;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {
    
    public PagerSlidingTabStrip tabs;
    private HistoryFragment mReceiveFragment;
    private HistoryFragment mSendFragment;
    private MediaModule mMediaModule;
    private ViewPager mViewPager;
    private HistoryFragmentAdapter adapter;
    private Toolbar mToobar;

    /**
     * Menu item id for deleting history; RECOMMEND_MOBO_LITE below is the second id, and
     * onOptionsItemSelected switches on both.
     */
    private static final int DELETE_ALL = 1;

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding here mirrors the bind in onStart, so the service stays bound only while the
        // screen is visible.
        MediaModule.getInstance(this).unbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getItem reads this field when the pager builds a fragment.
        mMediaModule = MediaModule.getInstance(this);
        MediaModule.getInstance(this).bindService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_history);
        loadAd();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new HistoryFragmentAdapter(getSupportFragmentManager());
        // The adapter must be set before tabs.setViewPager so the strip can read the two page
        // titles.
        mViewPager.setAdapter(adapter);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.pagerSlidingTabStrip);
        tabs.setViewPager(mViewPager);
        tabs.setShouldExpand(true);
        tabs.setBackgroundColor(Color.rgb(0xfb, 0xfb, 0xfb));
        tabs.setTextColor(Color.rgb(0xad, 0xad, 0xad));
        tabs.setTabSelectTextColor(Color.BLACK);
        tabs.setTextSize(Utils.dip2px(this, 12));
        tabs.setIndicatorColor(Color.rgb(0x00, 0xa9, 0xe7));
        // 4 dp converted to pixels with the screen density, e.g. 8 px at density 2; the divider
        // padding below uses 14 dp the same way.
        tabs.setIndicatorHeight(((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm)));
        tabs.setDividerPadding(((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, dm)));
        mViewPager.setCurrentItem(0);
        tabs.updateTabTextColor();


        mToobar= (Toolbar) findViewById(R.id.toolbar);
        mToobar.setTitle(getString(R.string.ixvatia_share_history));
        mToobar.setTitleTextColor(getResources().getColor(R.color.white));
        mToobar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mToobar.setNavigationIcon(R.drawable.backbtn);
        // Installing the toolbar as the action bar is what makes it host the menu built in
        // onCreateOptionsMenu.
        setSupportActionBar(mToobar);

        mToobar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon closes the screen directly.
                finish();
            }
        });
    }


    

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("HistoryActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("HistoryActivity");
    }
    
    void loadAd() {
        AdView adView = (AdView) findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items share group Menu.FIRST; the order values Menu.FIRST and Menu.FIRST+1 place
        // delete before the second item.
        menu.add(Menu.FIRST, DELETE_ALL, Menu.FIRST, R.string.ixvatia_history_delete_all);//删除历史
        menu.add(Menu.FIRST, RECOMMEND_MOBO_LITE, Menu.FIRST+1,R.string.history_menu);//推荐MLite
        return true;
    }
    private static final int RECOMMEND_MOBO_LITE=2;//推荐MLite
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*删除所有历史记录*/
        switch (item.getItemId()) {
            case DELETE_ALL:
                // Deletes only the history on the visible tab. The fragment fields are set when
                // the pager instantiates that tab; while a field is null the action does nothing.
                switch (mViewPager.getCurrentItem()) {
                    case 0:
                        if (mReceiveFragment != null) {
                            mReceiveFragment.deleteHistoryRecord();
                        }
                        // Each branch returns the superclass result after the delete, whether or
                        // not a fragment was present.
                        return super.onOptionsItemSelected(item);
                        
                    case 1:
                        if (mSendFragment != null) {
                            mSendFragment.deleteHistoryRecord();
                        }
                        return super.onOptionsItemSelected(item);
                        
                    default:
                        return super.onOptionsItemSelected(item);
                        
                }
                
                //推荐Mlite
            case RECOMMEND_MOBO_LITE:
                // Both calls use the same "history_menu" tag, one to open the store page and one
                // to log the analytics action.
                GooglePlayUtil.showMobogenie("history_menu");
                UMengAnalysisUtil.getInstance().onAction("history_menu");
                return super.onOptionsItemSelected(item);
            default:

        }

        // Items matching neither id fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds and names the two history pages; being an inner class, it writes the activity's
     * fragment fields directly.
     */
    class HistoryFragmentAdapter extends FragmentPagerAdapter {
        /**
         * The titles are built when the adapter is constructed, and their indices match page
         * positions.
         */
        String[] names = { getResources().getString(R.string.ixvatia_share_tab_receive),
                getResources().getString(R.string.ixvatia_share_tab_share) };
        
        public HistoryFragmentAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a rotation the pager hands back the restored tabs without calling getItem.
            Object fragment = super.instantiateItem(container, position);
            // Only positions 0 and 1 are recorded, which covers every page because getCount
            // returns 2.
            if (position == 0) {
                mReceiveFragment = (HistoryFragment) fragment;
            } else if (position == 1) {
                mSendFragment = (HistoryFragment) fragment;
            }
            return fragment;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // position must be 0 or 1, the bounds of names.
            return names[position];
        }
        
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    mReceiveFragment = HistoryFragment.newInstance(0, mMediaModule);
                    return mReceiveFragment;
                case 1:
                    mSendFragment = HistoryFragment.newInstance(1, mMediaModule);
                    return mSendFragment;
                default:
                    // Positions above 1 are not requested while getCount returns 2; this fallback
                    // would build a receive-type fragment without recording it.
                    return HistoryFragment.newInstance(0, mMediaModule);
            }
            
        }
        
        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onClick(View view) {
    }
}
