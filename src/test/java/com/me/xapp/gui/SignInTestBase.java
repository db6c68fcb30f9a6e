/*
 * Shared fixture and helpers for the sign-in tests. It gives access to data files in the folder
 * SignInActivity uses and to the app's preferences, plus helpers for launching, idling the main
 * looper and checking started activities. Its sign-in helper types the fields, clicks OK and
 * builds the SigningInActivity that opens.
 */
package com.me.xapp.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.me.xapp.constants.PrefKeys;
import com.me.xapp.product.xface.R;
import com.me.xapp.state.AppState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Each test starts as a new process would: no AppState yet, an empty data folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignInTestBase {
	Application app;
	File dataDir;

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		// Clearing the singleton makes the next getInstance build a new AppState, so no stack or
		// event store carries over from an earlier test.
		ReflectionHelpers.setStaticField(AppState.class, "instance", null);
		dataDir = new File(SignInActivity.xfaceFilesPath);
		// Only files directly in the folder are deleted. A missing folder gives null, and the loop
		// is skipped.
		File[] files = dataDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same file that AppState.getPrefs opens.
		return app.getSharedPreferences(PrefKeys.PREFS_NAME, 0);
	}

	void writeData(String name, String text) throws IOException {
		// mkdirs lets tests write files before launch has created the folder.
		dataDir.mkdirs();
		Files.write(new File(dataDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	String readData(String name) throws IOException {
		File file = new File(dataDir, name);
		// A missing file reads as the empty string, so tests compare against "" without checking
		// that the file exists.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Android starting the app from the manifest's launcher entry. */
	SignInActivity launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	SignInActivity launch(Intent intent) {
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		// setup runs the whole start-up lifecycle, and idle then drains the messages posted during
		// it.
		idle();
		return activity;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	void assertStarted(Class<?> screen) {
		Intent next = nextStarted();
		// A null intent compares as null, so the assert fails by naming the expected screen
		// instead of throwing a NullPointerException.
		assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	void signIn(SignInActivity activity, String username, String password) {
		startSignIn(activity, username, password);
		// idle delivers the pending broadcast, so the login runs and its results reach the screen
		// before the caller checks them.
		idle();
	}

	/** Clicks sign in and creates the SigningInActivity that opens; its broadcast is still pending. */
	SigningInActivity startSignIn(SignInActivity activity, String username, String password) {
		type(activity, R.id.login_screen_edittext_username, username);
		type(activity, R.id.login_screen_edittext_password, password);
		activity.findViewById(R.id.btn_ok).performClick();
		Intent signingIn = nextStarted();
		assertEquals(SigningInActivity.class.getName(), signingIn.getComponent().getClassName());
		// Building with create alone is enough, because the broadcast is sent from onCreate.
		return Robolectric.buildActivity(SigningInActivity.class, signingIn).create().get();
	}
}
