package com.me.xapp.constants;

public class PrefKeys {
	public static final String PREFS_NAME = "xapp_prefs";

	public static final String KEY_AUTO_LOGIN = "auto_login";
	public static final String KEY_APP_STATE = "app_state";

	// The login kinds of this build, with the social network's name and the email domain
	public static final String KEY_EMAIL_LOGIN = "email_login";
	public static final String KEY_DOMAIN_LOGIN = "domain_login";
	public static final String KEY_SSO_LOGIN = "sso_login";
	public static final String KEY_LOCAL_ONLY = "local_only";
	public static final String KEY_MANAGED_ACCOUNT = "managed_account";
	public static final String KEY_SOCIAL_NAME = "social_name";
	public static final String KEY_EMAIL_DOMAIN = "email_domain";
}
