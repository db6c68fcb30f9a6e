/*
 * Stand-in for the ad service's view. No ad is fetched: loadAd() shows a plain placeholder and
 * tells the listener a() (loaded). The obfuscated lifecycle calls are kept: a() destroy, b() pause,
 * c() resume. Pausing hides the placeholder, resuming shows it again, destroying removes it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private AdListener listener;
	private TextView placeholder;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (placeholder == null) {
			placeholder = new TextView(getContext());
			placeholder.setText("Ad");
			placeholder.setGravity(Gravity.CENTER);
			placeholder.setTextColor(Color.BLACK);
			placeholder.setBackgroundColor(Color.LTGRAY);
			addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (listener != null) {
			listener.a();
		}
	}

	public void a() {
		removeAllViews();
		placeholder = null;
	}

	public void b() {
		if (placeholder != null) {
			placeholder.setVisibility(View.INVISIBLE);
		}
	}

	public void c() {
		if (placeholder != null) {
			placeholder.setVisibility(View.VISIBLE);
		}
	}
}
