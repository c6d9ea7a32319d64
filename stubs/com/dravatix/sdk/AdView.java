// Stand-in for the ad SDK's ad view (banner and loading ad): a plain view that shows a grey
// "AD" placeholder with its slot id instead of fetching and showing ads.
package com.dravatix.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, String slotId) {
		super(context);
		setText("AD " + slotId);
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/** The SDK's view starts and stops refreshing its ad here; the placeholder has none. */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
