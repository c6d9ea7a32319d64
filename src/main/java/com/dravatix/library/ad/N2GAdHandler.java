/*
 * Shows ads through AdView in two ways: a banner added to a frame the caller supplies, and a
 * full-screen loading ad laid over the activity's content. The caller forwards onResume, onPause
 * and onDestroy so the banner follows the activity's life.
 */
package com.dravatix.library.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravatix.library.DEFINE;
import com.dravatix.sdk.AdView;

/**
 * The store's ads: a banner in the screen's ad frame and, once per launch, the loading ad over the
 * whole screen until it is tapped or its time is up.
 */
public class N2GAdHandler {
	private static final long LOADING_AD_TIME = 3000;
	/**
	 * Static, so the loading ad shows once per process whatever the instance, and it is set before
	 * the view is built.
	 */
	private static boolean loadingAdShown = false;
	private AdView bannerAdView = null;

	public void showLoadingAd(Activity activity) {
		if (loadingAdShown) return;
		loadingAdShown = true;

		final AdView loadingAdView = new AdView(activity, DEFINE.DEF_SDKAD_LD_SLOT_ID);
		final Runnable close = new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup) loadingAdView.getParent();
				// The tap and the timer both run close, and whichever comes second finds the view
				// detached, so destroy runs once.
				if (parent != null) {
					parent.removeView(loadingAdView);
					loadingAdView.destroy();
				}
			}
		};
		loadingAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close.run();
			}
		});
		activity.addContentView(loadingAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingAdView.postDelayed(close, LOADING_AD_TIME);
	}

	public View getBannerAdView(Activity activity, FrameLayout frame) {
		bannerAdView = new AdView(activity, DEFINE.DEF_SDKAD_BN2_SLOT_ID);
		frame.addView(bannerAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		return bannerAdView;
	}

	public void onResume() {
		if (bannerAdView != null) bannerAdView.resume();
	}

	public void onPause() {
		if (bannerAdView != null) bannerAdView.pause();
	}

	public void onDestroy() {
		if (bannerAdView != null) bannerAdView.destroy();
	}
}
