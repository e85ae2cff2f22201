package com.belrador.shiyouhui.ui.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change seen in depth: the page leaving to the left slides away as usual, while the page
 * coming from the right rises from behind it, fading in and growing from three quarters of its
 * size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// Off screen.
			page.setAlpha(0f);
		} else if (position <= 0) {
			page.setAlpha(1f);
			page.setTranslationX(0f);
			page.setScaleX(1f);
			page.setScaleY(1f);
		} else {
			page.setAlpha(1f - position);
			// Cancels the pager's own slide so the page stays in place behind the current one.
			page.setTranslationX(page.getWidth() * -position);
			float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
