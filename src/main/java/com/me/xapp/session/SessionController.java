package com.me.xapp.session;

import android.app.Activity;

import com.me.xapp.state.AppState;

/** The session of a signed-in user, from the sign-in screen. */
public class SessionController {
	private final Activity activity;

	public SessionController(Activity activity) {
		this.activity = activity;
	}

	/** Ends the session: the next start is not taken for a crash. */
	public void stop() {
		AppState appState = AppState.getInstance(activity);
		synchronized (appState.getLock()) {
			appState.setState(AppState.STATE_IDLE);
		}
	}
}
