/*
 * Hosts the app's three main pages in a pager with a custom bottom bar of three icon-and-label
 * tabs. The pager and the tab bar are kept in step through the shared selectedTab index. A tab
 * click repaints the tabs and jumps the pager to that page without animation, and a page change
 * reported by the pager repaints the tabs the same way. On start it also runs an update check when
 * a network connection is available.
 */
package com.valrara.showyu.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.util.NetworkUtil;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.MainFragment;
import com.valrara.showyu.fragment.PersonFragment;
import com.valrara.showyu.fragment.RecommendFragment;
import com.valrara.showyu.session.UpdateChecker;
import com.valrara.showyu.widgets.NoScrollViewPager;

import java.lang.reflect.Field;

public class MainActivity extends BaseActivity {

	private NoScrollViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	private RelativeLayout tabLayout1, tabLayout2, tabLayout3;
	private ImageView tabIcon1, tabIcon2, tabIcon3;
	private TextView tabText1, tabText2, tabText3;
	/**
	 * Position of the page the adapter last reported as primary; -1 means none has been reported
	 * yet.
	 */
	private int currentPosition = -1;
	private Fragment primaryFragment;
	private int colorChecked, colorUnchecked;
	/**
	 * Index of the page being shown, 0 to 2; setAdapter restores the pager to it.
	 */
	private int selectedTab = 0;
	/**
	 * Holds the home page instance and is replaced each time the adapter creates page 0.
	 */
	private MainFragment homeFragment;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_main_layout;
	}

	@Override
	public void onClick(View v) {
		// Each branch repaints the tabs, records the index, then switches page with smooth
		// scrolling turned off.
		switch (v.getId()) {
		case R.id.rl_1:
			selectTab(0);
			selectedTab = 0;
			viewPager.setCurrentItem(selectedTab, false);
			break;
		case R.id.rl_2:
			selectTab(1);
			selectedTab = 1;
			viewPager.setCurrentItem(selectedTab, false);
			break;
		case R.id.rl_3:
			selectTab(2);
			selectedTab = 2;
			viewPager.setCurrentItem(selectedTab, false);
			break;
		}
	}

	@Override
	protected void onContentReady() {
		// The pager and its adapter are set up before the tab views are looked up. selectTab(0)
		// must come after initViews because it writes to the tab icons and texts that those
		// lookups fill.
		viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
		setAdapter();
		// A limit of 5 is larger than the three pages, so no page is ever beyond the limit and all
		// of them stay created.
		viewPager.setOffscreenPageLimit(5);
		initViews();
		selectTab(0);

		if (NetworkUtil.isNetworkAvailable(this)) {
			UpdateChecker.checkUpdate(this);
		}
	}

	private void initViews() {
		colorChecked = getResources().getColor(R.color.main_text_pink);
		colorUnchecked = getResources().getColor(R.color.main_text_gray);

		tabIcon1 = (ImageView) findViewById(R.id.img_1);
		tabIcon2 = (ImageView) findViewById(R.id.img_2);
		tabIcon3 = (ImageView) findViewById(R.id.img_3);

		tabText1 = (TextView) findViewById(R.id.tv_1);
		tabText2 = (TextView) findViewById(R.id.tv_2);
		tabText3 = (TextView) findViewById(R.id.tv_3);

		tabLayout1 = (RelativeLayout) findViewById(R.id.rl_1);
		tabLayout2 = (RelativeLayout) findViewById(R.id.rl_2);
		tabLayout3 = (RelativeLayout) findViewById(R.id.rl_3);
		tabLayout1.setOnClickListener(this);
		tabLayout2.setOnClickListener(this);
		tabLayout3.setOnClickListener(this);
	}

	/**
	 * Paints the chosen tab with its checked icon and pink text, and the other two with unchecked
	 * icons and gray text; an index outside 0 to 2 changes nothing.
	 */
	private void selectTab(int tabIndex) {
		switch (tabIndex) {
		case 0:
			tabIcon1.setImageResource(R.drawable.main_tab_1_check);
			tabIcon2.setImageResource(R.drawable.main_tab_2_uncheck);
			tabIcon3.setImageResource(R.drawable.main_tab_3_uncheck);
			tabText1.setTextColor(colorChecked);
			tabText2.setTextColor(colorUnchecked);
			tabText3.setTextColor(colorUnchecked);
			break;
		case 1:
			tabIcon1.setImageResource(R.drawable.main_tab_1_uncheck);
			tabIcon2.setImageResource(R.drawable.main_tab_2_check);
			tabIcon3.setImageResource(R.drawable.main_tab_3_uncheck);
			tabText1.setTextColor(colorUnchecked);
			tabText2.setTextColor(colorChecked);
			tabText3.setTextColor(colorUnchecked);
			break;
		case 2:
			tabIcon1.setImageResource(R.drawable.main_tab_1_uncheck);
			tabIcon2.setImageResource(R.drawable.main_tab_2_uncheck);
			tabIcon3.setImageResource(R.drawable.main_tab_3_check);
			tabText1.setTextColor(colorUnchecked);
			tabText2.setTextColor(colorUnchecked);
			tabText3.setTextColor(colorChecked);
			break;
		default:
			break;
		}
	}

	public void setAdapter() {
		pagerAdapter = new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int index) {
				// Returns a new page for indexes 0 to 2 and null for any other index.
				BaseFragment fragment = null;
				switch (index) {
				case 0:
					homeFragment = new MainFragment();
					fragment = homeFragment;
					break;
				case 1:
					fragment = new RecommendFragment();
					break;
				case 2:
					fragment = new PersonFragment();
					break;
				default:
					break;
				}
				return fragment;
			}

			@Override
			public int getCount() {
				// Must match the three cases handled in getItem and selectTab.
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return position == 0 ? "首页" : position == 1 ? "推荐" : "个人中心";
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				// Updates the stored position and fragment when the primary page changes.
				if (object != null) {
					if (currentPosition != position
							|| (null == currentFragment)) {
						currentPosition = position;
						primaryFragment = (Fragment) object;
						if (null == primaryFragment) {
							return;
						}
					}
				}
			}

			@Override
			public void destroyItem(ViewGroup container,
					int position, Object object) {
				super.destroyItem(container, position, object);
				// After the adapter's own detach, the fragment is also removed outright;
				// commitAllowingStateLoss lets this run even after the activity state has been
				// saved.
				getSupportFragmentManager().beginTransaction()
						.remove((Fragment) object).commitAllowingStateLoss();
				// Clear the removed fragment's internal field "w" via reflection
				try {
					// A missing field or an access failure is ignored, so destroying the page
					// still completes.
					Field mFragmentsField = Fragment.class.getDeclaredField("w");
					mFragmentsField.setAccessible(true);
					mFragmentsField.set(object, null);
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				}
			}
		};

		viewPager.setAdapter(pagerAdapter);
		// Restores the stored tab, which is 0 on first setup.
		viewPager.setCurrentItem(selectedTab);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the stored index and the tab bar in sync whenever the pager reports a new
				// page, including changes made through setCurrentItem.
				selectedTab = position;
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}
}
