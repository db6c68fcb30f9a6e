/*
 * Runs the sign-in screen. onCreate builds the form, the keyboard-aware layout and the listeners,
 * then registers for SIP config events and two local broadcasts, all of which end up in
 * MessageHandler. A valid sign-in click opens SigningInActivity; when that screen announces itself
 * by broadcast, the handler calls performLogin, which builds the login uri and hands it to the
 * SipConfig. Registration events then retry the login, resolve a host, show a failure in the
 * warning text, or on completion open ContactActivity and finish. If AppState was still running at
 * creation and the intent came from the service, the first loaded account triggers an automatic
 * restore or sign-in.
 */
package com.me.xapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.me.sipstack.SipConfig;
import com.me.sipstack.SipSettings;
import com.me.sipstack.model.SipAccount;
import com.me.sipstack.model.SipEvent;
import com.me.sipstack.model.SipPaths;
import com.me.sipstack.util.SipUriHelper;
import com.me.xapp.state.AppState;
import com.me.xapp.constants.MessageCodes;
import com.me.xapp.constants.PrefKeys;
import com.me.xapp.bridge.SipEventBridge;
import com.me.xapp.bridge.SipEventKeys;
import com.me.xapp.session.SessionController;
import com.me.xapp.report.ReportLogger;
import com.me.xapp.gui.implement.DemoDeviceAdminReceiver;
import com.me.xapp.prefs.ServerPrefKeys;
import com.me.xapp.init.AppInitializer;
import com.me.xapp.product.xface.R;
import com.me.xapp.receiver.BroadcastReceiverImpl;
import com.me.xapp.service.sys.MainService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.a.k;

public class SignInActivity extends Activity {
	static k log = k.a(SignInActivity.class);
	static String mainActivityClassName = "com.wync.me.utils.MainActivity";
    
	
	Context context = null;
	Activity activity;
	
	boolean rememberLogin;
	
	/**
	 * Resolved once when the class loads; xfaceFilesPath appends the files folder to it and
	 * becomes SipPaths.dataDirectory in onCreate.
	 */
	public static File externalStorageDir = Environment
			.getExternalStorageDirectory();
	public static  String xfaceFilesPath = externalStorageDir
			+ "/xface/files/";
    
	DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    private boolean enabled = true;
    
    private TextView versionText, feedbackText;
    AdView adView;
    
    private boolean appStarted = false;
    /**
     * Set when AppState already reports STATE_RUNNING as this activity is created; combined with
     * startedFromService it decides needRestoreApp.
     */
    private boolean appCrashed = false;
    private boolean startedFromService = false;
    /**
     * Read by the account-loaded and registration-completed branches and passed as the
     * APP_WAS_RESTORED extra; the completion branch and the managed-account path clear it.
     */
    private boolean needRestoreApp = false;
	
	private View warningLayout;
	View rootView;
	View footerView;
	ScrollView scrollView;
	TextView warningText;
	
	EditText passwordEdit;
	EditText domainUserEdit;
	private CheckBox showPasswordCheck;
	AutoCompleteTextView usernameEdit;
	CheckBox rememberCheck;
	
	
	private Button signInButton, moreSettingsButton;
	private RadioButton presenceRadio;
	private TextView signInDescText;
	
	/**
	 * accounts and accountNames grow together, one entry per MSG_ACCOUNT_LOADED; accountNames
	 * backs the username suggestions and accounts lets a chosen suggestion fill the password.
	 * Loading the same account twice adds it twice.
	 */
	List<SipAccount> accounts = new ArrayList<SipAccount>();
	List<String> accountNames = new ArrayList<String>();
	
