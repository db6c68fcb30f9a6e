/*
 * End-to-end tests of signing in, driven through the real screens against the stack's file-based
 * setup in the data folder. Each test first writes the stack's files (registrar, settings, saved
 * accounts) or preferences, then launches the sign-in screen and signs in through SignInTestBase.
 * It then checks the next screen started, the warning text, the AppState state, the stack's
 * reports gathered by a listener, and the files the app writes: report.log and
 * accounts.properties.
 */
package com.me.xapp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.me.sipstack.SipConfig;
import com.me.sipstack.SipSettings;
import com.me.sipstack.model.SipAccount;
import com.me.sipstack.model.SipEvent;
import com.me.xapp.constants.PrefKeys;
import com.me.xapp.prefs.ServerPrefKeys;
import com.me.xapp.product.xface.R;
import com.me.xapp.service.sys.MainService;
import com.me.xapp.state.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SignInFlowTest extends SignInTestBase {

	/** The server knows alice and bob; the stack's XMPP server is this machine. */
	private void serverOnThisMachine() throws Exception {
		// Each line is a user=password pair. settings.properties points the stack's XMPP server
		// key at the loopback address.
		writeData("registrar.properties", "alice@example.com=secret\nbob@example.com=pw\n");
		writeData("settings.properties", SipConfig.KEY_XMPP_SERVER + "=127.0.0.1\n");
	}

	/** What the stack reports, as "type uri protocol". */
	private List<String> stackReports() {
		final List<String> reports = new ArrayList<String>();
		// Call this only after launch, since getSipConfig returns null until AppState.setup has
		// run. Events reported before the call are not collected.
		AppState.getInstance(app).getSipConfig().addListener(new SipConfig.Listener() {
			@Override
			public void onAccountLoaded(SipAccount account) {
			}

			@Override
			public void onEvent(SipEvent event) {
				// Each report is one space-separated string, so tests compare whole strings or
				// split on spaces.
				reports.add(event.getType() + " " + event.getLoginUri() + " " + event.getProtocol());
			}
		});
		return reports;
	}

	private String warning(SignInActivity activity) {
		TextView warning = activity.findViewById(R.id.tv_warning);
		// A hidden warning gives null, so assertNull means no warning is shown.
		return warning.getVisibility() == View.VISIBLE ? warning.getText().toString() : null;
	}

	@Test
	public void savedAccountsFillTheFields() throws Exception {
		writeData("accounts.properties", "alice@example.com=secret\nbob@example.com=pw\n");
		SignInActivity activity = launch();

		AutoCompleteTextView username = activity.findViewById(R.id.login_screen_edittext_username);
		// The last saved account fills both fields. The suggestions hold every saved account, and
		// the first suggestion is the first saved line.
		assertEquals("bob@example.com", username.getText().toString());
		assertEquals("pw", text(activity, R.id.login_screen_edittext_password));
		assertEquals(2, username.getAdapter().getCount());
		assertEquals("alice@example.com", username.getAdapter().getItem(0));
	}

	@Test
	public void pickingASuggestionFillsItsAccount() throws Exception {
		writeData("accounts.properties", "alice@example.com=secret\nbob@example.com=pw\n");
		SignInActivity activity = launch();
		AutoCompleteTextView username = activity.findViewById(R.id.login_screen_edittext_username);

		// The drop-down must be shown and the looper idled before a row can be selected;
		// performCompletion then applies row 0.
		username.showDropDown();
		idle();
		username.setListSelection(0);
		username.performCompletion();

		// Completing fills the domain-user field with the full address, and the password with that
		// account's password.
		assertEquals("alice@example.com", text(activity, R.id.login_screen_edittext_domain_user));
		assertEquals("secret", text(activity, R.id.login_screen_edittext_password));
	}

	@Test
	public void signInOpensContactsAndReportsTheLogin() throws Exception {
		serverOnThisMachine();
		SignInActivity activity = launch();
		signIn(activity, "alice@example.com", "secret");

		Intent contacts = nextStarted();
		assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
		// The default true makes the assert fail if the extra is missing, so the extra must be
		// present and false.
		assertFalse(contacts.getBooleanExtra("APP_WAS_RESTORED", true));
		assertTrue(activity.isFinishing());
		assertEquals(AppState.STATE_RUNNING, AppState.getInstance(app).getState());
		// One line holds the protocol, a 36-character event id, the server, the registration time,
		// a null stored server IP (nothing was set on the settings screen) and the contact count.
		assertTrue(readData("report.log").matches("SUCCESS login: Protocol: xmpp, eventId: [0-9a-f-]{36}, "
				+ "server: 127\\.0\\.0\\.1, reg time: [0-9: -]+, serverIpStored: null, cotact count: 1\n"));
		// A successful sign-in saves the signed-in account to accounts.properties.
		assertEquals("alice@example.com=secret\n", readData("accounts.properties"));
	}

	@Test
	public void emailLoginAlsoLogsInToSip() throws Exception {
		serverOnThisMachine();
		// This overwrites the registrar from serverOnThisMachine, so the server knows only the
		// bare user name.
		writeData("registrar.properties", "alice=secret\n");
		prefs().edit().putBoolean(PrefKeys.KEY_EMAIL_LOGIN, true).putString(PrefKeys.KEY_EMAIL_DOMAIN, "example.com").commit();
		SignInActivity activity = launch();
		List<String> reports = stackReports();
		signIn(activity, "alice@other.org", "secret");

		assertStarted(ContactActivity.class);
		// The XMPP registration of the full typed address appears somewhere in the list. The last
		// report is the SIP registration, which uses the user part alone.
		assertTrue(reports.contains(SipEvent.TYPE_REG_COMPLETED + " alice@other.org xmpp"));
		assertEquals(SipEvent.TYPE_REG_COMPLETED + " alice sip", reports.get(reports.size() - 1));
		// Only the email login is saved
		assertEquals("alice@other.org=secret\n", readData("accounts.properties"));
	}

	@Test
	public void signInErrorsShowAWarning() throws Exception {
		writeData("registrar.properties", "alice=secret\n");
		SignInActivity activity = launch();

		// A username with no password typed makes the click open no screen at all.
		type(activity, R.id.login_screen_edittext_username, "alice@127.0.0.1");
		activity.findViewById(R.id.btn_ok).performClick();
		assertNull(nextStarted());

		signIn(activity, "carol@no-such-host.invalid", "pw");
		// An unresolvable host gives the generic warning and one FAILURE line that names the
		// reason.
		assertEquals(app.getString(R.string.sign_in_unknow_problem), warning(activity));
		String report = readData("report.log");
		assertTrue(report.startsWith("FAILURE login: Protocol: xmpp, eventId: "));
		assertTrue(report.contains(", reason: cannot resolve no-such-host.invalid, "));

		signIn(activity, "alice@127.0.0.1", "wrong");
		assertEquals(app.getString(R.string.sign_in_wrong_cred), warning(activity));
		// Wrong credentials show their own warning and leave report.log unchanged.
		assertEquals(report, readData("report.log"));

		prefs().edit().putBoolean(PrefKeys.KEY_EMAIL_LOGIN, true).commit();
		signIn(activity, "alice@127.0.0.1", "wrong");
		// Under email login, the same failure shows a different warning, and nothing opens after
		// the SigningInActivity that signIn already took.
		assertTrue(warning(activity).contains("this tutorial"));
		assertNull(nextStarted());
	}

	@Test
	public void hostNameOfTheXmppServerIsResolvedAndLoginRetried() throws Exception {
		serverOnThisMachine();
		// A host name replaces the loopback IP from serverOnThisMachine, so the first attempt must
		// resolve it.
		writeData("settings.properties", SipConfig.KEY_XMPP_SERVER + "=localhost\n");
		SignInActivity activity = launch();
		signIn(activity, "alice@example.com", "secret");

		// After one retry, the resolved address is kept both in SipSettings and in
		// settings.properties, and the report shows retryCount 1.
		assertEquals("127.0.0.1", SipSettings.get(SipConfig.KEY_XMPP_SERVER));
		assertEquals(SipConfig.KEY_XMPP_SERVER + "=127.0.0.1\n", readData("settings.properties"));
		assertStarted(ContactActivity.class);
		assertTrue(readData("report.log").startsWith("SUCCESS login: Protocol: xmpp, retryCount: 1, eventId: "));
	}

	@Test
	public void serverThatDoesNotAnswerIsRetried() throws Exception {
		// There is no registrar file, so nothing answers. The login is retried, and the report
		// shows retryCount 3 and a 408 Request Timeout.
		writeData("settings.properties", SipConfig.KEY_XMPP_SERVER + "=127.0.0.1\n");
		SignInActivity activity = launch();
		signIn(activity, "alice@example.com", "secret");

		assertEquals(app.getString(R.string.sign_in_unknow_problem), warning(activity));
		assertTrue(readData("report.log").startsWith("FAILURE login: Protocol: xmpp, retryCount: 3, eventId: "));
		assertTrue(readData("report.log").contains(", reason: 408 Request Timeout, server: 127.0.0.1, "));
	}

	@Test
	public void serverIpFromTheSettingsScreenOverridesTheStack() throws Exception {
		serverOnThisMachine();
		// The stack's file names a host that cannot resolve, so only the settings screen's IP can
		// make this login succeed.
		writeData("settings.properties", SipConfig.KEY_XMPP_SERVER + "=no-such-host.invalid\n");
		SignInActivity activity = launch();

		activity.findViewById(R.id.btn_more_setting).performClick();
		// The settings screen is built from the very intent the click started.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
		((EditTextPreference) settings.findPreference(ServerPrefKeys.KEY_XMPP_SERVER_IP)).setText("127.0.0.1");
		// setText stores the value in the preferences at once. Finishing the screen before sign-in
		// mirrors leaving it.
		settings.finish();

		signIn(activity, "alice@example.com", "secret");
		assertStarted(ContactActivity.class);
		// serverIpStored shows the settings value, where the plain sign-in test shows null.
		assertTrue(readData("report.log").contains(", serverIpStored: 127.0.0.1, "));
	}

	@Test
	public void cancelDropsTheAttempt() throws Exception {
		serverOnThisMachine();
		SignInActivity activity = launch();
		SigningInActivity signingIn = startSignIn(activity, "alice@example.com", "secret");
		// Back is pressed while the created broadcast is still queued, so idle delivers it and
		// then the cancel, in that order.
		signingIn.onBackPressed();
		idle();

		// A cancelled attempt leaves no trace: no next screen, the sign-in screen stays, the state
		// is not STATE_RUNNING, there is no warning, and report.log is empty or absent.
		assertTrue(signingIn.isFinishing());
		assertNull(nextStarted());
		assertFalse(activity.isFinishing());
		assertNotEquals(AppState.STATE_RUNNING, AppState.getInstance(app).getState());
		assertNull(warning(activity));
		assertEquals("", readData("report.log"));
	}

	/** MainService restarted by the system after a crash that left STATE_RUNNING. */
	private Intent restartAfterCrash() throws Exception {
		serverOnThisMachine();
		writeData("accounts.properties", "alice@example.com=secret\n");
		// Writing STATE_RUNNING directly leaves the state that a process which died while signed
		// in would leave behind.
		prefs().edit().putInt(PrefKeys.KEY_APP_STATE, AppState.STATE_RUNNING).commit();
		// A null intent is how the system restarts a sticky service, and MainService answers it by
		// starting SignInActivity.
		Robolectric.buildService(MainService.class).create().get().onStartCommand(null, 0, 1);
		Intent restart = nextStarted();
		assertEquals(SignInActivity.class.getName(), restart.getComponent().getClassName());
		return restart;
	}

	@Test
	public void crashIsRestoredWhenTheServiceRestarts() throws Exception {
		SignInActivity activity = launch(restartAfterCrash());

		Intent contacts = nextStarted();
		assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
		// Restoring skips SigningInActivity entirely: contacts open with APP_WAS_RESTORED true,
		// and nothing else starts.
		assertTrue(contacts.getBooleanExtra("APP_WAS_RESTORED", false));
		assertNull(nextStarted());
		assertTrue(activity.isFinishing());
		assertEquals("RESTORED login: alice@example.com\n", readData("report.log"));
	}

	@Test
	public void managedLoginSignsInInsteadOfRestoring() throws Exception {
		Intent restart = restartAfterCrash();
		// The flag is set after the restart intent is taken but before launch, which reads it.
		prefs().edit().putBoolean(PrefKeys.KEY_MANAGED_ACCOUNT, true).commit();
		launch(restart);

		// With a managed account, the screen signs in again, so SigningInActivity opens instead of
		// contacts.
		assertStarted(SigningInActivity.class);
	}

	@Test
	public void numbersAndOwnDomainAddressesLogInWithTheUserPart() throws Exception {
		prefs().edit().putString(PrefKeys.KEY_EMAIL_DOMAIN, "example.com").commit();
		SignInActivity activity = launch();
		List<String> reports = stackReports();

		// Traced against the expected list: a user part of + and digits loses its host, but one
		// with a letter stays whole. A bare + stays as typed. An address in the email domain stays
		// whole until domain login is turned on, and then only the user part is sent.
		signIn(activity, "+84901234567@host", "pw");
		signIn(activity, "12a@host", "pw");
		signIn(activity, "+", "pw");
		signIn(activity, "bob@example.com", "pw");
		prefs().edit().putBoolean(PrefKeys.KEY_DOMAIN_LOGIN, true).commit();
		signIn(activity, "bob@example.com", "pw");

		List<String> uris = new ArrayList<String>();
		for (String report : reports) {
			// Only TYPE_REG_START reports are kept, one per attempt; the URI is the second
			// space-separated field.
			if (report.startsWith(SipEvent.TYPE_REG_START + " ")) {
				uris.add(report.split(" ")[1]);
			}
		}
		assertEquals("[+84901234567, 12a@host, +, bob@example.com, bob]", uris.toString());
	}

	@Test
	public void slowLoginIsAlsoReportedAsAFailure() throws Exception {
		SignInActivity activity = launch();
		// The state is set directly, as if a sign-in had already finished.
		AppState.getInstance(app).setState(AppState.STATE_RUNNING);
		// Each pair becomes the last two arguments of setRegistration. 15000 in the first or 20000
		// in the second is not reported as slow; one more in either is.
		long[][] times = { { 15000, 20000 }, { 15001, 0 }, { 0, 20001 } };
		for (long[] time : times) {
			SipEvent completed = new SipEvent(SipEvent.TYPE_REG_COMPLETED, "alice", "xmpp", 0);
			completed.setRegistration(0, time[0], time[1]);
			// onEvent is called directly on the bridge, bypassing the stack. idle lets the handler
			// write its report lines before the next event.
			activity.sipEventBridge.onEvent(completed);
			idle();
		}

		String[] lines = readData("report.log").split("\n");
		// Each completion writes a SUCCESS line, and the second and third each add a slow_login
		// FAILURE after their own SUCCESS.
		assertEquals(5, lines.length);
		assertTrue(lines[0].startsWith("SUCCESS login: "));
		assertTrue(lines[1].startsWith("SUCCESS login: "));
		assertTrue(lines[2].startsWith("FAILURE slow_login: "));
		assertTrue(lines[4].startsWith("FAILURE slow_login: "));
	}
}
