/*
 * Robolectric tests of the sign-in screen's look and widgets, each starting from the fresh state
 * that SignInTestBase prepares. Tests drive views by id and check visibility, text, input types,
 * background resources, dialogs, and the activities or service started. The ad test steps the main
 * looper and the activity lifecycle by hand.
 */
package com.me.xapp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.me.sipstack.model.SipPaths;
import com.me.xapp.constants.PrefKeys;
import com.me.xapp.product.xface.R;
import com.me.xapp.service.sys.MainService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

public class SignInActivityTest extends SignInTestBase {

	@Test
	public void launchOpensTheSignInScreen() throws Exception {
		SignInActivity activity = launch();

		// The expected text is built from the package info at run time, so the test holds for any
		// versionName.
		assertEquals("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				text(activity, R.id.tv_version));
		CharSequence feedback = ((TextView) activity.findViewById(R.id.tv_feedback)).getText();
		assertEquals("Send feedback", feedback.toString());
		// Exactly one UnderlineSpan shows the feedback text is styled like a link, not as plain
		// text.
		assertEquals(1, ((Spanned) feedback).getSpans(0, feedback.length(), UnderlineSpan.class).length);
		assertEquals(View.GONE, activity.findViewById(R.id.login_screen_edittext_domain_user).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_warning).getVisibility());
		assertTrue(SipPaths.dataDirectory.isDirectory());
		// Launching also starts MainService; the assert reads the started service's Intent from
		// the application's shadow.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void loginKindsChangeTheScreen() {
		// The prefs are committed before the activity is built, so its onCreate reads them.
		prefs().edit().putBoolean(PrefKeys.KEY_EMAIL_LOGIN, true).putString(PrefKeys.KEY_SOCIAL_NAME, "Google")
				.putBoolean(PrefKeys.KEY_SSO_LOGIN, true).commit();
		// Only create runs here, so the asserts cover what onCreate sets from the login kinds.
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).create().get();

		assertEquals(app.getString(R.string.sign_in_address_common),
				((TextView) activity.findViewById(R.id.login_screen_edittext_username)).getHint().toString());
		assertEquals("Sign in with your Google account", text(activity, R.id.tv_sign_in_des));
		assertEquals(R.drawable.background_new_xface, background(activity));
		assertFalse(activity.findViewById(R.id.login_screen_edittext_domain_user).isFocusable());
	}

	@Test
	public void keyboardHidesTheFooter() {
		SignInActivity activity = launch();
		View root = activity.findViewById(R.id.rl_root);
		View footer = activity.findViewById(R.id.rl_footer);
		// The root's height at launch is taken as the full display height. For example, a height
		// of 1200 shrinks to 800, a drop of 400.
		int height = root.getRootView().getHeight();

		// The keyboard takes a third of the display: the visible frame shrinks
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height * 2 / 3);
		// Dispatching global layout by hand runs the screen's layout listeners against the new
		// display height.
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(R.drawable.loading_bg, background(activity));

		// Restoring the full height must undo both changes: the footer returns and the background
		// goes back to background_new.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(R.drawable.background_new, background(activity));
	}

	@Test
	public void showPasswordSwitchesTheInputType() {
		SignInActivity activity = launch();
		TextView password = activity.findViewById(R.id.login_screen_edittext_password);

		activity.findViewById(R.id.cb_show_password).performClick();
		// Each click toggles the variation between visible and masked password, and both states
		// keep TYPE_CLASS_TEXT.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		activity.findViewById(R.id.cb_show_password).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void rememberLoginAsksForConfirmation() {
		SignInActivity activity = launch();
		CheckBox remember = activity.findViewById(R.id.chk_remember_login);

		remember.performClick();
		// The checkbox ends up following the dialog's answer, not the click: negative leaves it
		// unchecked, positive checks it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Autologin", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// AlertDialog delivers button clicks through a handler message, so the looper must idle
		// before the checkbox is read.
		idle();
		assertFalse(remember.isChecked());

		remember.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(remember.isChecked());
	}

	@Test
	public void otherScreensOpen() {
		SignInActivity activity = launch();
		activity.findViewById(R.id.btn_more_setting).performClick();
		// nextStarted is read after each click, so each assert sees the screen that click opened.
		assertStarted(SettingsActivity.class);
		activity.findViewById(R.id.radio_presence).performClick();
		assertStarted(PresenceActivity.class);
		activity.findViewById(R.id.tv_feedback).performClick();
		assertStarted(ReportProblemActivity.class);
		// With this username typed, the sign-in button opens the problem report screen rather than
		// SigningInActivity.
		type(activity, R.id.login_screen_edittext_username, " HoChiMinhFB ");
		activity.findViewById(R.id.btn_ok).performClick();
		assertStarted(ReportProblemActivity.class);
	}

	@Test
	public void touchOnTheScrollViewHidesTheKeyboard() {
		SignInActivity activity = launch();
		InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
		// The keyboard must first be marked visible in the shadow, so the touch has something to
		// hide.
		imm.showSoftInput(activity.findViewById(R.id.login_screen_edittext_username), 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// A single ACTION_DOWN at (5, 5) on the scroll view is enough to hide it.
		activity.findViewById(R.id.scroll_main_screen).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void adShowsOnceLoadedAndFollowsTheScreen() throws Exception {
		// setup runs create, start, postCreate, resume and visible, so the ad view is attached and
		// resumed.
		ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
		AdView adView = controller.get().findViewById(R.id.adView);

		// The ad loads off the main thread. After one second of looper time, the loop polls up to
		// 100 times, 20 ms apart (about 2 s in all), until the ad view gets a child.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 100 && adView.getChildCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(View.VISIBLE, adView.getVisibility());
		View placeholder = adView.getChildAt(0);
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		// Pausing hides the placeholder without removing it, and resuming shows it again; only
		// destroy empties the ad view.
		controller.pause();
		assertEquals(View.INVISIBLE, placeholder.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		controller.pause().stop().destroy();
		assertEquals(0, adView.getChildCount());
	}

	/**
	 * Compares drawables by the resource id they were created from, which the drawable's shadow
	 * records.
	 */
	private static int background(SignInActivity activity) {
		return shadowOf(activity.findViewById(R.id.rl_root).getBackground()).getCreatedFromResId();
	}
}
