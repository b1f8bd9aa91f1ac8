/*
 * Shows a swipeable set of image URLs with a "position/total" counter. onCreate reads a "current"
 * URL and a "urls" list, picks the starting page from them, and the page-change callback keeps the
 * counter in step. onSaveInstanceState writes the same bundle back, so a recreated activity reads
 * the same keys.
 */
package com.lantalio.hy.plugin.photo.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalio.hy.base.R;
import com.lantalio.hy.platform.HyBaseActivity;

import java.util.List;

/**
 * 图片预览activity
 * */
public class ImgPreviewActivity extends HyBaseActivity implements
		ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private TextView txIndicator;

	private String mCurrent;
	private List<String> mUrls;

	private int currentPosition;

	protected Bundle myBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_hy_imagepreview_layout);
		pager = (ViewPager) findViewById(R.id.atom_browser_web_image_pager);
		txIndicator = (TextView) findViewById(R.id.atom_browser_txIndicator);
		// A restored state takes priority over the launch extras; both carry the same keys because
		// onSaveInstanceState copies this bundle into the saved state.
		myBundle = savedInstanceState == null ? getIntent().getExtras()
				: savedInstanceState;
		mCurrent = myBundle.getString("current");
		mUrls = myBundle.getStringArrayList("urls");
		if (mUrls == null) {
			Toast.makeText(this, "数据错误！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		currentPosition = obtainCurrentIndex(mCurrent, mUrls);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(new ImgPreviewAdapter(this, mUrls));
		pager.setCurrentItem(currentPosition);
		// Sets the counter directly for the start page rather than waiting for a page-change
		// callback.
		onPageSelected(currentPosition);
	}

	/**
	 * Returns the index of the first URL equal to current, or 0 when none match; e.g. urls [a, b,
	 * c] with current "b" gives 1.
	 */
	protected int obtainCurrentIndex(String current, List<String> urls) {
		int currentPosition = 0;
		for (int i = 0; i < urls.size(); i++) {
			if (urls.get(i).equals(current)) {
				currentPosition = i;
				break;
			}
		}
		return currentPosition;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Positions are zero-based, so the second of three pages shows "2/3".
		txIndicator.setText((position + 1) + "/" + mUrls.size());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (myBundle != null) {
			outState.putAll(myBundle);
		}
		super.onSaveInstanceState(outState);
	}
}
