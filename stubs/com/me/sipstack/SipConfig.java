/*
 * Stand-in for the maker's SIP/XMPP stack (com.me.sipstack) and its server, which can't be had
 * here. Like the real stack, it reports each event after the call that causes it has returned, to
 * the listeners registered at that time. The server is played by registrar.properties in the data
 * folder (uri=password for each user it knows); a login that succeeds is saved in
 * accounts.properties, which initialize() reports at the next start.
 */
package com.me.sipstack;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.me.sipstack.model.SipAccount;
import com.me.sipstack.model.SipEvent;
import com.me.sipstack.model.SipPaths;
import com.me.sipstack.util.SipUriHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConfig {
	public static final String KEY_RESTORE_ENABLED = "restore_enabled";
	public static final String KEY_XMPP_SERVER = "xmpp_server";

	static final String ACCOUNTS = "accounts.properties";
	static final String REGISTRAR = "registrar.properties";
	/** How often the app is asked to retry while the server does not answer. */
	static final int MAX_RETRIES = 3;

	public interface Listener {
		void onAccountLoaded(SipAccount account);

		void onEvent(SipEvent event);
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Counts the attempts; a report of an attempt that is no longer current is dropped. */
	private int attempt;
	private SipEvent lastEvent;
	private SipAccount lastAccount;
	/** The server address held from earlier logins. */
	private String serverCache;

	private String uri;
	private String protocol;
	private int retries;
	private String pendingRequestKey;
	private int pendingSource;

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Reports each saved account, in the order they were saved. */
	public void initialize() {
		for (Map.Entry<String, String> entry : SipSettings.read(file(ACCOUNTS)).entrySet()) {
			final SipAccount account = new SipAccount(entry.getKey(), entry.getValue());
			lastAccount = account;
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onAccountLoaded(account);
					}
				}
			});
		}
	}

	public void login(String uri, String password, boolean sipOnly, boolean saveAccount,
			boolean useXmppServer, boolean fetchContacts) {
		attempt++;
		pendingRequestKey = null;
		this.uri = uri;
		protocol = sipOnly ? "sip" : "xmpp";
		// A login that follows a retry (an event marked handled) carries its count
		retries = lastEvent != null && lastEvent.isHandled() ? lastEvent.getRetryCount() : 0;
		report(newEvent(SipEvent.TYPE_REG_START));

		long start = SystemClock.elapsedRealtime();
		String xmppServer = SipSettings.get(KEY_XMPP_SERVER);
		String domain = uri.contains("@") ? uri.substring(uri.indexOf('@') + 1).split(";")[0] : null;
		boolean fromXmpp = isSet(xmppServer) && (useXmppServer || !isSet(domain));
		String server = serverCache != null ? serverCache : fromXmpp ? xmppServer : domain;

		if (!isSet(server)) {
			SipEvent event = newEvent(SipEvent.TYPE_RESOLVE_FAILED);
			event.setReason("no server to log in to");
			report(event);
		} else if (!server.matches("[0-9.]+|.*:.*")) {
			// A host name: the app is asked to resolve it, see resolveHost()
			pendingRequestKey = UUID.randomUUID().toString();
			pendingSource = fromXmpp ? SipEvent.SOURCE_XMPP : SipEvent.SOURCE_SIP;
			SipEvent event = newEvent(SipEvent.TYPE_RESOLVE_HOST);
			event.setHostRequest(server, pendingRequestKey, pendingSource);
			report(event);
		} else {
			serverCache = server;
			register(password, server, start, saveAccount, fetchContacts);
		}
	}

	private void register(String password, String server, long start, boolean saveAccount, boolean fetchContacts) {
		File registrar = file(REGISTRAR);
		SipEvent event;
		if (!registrar.exists()) {
			event = newEvent(retries < MAX_RETRIES ? SipEvent.TYPE_RETRY : SipEvent.TYPE_REG_FAILED);
			event.setReason("408 Request Timeout");
		} else {
			long connected = SystemClock.elapsedRealtime();
			Map<String, String> users = SipSettings.read(registrar);
			String known = null;
			String userPart = SipUriHelper.normalize(uri);
			for (String user : users.keySet()) {
				if (SipUriHelper.normalize(user).equalsIgnoreCase(userPart)) {
					known = user;
				}
			}
			if (known == null) {
				event = newEvent(SipEvent.TYPE_WRONG_PASSWORD);
				event.setReason("404 Not Found");
			} else if (!users.get(known).equals(password)) {
				event = newEvent(SipEvent.TYPE_WRONG_PASSWORD);
				event.setReason("401 Unauthorized");
			} else {
				event = newEvent(SipEvent.TYPE_REG_COMPLETED);
				event.setRegistration(fetchContacts ? users.size() - 1 : 0, connected - start,
						SystemClock.elapsedRealtime() - connected);
				if (saveAccount) {
					LinkedHashMap<String, String> accounts = SipSettings.read(file(ACCOUNTS));
					accounts.remove(uri);
					accounts.put(uri, password);
					SipSettings.write(file(ACCOUNTS), accounts);
				}
			}
		}
		event.setDetails("server: " + server);
		report(event);
	}

	/** Looks up the host name that the login in progress asked for under this key. */
	public void resolveHost(String requestKey, String hostName) {
		if (requestKey == null || !requestKey.equals(pendingRequestKey)) {
			return;
		}
		pendingRequestKey = null;
		SipEvent event;
		try {
			String address = InetAddress.getByName(hostName).getHostAddress();
			serverCache = address;
			event = newEvent(SipEvent.TYPE_RESOLVED);
			event.setHostRequest(hostName, requestKey, pendingSource);
			event.setResolvedIp(address);
		} catch (UnknownHostException e) {
			event = newEvent(SipEvent.TYPE_RESOLVE_FAILED);
			event.setReason("cannot resolve " + hostName);
		}
		report(event);
	}

	/** Drops the attempt in progress: nothing more of it is reported. */
	public void cancel() {
		attempt++;
		pendingRequestKey = null;
	}

	public void resetServerCache() {
		serverCache = null;
	}

	public void prepareRestore() {
		cancel();
		resetServerCache();
	}

	/** Re-reads the settings; no accounts are reported. */
	public void reload() {
		SipSettings.load();
	}

	/** Registers the last loaded account again, as login does. */
	public void restoreSession() {
		if (lastAccount != null) {
			login(lastAccount.getUri(), lastAccount.getPassword(), false, true, true, true);
		}
	}

	private SipEvent newEvent(int type) {
		return new SipEvent(type, uri, protocol, retries);
	}

	private void report(final SipEvent event) {
		lastEvent = event;
		final int reportedAttempt = attempt;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (reportedAttempt != attempt) {
					return;
				}
				for (Listener listener : listeners) {
					listener.onEvent(event);
				}
			}
		});
	}

	private static boolean isSet(String value) {
		return value != null && value.trim().length() > 0;
	}

	private static File file(String name) {
		return new File(SipPaths.dataDirectory, name);
	}
}
