/*
 * Shows a four-page swipeable introduction and, from the last page's start button, opens the tab
 * bar and closes itself. The adapter builds each page on demand: the first three are full-screen
 * images and the fourth is an inflated layout holding the start button. The page change listener
 * keeps the indicator dots in step by enabling only the dot at the selected position.
 */
package com.calravia.smp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TutorialActivity extends Activity implements View.OnClickListener {

	private ViewPager viewPager;
	private CustomPageAdapter pageAdapter;
	private ImageView[] pageIndicators;
	private LinearLayout pageIndicatorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		viewPager = (ViewPager) findViewById(R.id.pager);

		pageIndicatorLayout = (LinearLayout) findViewById(R.id.pageIndicatorLayout);

		pageIndicators = new ImageView[5];
		pageIndicators[0] = (ImageView) findViewById(R.id.page1);
		pageIndicators[1] = (ImageView) findViewById(R.id.page2);
		pageIndicators[2] = (ImageView) findViewById(R.id.page3);
		pageIndicators[3] = (ImageView) findViewById(R.id.page4);

		// All dots start disabled and then the first one is enabled, because page 0 is the page
		// shown first.
		for (int i = 0; i < 4; i++) {
			pageIndicators[i].setEnabled(false);
		}
		pageIndicators[0].setEnabled(true);

		pageAdapter = new CustomPageAdapter();

		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void onClick(View v) {

	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Enables only the dot whose index equals position; for example, position 2 leaves
			// dots 0, 1 and 3 disabled.
			for (int i = 0; i < 4; i++) {
				if (i == position) {
					pageIndicators[i].setEnabled(true);
				} else {
					pageIndicators[i].setEnabled(false);
				}
			}
			if(position < 4){
				pageIndicatorLayout.setVisibility(View.VISIBLE);
			}else{
				pageIndicatorLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int status) {
		}
	};

	class CustomPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Four pages: positions 0 to 2 are images and 3 is the start page, matching the four
			// indicator dots.
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			View pageView = null;

			// container is the ViewPager container. We must cast it to ViewPager.
			ViewPager pager = ((ViewPager) container);

			if (position < 3) {
				pageView = new ImageView(TutorialActivity.this);
				ImageView imageView = (ImageView) pageView;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				switch (position) {

				case 0:
					imageView.setImageResource(R.drawable.intro_screen1);
					break;
				case 1:
					imageView.setImageResource(R.drawable.intro_screen2);
					break;
				case 2:
					imageView.setImageResource(R.drawable.intro_screen3);
					break;
				default:
				}

				// The adapter adds the page to the pager itself and returns the same view as the
				// key object, which isViewFromObject compares by identity and destroyItem removes.
				pager.addView(pageView);
			} else {
				// Inflated with no parent, then added to the pager below like the image pages.
				pageView = (FrameLayout) LayoutInflater.from(TutorialActivity.this).inflate(R.layout.activity_tutorial_last_scr, null);
				
				ImageButton startBtn = (ImageButton) pageView.findViewById(R.id.startBtn);
				
				startBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finishTutorial();
					}
				});
				pager.addView(pageView);
			}

			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}
	}

	/**
	 *	Leaves the tutorial and opens the main tab bar
	 */
	public void finishTutorial() {
		Intent intent = new Intent(this, TabBarActivity.class);
		// SINGLE_TOP reuses a TabBarActivity already at the top of the task instead of starting
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Finish TutorialActivity
		finish();
	}

	/**
	 * The empty body drops the back press, so the tutorial can only be left through the start
	 * button.
	 */
	@Override
	public void onBackPressed() {
	}

}
