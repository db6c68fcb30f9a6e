package com.me.xapp.service.sys;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.me.xapp.gui.SignInActivity;

/**
 * The app's background service. When the system restarts it after the process died (a null
 * intent), it starts the sign-in screen, which then restores the session.
 */
public class MainService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Intent signIn = new Intent(this, SignInActivity.class);
			signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			signIn.putExtra("STARTED_FROM_SERVICE", true);
			startActivity(signIn);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