	/**
	 * Order matters here: AppState is set up before its state is read for the crash check, and the
	 * handler, bridge and receiver are built before registerEvents passes them to the config and
	 * the broadcast manager.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppState.getInstance(this);
        AppState.setup();
        
        log.c("Creating MainActivity");
        context = this;
        activity = this;
        
        appStarted = true;
    	log.c("App Started");
    	
    	devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
    	adminComponent = new ComponentName(context,
                DemoDeviceAdminReceiver.class);

        // Extras are null on a launch without extras, so startedFromService stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	startedFromService = extras.getBoolean("STARTED_FROM_SERVICE");
        }
        if (AppState.getInstance(context).getState() == AppState.STATE_RUNNING) {
        	appCrashed = true;
        }
        // Example: a running state with STARTED_FROM_SERVICE true gives needRestoreApp true; if
        // either is false the restore path in MessageHandler never runs.
        needRestoreApp = appCrashed && startedFromService;
        log.c("isAppCrashed: " + appCrashed 
        		+ ", isStartedFromService: " + startedFromService 
        		+ ", isNeedRestoreApp: " + needRestoreApp);
        
        SipPaths.dataDirectory = new File(xfaceFilesPath);
        
        if (!SipPaths.dataDirectory.exists()) {
        	// mkdirs also creates missing parent folders; its result is not checked.
        	SipPaths.dataDirectory.mkdirs();
        	log.c("boolean isTrue: ");
        }
        
        AppInitializer.initialize();
        
        // Must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.layout_main);
        
        rootView = findViewById(R.id.rl_root);
        footerView = findViewById(R.id.rl_footer);
        
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {    public void onGlobalLayout()
        {        
        	Rect r = new Rect();
        	rootView.getWindowVisibleDisplayFrame(r);
        	
        	// heightDiff is the part of the root view not in the visible frame. Example: root
        	// height 2000 with a visible frame 1100 tall gives 900 / 2000 = 0.45, above 0.2, so
        	// the footer hides and the plain background is used; a frame 1900 tall gives 0.05 and
        	// restores the footer.
        	int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
        	if ((double) heightDiff / rootView.getRootView().getHeight() > 0.2) { // if more than 20% of the screen, its probably a keyboard...
        		rootView.setBackgroundResource(R.drawable.loading_bg);
        		footerView.setVisibility(View.GONE);
        	}else {
        		rootView.setBackgroundResource(R.drawable.background_new);
        		footerView.setVisibility(View.VISIBLE);
        	}
        }};
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        
        sessionController = new SessionController(this);
        scrollView = findViewById(R.id.scroll_main_screen);
        
        signInButton = findViewById(R.id.btn_ok);
        moreSettingsButton = findViewById(R.id.btn_more_setting);
        
        presenceRadio = findViewById(R.id.radio_presence);
        
        usernameEdit = findViewById(R.id.login_screen_edittext_username);
        domainUserEdit = findViewById(R.id.login_screen_edittext_domain_user);
        passwordEdit = findViewById(R.id.login_screen_edittext_password);
        rememberCheck = findViewById(R.id.chk_remember_login);
        
        warningLayout = findViewById(R.id.layout_warning);
        warningText = findViewById(R.id.tv_warning);
        
        signInDescText = findViewById(R.id.tv_sign_in_des);
        
        showPasswordCheck = findViewById(R.id.cb_show_password);
        
        versionText = findViewById(R.id.tv_version);
        feedbackText = findViewById(R.id.tv_feedback);

        String version = getAppVersion(this);
        versionText.setText(getString(R.string.internal_pref_version) + " " + version);

        // Underline the feedback link at the bottom of the scroll view
        String raw_text = getString(R.string.btn_sending_feedback);
        SpannableString text_content = new SpannableString(raw_text);
        text_content.setSpan(new UnderlineSpan(), 0, raw_text.length(), 0);
        feedbackText.setText(text_content);


        // The click only checks input and opens SigningInActivity; the login itself starts later
        // in performLogin when MSG_SIGNING_IN_CREATED arrives, which is why events are registered
        // again here first.
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                log.c("btnSignin clicked");

                warningText.setVisibility(View.GONE);

                log.c("handleBtnSigninClicked");

                username = usernameEdit.getText().toString();
                domainUser = domainUserEdit.getText().toString();
                password = passwordEdit.getText().toString();

                rememberLogin = rememberCheck.isChecked();

                // One fixed username, compared ignoring case and surrounding spaces, opens the
                // problem report screen instead of signing in.
                if (username.trim().equalsIgnoreCase("hochiminhfb")){
                    openReportProblem();
                }else if(username.trim().length() <= 0 || password.length()<=0){
                    log.c("email or password is not valid, return");
                }
                else {

                    registerEvents();

                    // The auto-login setting is read but not acted on
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                            PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
                    prefs.getBoolean(
                            PrefKeys.KEY_AUTO_LOGIN, false);

                    Intent intent = new Intent(context, SigningInActivity.class);
                    startActivity(intent);
                }
            }
        });

        showPasswordCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The input type flags occupy separate bits, so adding them equals combining them;
				// only the variation changes between visible and masked text.
				if(isChecked)
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
        
        moreSettingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log.c("Start SettingsActivity");
	            Intent intent = new Intent(context, SettingsActivity.class);
	            startActivity(intent);
			}
		});
        
        presenceRadio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PresenceActivity.class);
				startActivity(intent);
			}
		});
        
        rememberCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only checking the box asks for confirmation: NO unchecks it again, YES leaves it
				// checked, and unchecking shows no dialog.
				if (rememberCheck.isChecked()) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							SignInActivity.this);
					alertDialog.setTitle("Confirm Autologin");
					alertDialog.setMessage("Are you sure you want to enable auto-login ?");
					alertDialog.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							});

					alertDialog.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									rememberCheck.setChecked(false);
								}
							});
					alertDialog.show();
				}
			}
		});
        
        // Call this method to hide keyboard when touch on background of
        // scroll view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);

                // Returning false leaves the touch to the scroll view, so scrolling still works
                // while the keyboard is dismissed.
                return false;
            }
        });
        
        usernameEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String selectedItem = (String)parent.getItemAtPosition(position);
				log.c("selectedItem: " + selectedItem);
				
				// Matches the chosen suggestion to a stored account by uri, ignoring case, and
				// fills the domain field and password from the first match only.
				for (int i = 0; i < accounts.size(); i++) {
					SipAccount account = accounts.get(i);
					if (account != null && account.getUri() != null) {
						if (account.getUri().equalsIgnoreCase(selectedItem)) {
							domainUserEdit.setText(account.getUri());
					        passwordEdit.setText(account.getPassword());
					        break;
						}
					}
				}
					
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
				
			}
		});
        
        feedbackText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log.c("Start ReportProblemActivity");
	            Intent intent = new Intent(context, ReportProblemActivity.class);
	            startActivity(intent);
			}
		});
        // The domain field stays hidden but is still read on each sign-in click.
        domainUserEdit.setVisibility(View.GONE);
        
        // The handler is created on the main thread, so messages from the bridge and the receiver
        // run on the UI thread and may touch views directly.
        messageHandler = new MessageHandler();
        sipEventBridge = new SipEventBridge(this, messageHandler);
        eventReceiver = new BroadcastReceiverImpl(messageHandler);
        
        registerEvents();
        
        // Runs after registerEvents, so the bridge is already a listener on the config when it is
        // initialized.
        AppState.getInstance(this).getSipConfig().initialize();
        
        if (AppState.getInstance(this).isEmailLogin() || AppState.getInstance(this).isDomainLogin()) {
        	usernameEdit.setHint(R.string.sign_in_address_common);
        	
        	String label = signInDescText.getText().toString();
        	// When the label contains a fixed provider name, only that word is swapped for
        	// AppState's social name; otherwise the whole label becomes the common description.
        	if (label.contains("Facebook")) {
            	String replacedWith = label.replace("Facebook", AppState.getInstance(this).getSocialName());
            	signInDescText.setText(replacedWith);
            }else {
            	signInDescText.setText(R.string.sign_in_title_des_common);
            }
        }
        
        // The non-short-circuit & evaluates both AppState checks; the result is the same as with
        // &&.
        boolean loadLocalImage = AppState.getInstance(context).isSsoLogin() & !AppState.getInstance(context).isLocalOnly();
        if (loadLocalImage) {
    		rootView.setBackgroundResource(R.drawable.background_new_xface);
        }

        // Managed, SSO, email and domain accounts also get an unfocusable domain field.
        boolean viewOnly = AppState.getInstance(context).isManagedAccount()
        		|| AppState.getInstance(context).isSsoLogin()
        		|| AppState.getInstance(this).isEmailLogin()
        		|| AppState.getInstance(this).isDomainLogin();
        if (viewOnly) {
        	domainUserEdit.setFocusable(false);
        }

        AppState.getInstance(context).startBackground();
        
        // Posted to the main looper, so the ad load starts one second after creation.
        new Handler().postDelayed(startRunnable, 1000L);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);
		// setIntent lets later getIntent calls see the new intent; onCreate does not run again, so
		// the restore flags keep the values computed at creation.
		setIntent(intent);
		log.c("onNewIntent: " + intent);
	}

	SessionController sessionController;
	
	/**
	 * Starts a thread only to post straight back to the UI thread, so all ad view work below runs
	 * on the main thread; the view stays hidden until its listener callback makes it visible.
	 */
	private Runnable startRunnable = new Runnable() {
		
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Load advertisement
					        adView = findViewById(R.id.adView);
					        adView.setVisibility(View.GONE);
							adView.setAdListener(new AdListener() {
								@Override
								public void a() {
									adView.setVisibility(View.VISIBLE);
									super.a();
								}
							});
							
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
						}
					});
					
				}
			});
			t.start();
		}
	};
	
	SipEventBridge sipEventBridge;
	
	private BroadcastReceiver eventReceiver = null;
	private MessageHandler messageHandler = null;
	
	/**
	 * Unregisters first, so repeated calls from onCreate and from each sign-in click leave the
	 * receiver registered only once, then subscribes the bridge to config events and the receiver
	 * to the two local actions.
	 */
	final void registerEvents() {
		log.c("registerEvents");

		unregisterEvents();
		
		AppState.getInstance(context).getSipConfig()
				.addListener(sipEventBridge);
		
		LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver,
				new IntentFilter("ACTION_SIGNING_ACTIVITY_CREATED"));
		LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver,
				new IntentFilter("ACTION_CANCEL_STARTED"));
	}

	/**
	 * Called on cancel, on completion, on back, on destroy and before every registration, so it
	 * must tolerate running when nothing is registered.
	 */
	private void unregisterEvents() {
		log.c("unregisterEvents");

		AppState.getInstance(context).getSipConfig()
				.removeListener(sipEventBridge);
		
		LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
	}

	/**
	 * Dispatches on msg.what, with payloads read from the bundle under SipEventKeys; codes
	 * matching no branch are ignored.
	 */
	private final class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int msgCode = msg.what;
			Bundle data = msg.getData();

			if (msgCode ==  SipEventBridge.MSG_ACCOUNT_LOADED) {
				// Each loaded account overwrites the form, so with several accounts the last one
				// loaded is shown, and the suggestion adapter is rebuilt over the whole
				// accountNames list.
				SipAccount account = (SipAccount)data.getSerializable(SipEventKeys.KEY_ACCOUNT);
				log.c("processAccountLoaded, uri: " + account.getUri());
			    
	            usernameEdit.setText(account.getUri());
	            passwordEdit.setText(account.getPassword());
	            
	            accounts.add(account);
	            
	            accountNames.add(account.getUri());

	            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SignInActivity.this,
						R.layout.list_autocomplete_item, R.id.user_name, accountNames);

	            usernameEdit.setAdapter(adapter);
	            
	            log.c("processing done");
	            
		        // Managed, SSO, email and domain accounts do not restore; they clear the flag and
		        // sign in again through the normal click path, so completion later opens
		        // ContactActivity as for any login.
		        if (needRestoreApp) {
					log.c("app crashed, also started from service, so auto-login");
					log.c("processAppCrashed");
					
					if (AppState.getInstance(context).isManagedAccount() || AppState.getInstance(context).isSsoLogin()
							|| AppState.getInstance(SignInActivity.this).isEmailLogin() 
							|| AppState.getInstance(SignInActivity.this).isDomainLogin()) {
						log.c("This app does not want to restore");
						
						needRestoreApp = false;
						
						log.c("Manually perform signin click");
						signInButton.performClick();
					}else {
						// prepareRestore and reload run first; restoreSession runs only when the
						// restore setting is on. ContactActivity then opens with APP_WAS_RESTORED
						// true, because the flag is still set.
						log.c("Perform restore app");
						SipConfig sipConfig = AppState.getInstance(context).getSipConfig();
						sipConfig.prepareRestore();
						sipConfig.reload();
						
						if (SipSettings.getBoolean(SipConfig.KEY_RESTORE_ENABLED)) {
							AppState.getInstance(context).getSipConfig().restoreSession();
						}
	
						startContactActivity();
					}
	                
	                // Report value
	                ReportLogger reporter = new ReportLogger(SignInActivity.this);
	                reporter.reportAppRestored(usernameEdit.getText().toString());
				}
				
			}else if (msgCode == MessageCodes.MSG_SIGNING_IN_CREATED) {
				log.c("SigningInActivity is created");
				
				// The login starts only once SigningInActivity exists, so the progress screen is
				// up before any registration event arrives.
				performLogin();

			}else if (msgCode == MessageCodes.MSG_CANCEL_STARTED) {
				log.c("Got event MSG_CANCEL_STARTED");
				// Unregistering before cancel stops this handler receiving further events for the
				// abandoned attempt.
				unregisterEvents();
				
				AppState.getInstance(context).getSipConfig().cancel();
				
			}else if (msgCode == SipEventBridge.MSG_REG_EVENT) {
				final String eventKey = data.getString(SipEventKeys.KEY_EVENT_KEY);
				log.c("Got event CEC_REG_EVENT, key: " + eventKey);
				
				// The message carries only a key; the full event comes from AppState's event
				// store, and a missing event skips every branch.
				SipEvent eventObject = AppState.getInstance(context).getEventStore().getEvent(eventKey);
				log.c("eventObject: " + eventObject);
				
				log.c("processRegEvent, eventObject: " + eventObject);
				if (eventObject != null) {
					int eventType = eventObject.getType();
					if (eventType == SipEvent.TYPE_REG_COMPLETED) {
						// The state check and the steps below run under AppState's lock, and only
						// a STATE_RUNNING app completes the sign-in.
						synchronized (AppState.getInstance(context).getLock()) {
							if (AppState.getInstance(context).getState() == AppState.STATE_RUNNING) {
								log.c("Got event CEC_REG_COMPLETED");

                                // For email and domain login, normalize the login uri and log in to sip with it
                                if (AppState.getInstance(context).isEmailLogin() || AppState.getInstance(SignInActivity.this).isDomainLogin()) {
                                    log.c("login sip");
                                    // Uses the password field value saved by the last click or by
                                    // performLogin.
                                    String normalizedUri = SipUriHelper.normalize(eventObject.getLoginUri());
                                    AppState.getInstance(context).getSipConfig().login(normalizedUri, password, true, false, false, false);
                                }
                                
								unregisterEvents();
								
								// On a restore, ContactActivity was already opened in the
								// account-loaded branch, so it is not opened again; either way the
								// flag is cleared and this screen finishes.
								if (!needRestoreApp) {
									startContactActivity();
									processLoginReport(eventObject);
								}
								needRestoreApp = false;
								finish();
							}
						}
					}else if (eventType == SipEvent.TYPE_RESOLVE_HOST) {
						log.c("Got request to resolve ip");
						
						String hostName = eventObject.getHostName();
						log.c("hostName: " + hostName);
						
						SipConfig sipConfig = AppState.getInstance(context).getSipConfig();
						sipConfig.resolveHost(eventObject.getRequestKey(), hostName);
					}else if (eventType == SipEvent.TYPE_RESOLVED) {
						log.c("request to resolve ip successfully");
						
						String resolvedIp = eventObject.getResolvedIp();
						log.c("resolved ip: " + resolvedIp);
						
						// A result from the XMPP source clears AppState's server cache and becomes
						// the XMPP server setting before any retry.
						if (eventObject.getSource() ==  SipEvent.SOURCE_XMPP) {
							log.c("Update new XMPP server using this IP");
							
							AppState.getInstance(context).resetServerCache();
							
							SipSettings.put(SipConfig.KEY_XMPP_SERVER, resolvedIp);
						}
						
						// Trigger to login (if required)
						if (!eventObject.isHandled()) {
							log.c("login again with resolved ip");
							eventObject.markRetry();
							performLogin();
						}
					}else if (eventType == SipEvent.TYPE_RETRY) {
						log.c("login again because got event id EID_REG_REQUEST_RETRY_COMMON ");
						eventObject.markRetry();
						performLogin();
					}else {
						if (eventType == SipEvent.TYPE_RESOLVE_FAILED) {
							log.c("failed to request resolve ip");
						}
						
						processLoginReport(eventObject);
					}
				}

			}
		}
	}
	
	private boolean isSigningIn = false;
	private List<String> accountUris = new ArrayList<String>();
	private String storedText = null;
	
	@Override
    public void onBackPressed() {
		log.c("stopMainService");
		stopService(new Intent(SignInActivity.this,MainService.class));
        log.c("MainService stopped");
    	sessionController.stop();
    	unregisterEvents();
        finish();
    	System.exit(0);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true still lets the menu be shown.
        return true;
    }

	@Override
    public void onResume() {
        // adView is null until startRunnable has run, so lifecycle calls before then are skipped.
        if (adView != null) {
			adView.c();
		}
       
		super.onResume();
       
       log.c("onResume");
    }
    
    @Override
    public void onPause() {
        if (adView != null) {
			adView.b();
		}
       super.onPause();
       
       log.c("onPause");
    }

    @Override
    public void onDestroy() {

        if (adView != null) {
			adView.a();
		}
		super.onDestroy();
	    
	   log.c("onDestroy");
	    
	   unregisterEvents();
	    
       finish();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
       log.c("onStart");
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
	}
    
    /**
     * The APP_WAS_RESTORED extra carries the current flag: true from the restore path, false after
     * an ordinary login.
     */
    private void startContactActivity() {
		log.c("startContactActivity, isNeedRestoreApp: " + needRestoreApp);

		Intent intent = new Intent(context, ContactActivity.class);
		
		intent.putExtra("APP_WAS_RESTORED", needRestoreApp);

		startActivity(intent);
	}
    
    final void openReportProblem() {
        Intent intent = new Intent(context, ReportProblemActivity.class);
        startActivity(intent);
    }

    /**
     * Falls back to "1" when the package lookup throws.
     */
    private static String getAppVersion(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                   .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.v("log", e.getMessage());
            versionName = "1";
        }
        return versionName;
    }
   
	/**
	 * Set by the sign-in click and overwritten, trimmed, by performLogin; password is reused for
	 * the email and domain login on completion.
	 */
	String username;
	String domainUser;
	String password;
	
	private void performLogin() {
		log.c("performLogin");

		AppState appState = AppState.getInstance(context);
        // The state becomes STATE_LOGIN_PENDING before the login call.
        appState.setState(AppState.STATE_LOGIN_PENDING);
        
        username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        // Without an "@" this is the same trimmed text as username; with one it becomes the
        // normalized address.
        String usernameNoUri = usernameEdit.getText().toString().trim();
        //user entered a valid sip address, we just use it for login.
        if (username.contains("@")) {
			usernameNoUri = SipUriHelper.normalize(username);
        }
        
        /* Check if username is a sequence of number? */
        String uri;
        {
			// The digit check only changes the result when the input has an "@": then a normalized
			// value made only of digits is used, otherwise the raw trimmed text. Example: "+123"
			// drops the plus, leaves "123", all digits, so the check is true; empty text stays
			// false.
			boolean isSequenceOfNumber = false;

			String phone = usernameNoUri;
			if (phone == null) {
				isSequenceOfNumber = false;
			} else {
				phone = phone.trim();
				if (phone.startsWith("+")) {
					phone = phone.substring(1);
				}

				/* Check if number is sequence of digits */
				if (phone.length() > 0) {
					isSequenceOfNumber = true;
					for (int i = 0; i < phone.length(); i++) {
						if (!Character.isDigit(phone.charAt(i))) {
							isSequenceOfNumber = false;
							break;
						}
					}
				}
			}

			if (isSequenceOfNumber) {
				uri = usernameNoUri;
			} else {
				uri = usernameEdit.getText().toString().trim();
			}
        }
        
        // Email and domain logins use the normalized uri for addresses in their own domain
		if (appState.isEmailLogin() || appState.isDomainLogin()) {
			String address = username;
			String emailDomain = "@" + appState.getEmailDomain();
			if (address.contains(emailDomain)) {
				uri = usernameNoUri;
			}
        }
        
        String lastPassword = passwordEdit.getText().toString().trim();

        // A stored XMPP server IP replaces the setting before every login, after clearing the
        // server cache; with none stored the current setting is kept.
        String xmppServerIp = AppState.getInstance(context).getPrefs().getString(ServerPrefKeys.KEY_XMPP_SERVER_IP, null);
        log.c("xmppServerIp stored: " + xmppServerIp);
        
        if (xmppServerIp != null) {
        	AppState.getInstance(context).resetServerCache();
        	SipSettings.put(SipConfig.KEY_XMPP_SERVER, xmppServerIp);
        	
        	log.c("update PJSUA_API_CFG_XMPP_SERVER to: " + xmppServerIp);
        }

		AppState.getInstance(context).getSipConfig().login(uri, lastPassword, false, true, true, true);
	}
	
	/**
	 * Builds one description from the event, then reports by type: nothing for TYPE_REG_START,
	 * success for completion (plus a slow-login failure when it applies), and failure for the rest
	 * except wrong passwords. A null event does nothing.
	 */
	private void processLoginReport(SipEvent eventObject) {
		log.c("processLoginReport, eventObject: " + eventObject);
		
		ReportLogger reporter = new ReportLogger(context);

		if (eventObject != null) {
			
			int eventType = eventObject.getType();
			int retryCount = eventObject.getRetryCount();
			
			String eventId = eventObject.getEventId();
			String protocol = eventObject.getProtocol();
			String reason = eventObject.getReason();
			String resolvedIp = eventObject.getResolvedIp();
			
			// Example: protocol "SIP", retry count 2, event id "E1", no reason or IP gives
			// "Protocol: SIP, retryCount: 2, eventId: E1, " then details, reg time and
			// serverIpStored, the last shown as "null" when no IP is stored.
			String desc = "Protocol: " + protocol;
			if (retryCount > 0) {
				desc = desc + ", retryCount: " + retryCount;
			}
			desc = desc + ", eventId: " + eventId;
			
			if (reason != null) {
				desc = desc + ", reason: " + reason;
			}
			
			if (resolvedIp != null) {
				desc = desc+ ", resolved ip: " + resolvedIp;
			}
			
			desc = desc + ", " + eventObject.getDetails();
			desc = desc+ ", reg time: " + eventObject.getRegTime();

			String xmppServerIp = AppState.getInstance(context).getPrefs().getString(ServerPrefKeys.KEY_XMPP_SERVER_IP, "null");
			desc = desc + ", serverIpStored: " + xmppServerIp;
			
			log.c("desc: " + desc);
			
			if (eventType == SipEvent.TYPE_REG_START) {
				// Login start is not reported
			}else if (eventType == SipEvent.TYPE_REG_COMPLETED) {
				int contactCount = eventObject.getContactCount();
				
				desc = desc + ", cotact count: " + contactCount;
				
				log.c("report success");
				reporter.reportSuccess(ReportLogger.CATEGORY_LOGIN, desc);

				long slowConnectMs = eventObject.getSlowConnectMs();
				long slowRegisterMs = eventObject.getSlowRegisterMs();

				// The checks are strict. Example: connect 16000 ms with register 5000 ms is
				// reported slow; exactly 15000 ms is not. The success report is sent either way.
				if (slowConnectMs > 15000L
						|| slowRegisterMs > 20000L) {
					log.c("report login slow");
					reporter.reportFailure(ReportLogger.CATEGORY_SLOW_LOGIN, desc);
				}

			}else {

				
				if (eventType != SipEvent.TYPE_WRONG_PASSWORD) {
					log.c("report failed");
					reporter.reportFailure(ReportLogger.CATEGORY_LOGIN, desc);
				}else {
					log.c("don't report wrong password issues");
				}
				
				/* Update UI */
				String notifyText = context.getString(R.string.sign_in_wrong_cred);

                /* Show a suggestion to the user when an email login fails */
				if (AppState.getInstance(context).isEmailLogin() || AppState.getInstance(context).isDomainLogin()) {

                    notifyText = "Your email, password maybe not correct; \n or your account setting prevented this login, please change it by referring to: <a href=\"https://support.google.com/accounts/answer/6010255\">this tutorial</a> and try again";
				}
				
				if (eventType != SipEvent.TYPE_WRONG_PASSWORD) {
					notifyText = context.getString(R.string.sign_in_unknow_problem);
				}
				
				log.c("notify content: " + notifyText);
				warningText.setVisibility(View.VISIBLE);
				// Support web links which the user can open in a browser
				warningText.setText(Html.fromHtml(notifyText));
				warningText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
}
