/*
 * Shows a tabbed picker of apps, music, pictures, videos and files to share, and lets the user
 * move on to sending them. ShareFragmentAdapter builds the five tab fragments and keeps a
 * reference to each, and the page listener tracks which one is current. EventBus messages and an
 * initial refreshShareCount call re-read ShareList, refresh every fragment and show or hide the
 * share button with its count. The share button opens WebTransferActivity or
 * WIFISendProgressActivity, depending on the "isWeb" extra, and then closes this screen.
 */
package com.ixvatia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.ixvatia.fragment.AppFragment;
import com.ixvatia.fragment.BaseFragment;
import com.ixvatia.fragment.FileFragment;
import com.ixvatia.fragment.MusicFragment;
import com.ixvatia.fragment.PictureFragment;
import com.ixvatia.fragment.VideoFragment;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.zaltevio.RecommendAD;
import com.zaltevio.RecommendSDK;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class WIFISendActivity extends AppCompatActivity implements View.OnClickListener {

	private EventBus eventBus;
	private LinearLayout mAdll;
	private ImageView mAdIcIv;
	private TextView mAdTitleTv;
	private TextView mAdDescTv;
	private Button mAdInstallBtn;
	private AppFragment appFragment;
	private MusicFragment musicFragment;
	private PictureFragment picFragment;
	private FileFragment fileFragment;
	private VideoFragment videoFragment;

	private ViewPager mViewPager;
	private Toolbar mToobar;
	private PagerSlidingTabStrip tabs;
	private TextView shareNumTv;
	private View shareBtnLayout;
	private ShareFragmentAdapter adapter;
	private boolean isWeb;
	/**
	 * Fragment of the visible tab, used by back handling and the select-all menu; it stays null
	 * until page 0 is created or a page is selected.
	 */
	private BaseFragment fragment = null;
	/**
	 * Select-all toggle state, held once for the activity rather than once per tab.
	 */
	private boolean mSelectAll = false;
	/**
	 * A limit of 4 keeps pages 0 to 4 alive together, so the five fragment fields keep pointing at
	 * live fragments.
	 */
	private static final int DEFAULT_OFFSCREEN_PAGES = 4;

	/**
	 * Receives EventBus messages only between onResume and onPause; refreshShareCount also calls
	 * it directly.
	 */
	public void onEvent(Message msg) {
		switch (msg.what) {
		default:
			// Any what below 10 is treated as a data change, and larger codes are ignored; a bare
			// new Message() has what 0, so it takes this branch.
			if (msg.what < 10) {// 数据库有变化
				notifyAllFragmentDBChange();
				// The button is hidden at zero shared items and shown at one or more; with 3 items
				// the label reads "   ( 3 ) ".
				if (ShareList.getShareCount() == 0) {
					shareBtnLayout.setVisibility(View.GONE);
				}
				if (ShareList.getShareCount() > 0) {
					shareBtnLayout.setVisibility(View.VISIBLE);
				}

				shareBtnLayout.setEnabled(true);
				shareNumTv.setText("   ( " + ShareList.getShareCount() + " ) ");
			}
			break;
		}
	}

	/**
	 * Each field is null until the adapter's getItem has built that tab, so tabs not yet created
	 * are skipped.
	 */
	private void notifyAllFragmentDBChange() {
		if (picFragment != null) {
			picFragment.notifyAdapterChange();
		}
		if (appFragment != null) {
			appFragment.notifyAdapterChange();
		}
		if (musicFragment != null) {
			musicFragment.notifyAdapterChange();
		}
		if (videoFragment != null) {
			videoFragment.notifyAdapterChange();
		}
		if (fileFragment != null) {
			fileFragment.notifyAdapterChange();
		}
	}

	/**
	 * Only the picture and file tabs can consume Back; true means the fragment handled it and the
	 * activity must not close.
	 */
	private boolean currentFragmentOnPressBack() {
		if (fragment != null) {
			if (fragment instanceof PictureFragment) {
				return ((PictureFragment) fragment).onBackPressed();
			} else if (fragment instanceof FileFragment) {
				return ((FileFragment) fragment).onBackPressed();
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!currentFragmentOnPressBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally does not call super, so no fragment state is saved
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixvatia_activity_main);

		if (getIntent() != null) {
			// Defaults to false, which makes the share button open WIFISendProgressActivity
			// instead of the web transfer screen.
			isWeb = getIntent().getBooleanExtra("isWeb", false);
		}

		// 自推广
		final RecommendAD ad = RecommendSDK.getAD();
		// The ad views are looked up only when an ad is available, so the mAd* fields stay null
		// otherwise.
		if(ad != null) {
			mAdll = (LinearLayout) findViewById(R.id.self_ad_ll);
			mAdll.setVisibility(View.VISIBLE);
			mAdIcIv = (ImageView) findViewById(R.id.ad_ic_iv);
			mAdTitleTv = (TextView) findViewById(R.id.ad_title_tv);
			mAdDescTv = (TextView) findViewById(R.id.ad_desc_tv);
			mAdInstallBtn = (Button) findViewById(R.id.btnOpen);
			mAdTitleTv.setText(ad.title);
			mAdDescTv.setText(ad.description);
			Glide.with(WIFISendActivity.this).load(ad.icon_url).crossFade().into(mAdIcIv);
			ad.bindClick(mAdInstallBtn);
		}


		mViewPager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		shareNumTv = (TextView) findViewById(R.id.shareNum);
		shareBtnLayout = findViewById(R.id.shareBtnLayout);

		eventBus = EventBus.getDefault();
		adapter = new ShareFragmentAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(adapter);
		// shareNumTv and shareBtnLayout must already be found here, because refreshShareCount immediately
		// runs onEvent, which uses both.
		initView();
		refreshShareCount();

		mToobar = (Toolbar) findViewById(R.id.toolbar);
		mToobar.setTitle(getString(R.string.ixvatia_choose_files_share));
		mToobar.setTitleTextColor(getResources().getColor(R.color.white));
		mToobar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		mToobar.setNavigationIcon(R.drawable.backbtn);
		mToobar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mToobar.inflateMenu(R.menu.choose_file_menu);
		mToobar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each tap flips between checkAll and unCheckAll on the current tab only; every
				// tab is then refreshed because the shared selection may have changed.
				if (item.getItemId() == R.id.select) {
					if (mSelectAll) {
						if (fragment != null) {
							fragment.unCheckAll();
							mSelectAll = false;
						}
					} else {
						if (fragment != null) {
							fragment.checkAll();
							mSelectAll = true;
						}
					}
					notifyAllFragmentDBChange();
				}
				// Returning false reports the item as not consumed.
				return false;
			}
		});

	}

	private void initView() {
		mViewPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_PAGES);
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// The listener is set on the tab strip instead of the pager because setViewPager makes the
		// strip take the pager's page-change callbacks.
		tabs.setOnPageChangeListener(onPageChangeListener);
		tabs.setShouldExpand(false);
		tabs.setViewPager(mViewPager);

		tabs.setBackgroundColor(0xfffbfbfb);
		tabs.setTextColor(0xffadadad);
		tabs.setTabSelectTextColor(0xff000000);
		// The tab text size is given in pixels, converted from 12dp.
		tabs.setTextSize(Utils.dip2px(this, 12f));
		tabs.setIndicatorColor(0xFF00a9e7);
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		tabs.setDividerPadding((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, dm));

		mViewPager.setCurrentItem(0);
		tabs.updateTabTextColor();
		shareBtnLayout.setOnClickListener(this);
	}

	/**
	 * Maps pager positions to tab fragments, with tab titles and the page count taken from the tab
	 * string array.
	 */
	private class ShareFragmentAdapter extends FragmentPagerAdapter {

		private String[] names;

		public ShareFragmentAdapter(FragmentManager fm) {
			super(fm);
			names = getResources().getStringArray(R.array.ixvatia_tabs);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return names[position];
		}

		@Override
		public Fragment getItem(int pos) {
			BaseFragment fragment;
			switch (pos) {
			// Page 0 also becomes the current fragment, because it is the first page shown and no
			// selection change marks it.
			case 0:
				fragment = WIFISendActivity.this.fragment = appFragment = AppFragment
						.newInstance();
				break;
			case 1:
				fragment = musicFragment = MusicFragment.newInstance();
				break;
			case 2:
				fragment = picFragment = PictureFragment.newInstance();
				break;
			case 3:
				fragment = videoFragment = VideoFragment.newInstance();
				break;
			case 4:
				fragment = fileFragment = FileFragment.newInstance();
				break;
			// Positions above 4 get a fresh AppFragment that no field records, so the refresh,
			// back and select-all paths never reach it.
			default:
				fragment = AppFragment.newInstance();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count follows the string array, while getItem only builds distinct
			// fragments for positions 0 to 4.
			return names.length;
		}
	}

	/**
	 * On page change listener for the ViewPager
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// Track the fragment of the selected page
		@Override
		public void onPageSelected(int position) {
			// An unknown position leaves the current fragment unchanged.
			switch (position) {
			case 0:
				fragment = appFragment;
				break;
			case 1:
				fragment = musicFragment;
				break;
			case 2:
				fragment = picFragment;
				break;
			case 3:
				fragment = videoFragment;
				break;
			case 4:
				fragment = fileFragment;
				break;
			default:
				break;
			}

			// The share button visibility is recomputed on each tab change, using the same zero
			// versus positive rule as onEvent.
			if (WIFISendActivity.this.fragment != null) {
				if (ShareList.getShareCount() == 0) {
					shareBtnLayout.setVisibility(View.GONE);
				}

				if (ShareList.getShareCount() > 0) {
					shareBtnLayout.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	private void refreshShareCount() {
		// An empty Message has what 0, which routes it through the data-change branch of onEvent.
		onEvent(new Message());
	}

	@Override
	protected void onResume() {
		super.onResume();
		eventBus.register(this);
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("WIFISendActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		eventBus.unregister(this);
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("WIFISendActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareBtnLayout:
			if (isWeb) {
				WebTransferActivity.intentTo(this);
			} else {
				Intent intent = new Intent(this, WIFISendProgressActivity.class);
				startActivity(intent);
			}
			// Both paths finish this activity, so it is not left behind the transfer screen.
			finish();
			break;

		default:
			break;
		}

	}

}
