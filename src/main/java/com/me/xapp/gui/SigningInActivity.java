/*
 * Shows only a centred text view. It reaches the sign-in screen only through local broadcasts,
 * which BroadcastReceiverImpl turns into handler messages.
 */
package com.me.xapp.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.TextView;

import com.me.xapp.product.xface.R;

/**
 * The "Signing in…" screen. Its creation tells the sign-in screen to log in; back cancels.
 */
public class SigningInActivity extends Activity {
	public static final String ACTION_SIGNING_ACTIVITY_CREATED = "ACTION_SIGNING_ACTIVITY_CREATED";
	public static final String ACTION_CANCEL_STARTED = "ACTION_CANCEL_STARTED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.signing_in);
		text.setGravity(Gravity.CENTER);
		setContentView(text);

		// The broadcast is sent from onCreate, so the sign-in screen starts its login only once
		// this screen exists, and a recreated screen sends it again.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SIGNING_ACTIVITY_CREATED));
	}

	@Override
	public void onBackPressed() {
		// The cancel goes out before finish, so the sign-in screen can drop the attempt. The
		// default back handling is not called; finish closes the screen instead.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CANCEL_STARTED));
		finish();
	}
}
