package com.me.xapp.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.me.sipstack.SipConfig;
import com.me.sipstack.model.SipAccount;
import com.me.sipstack.model.SipEvent;
import com.me.xapp.constants.PrefKeys;
import com.me.xapp.service.sys.MainService;

/**
 * The app's state, kept in the preferences so that a STATE_RUNNING left by a process that died
 * is seen at the next start, with the stack and the app's settings.
 */
public class AppState {
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOGIN_PENDING = 1;
	public static final int STATE_RUNNING = 2;

	private static AppState instance;

	private final Context context;
	private final Object lock = new Object();
	private SipConfig sipConfig;
	private EventStore eventStore;

	private AppState(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The first call keeps its context; later calls return the same state. */
	public static synchronized AppState getInstance(Context context) {
		if (instance == null) {
			instance = new AppState(context);
		}
		return instance;
	}

	/** Creates the stack once. The state becomes STATE_RUNNING as soon as the stack reports a registration. */
	public static synchronized void setup() {
		if (instance.sipConfig != null) {
			return;
		}
		instance.eventStore = new EventStore();
		instance.sipConfig = new SipConfig();
		instance.sipConfig.addListener(new SipConfig.Listener() {
			@Override
			public void onAccountLoaded(SipAccount account) {
			}

			@Override
			public void onEvent(SipEvent event) {
				if (event.getType() == SipEvent.TYPE_REG_COMPLETED) {
					synchronized (instance.lock) {
						instance.setState(STATE_RUNNING);
					}
				}
			}
		});
	}

	public Object getLock() {
		return lock;
	}

	public SharedPreferences getPrefs() {
		return context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public int getState() {
		return getPrefs().getInt(PrefKeys.KEY_APP_STATE, STATE_IDLE);
	}

	public void setState(int state) {
		getPrefs().edit().putInt(PrefKeys.KEY_APP_STATE, state).commit();
	}

	public SipConfig getSipConfig() {
		return sipConfig;
	}

	public EventStore getEventStore() {
		return eventStore;
	}

	/** Drops the server address held from earlier logins, so the next login takes the new setting. */
	public void resetServerCache() {
		sipConfig.resetServerCache();
	}

	public void startBackground() {
		context.startService(new Intent(context, MainService.class));
	}

	public boolean isEmailLogin() {
		return getPrefs().getBoolean(PrefKeys.KEY_EMAIL_LOGIN, false);
	}

	public boolean isDomainLogin() {
		return getPrefs().getBoolean(PrefKeys.KEY_DOMAIN_LOGIN, false);
	}

	public boolean isSsoLogin() {
		return getPrefs().getBoolean(PrefKeys.KEY_SSO_LOGIN, false);
	}

	public boolean isLocalOnly() {
		return getPrefs().getBoolean(PrefKeys.KEY_LOCAL_ONLY, false);
	}

	public boolean isManagedAccount() {
		return getPrefs().getBoolean(PrefKeys.KEY_MANAGED_ACCOUNT, false);
	}

	public String getSocialName() {
		return getPrefs().getString(PrefKeys.KEY_SOCIAL_NAME, "");
	}

	public String getEmailDomain() {
		return getPrefs().getString(PrefKeys.KEY_EMAIL_DOMAIN, "");
	}
}
