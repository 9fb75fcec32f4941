/*
 * Runs the sign-in screen: it shows either a sign-up or a log-in fragment in one container and
 * gets the app's API token in one of three ways. A fragment can report a credentials login through
 * onLoginSuccess. A Facebook session can be sent to the backend, with an email asked for through
 * InputDialog when the profile lacks one. A Google Plus connection can lead to an OAuth token
 * fetched by GoogleTokenTask and posted by googleLogin. Each success ends in saveAccessToken,
 * which stores the token, opens ClustersActivity and broadcasts FinishIntroEvent, while
 * resolveFail, isRequestingToken and mConnectionResult coordinate the asynchronous Google
 * callbacks.
 */
package com.synetro.android.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.FacebookLoginRequest;
import com.synetro.android.api.GoogleLoginRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.InputDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.events.InputEnteredEvent;
import com.synetro.android.fragments.LoginFragment;
import com.synetro.android.fragments.SignUpFragment;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.utils.Utils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LoginFragment.LoginListener so the fragment can hand over a credentials token, and
 * the Play services callbacks so this activity receives PlusClient connection results.
 */
public class LoginActivity extends FragmentActivity implements LoginFragment.LoginListener, GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener {
	
	private static final String TERMS_ENDPOINT = "https://photoshare.example/ios/terms/";
	private static final String PRIVACY_ENDPOINT = "https://photoshare.example/ios/privacy/";

	private static final String SIGN_UP_FRAGMENT_TAG = SignUpFragment.class.getName();
	private static final String LOG_IN_FRAGMENT_TAG = LoginFragment.class.getName();
	private static final String TAG = LoginActivity.class.getName();
	/**
	 * Read permissions set on authButton; email is among them because onSessionStateChange reads
	 * the user's email property before logging in.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_friends",
		"email");
	/**
	 * Assigned in onCreate and read by the dialog helpers to build their strings.
	 */
	private static Resources resources;
	private static final String AUTOLOGIN = "autologin";
	/**
	 * Intent extra; when true and the auto-login page has not been opened before, onCreate opens
	 * it in the browser.
	 */
	public static final String CAME_FROM_INTRO = "came_from_intro";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the onEvent methods receive
	 * FinishIntroEvent, InputEnteredEvent and ActionSelectedEvent.
	 */
	private EventBus eventBus = EventBus.getDefault();
	
	private Button facebookSigninButton;
	private Button googleSigninButton;
	private View termsPrivacy;
	private LoginButton authButton;
	
	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Used when GoogleTokenTask launches the recovery intent of a UserRecoverableAuthException;
	 * onActivityResult handles it the same way as REQUEST_CODE_RESOLVE_ERR.
	 */
	private static final int REQUEST_CODE_RESOLVE_USER_ERR = 8000;
	
	/* Client used to interact with Google Servers. */
	private PlusClient mPlusClient;
	
	/* Stores the connection result from onConnectionFailed callbacks so that we can
	 * resolve them when the user clicks sign-in.
	 */
	private ConnectionResult mConnectionResult;
	
	/**
	 * Shown while a user-started Google connection is pending; dismissed when it connects, fails
	 * without resolution, returns a non-OK activity result or yields no token.
	 */
	private ProgressDialog mConnectionProgressDialog;
	
	/**
	 * Set by the button that started the flow and read when tracking, to choose "Signup Result" or
	 * "Login Result" and to measure registrations; onLoginSuccess clears both.
	 */
	private boolean isFacebookSignup = false;
	private boolean isGoogleSignup = false;
	
	/**
	 * When true, onConnectionFailed acts on the failure, either launching its resolution or
	 * showing an error; when false, a failure from the background connect in onStart is only
	 * stored.
	 */
	private boolean resolveFail;
	
	/**
	 * Keeps onConnected from starting a second GoogleTokenTask; reset by setAllFieldsEnabled and
	 * before each deliberate reconnect.
	 */
	private boolean isRequestingToken = false;
	private String googleAccessToken;

	private UiLifecycleHelper uiHelper;	
	
	/**
	 * Keeps showEnterEmailDialog from stacking dialogs when the session state is delivered again,
	 * as onResume does; cleared on a negative answer or a new Facebook attempt.
	 */
	private boolean isPromptingEmail = false;
	
	/**
	 * False only for the first attach from onCreate, so the initial fragment appears without a
	 * slide.
	 */
	private boolean shouldAnimateSignupFragment = false;
	
	private SharedPreferences prefs;
	
	/**
	 * UiLifecycleHelper calls this on every Facebook session state change; all handling is in
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
			Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		eventBus.register(this);
		
		resources = getResources();
		setContentView(R.layout.activity_login);
		
		prefs = ClusterApplication.getInstance().getApplicationPreferences();
		
		// The preference makes the auto-login page open at most once while it stays set.
		boolean hasAttemptedAutoLogin = prefs.getBoolean("has_attempted_auto_login", false);
		
		Intent intent = getIntent();
		
		if (intent != null && !hasAttemptedAutoLogin && intent.getBooleanExtra(CAME_FROM_INTRO, false)) {
			// Written before launching the browser so the attempt is recorded even if this
			// activity is left right away.
			prefs.edit().putBoolean("has_attempted_auto_login", true).commit();
			startAutoLogin();
		}
		
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		
		// The helper must see each lifecycle call to track the Facebook session; onResume,
		// onPause, onActivityResult, onSaveInstanceState and onDestroy forward to it below.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		authButton = (LoginButton) findViewById(R.id.authButton);
		authButton.setReadPermissions(PERMISSIONS);

		resolveFail = false;
		
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Signing in...");
		// This activity is both the connection and the failure listener; the connection itself is
		// started in onStart.
		mPlusClient = new PlusClient.Builder(this, this, this).build();
		
		initializeViews();
		setupListeners();
		
		// The extra defaults to true, so a launch without it shows the sign-up fragment.
		if (intent.getBooleanExtra("signup", true)) {
			attachSignupFragment();
		} else {
			attachLoginFragment();
		}
	}
	
	/**
	 * Opens the auto-login page in the default browser component; the flags keep the browser
	 * screen out of history and recents.
	 */
	private void startAutoLogin() {
        ComponentName cn = Utils.getDefaultBrowserComponent(this);

        String webEndpoint = "https://photoshare.example/autologin";
        
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webEndpoint));
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }
	
	private void initializeViews() {
		facebookSigninButton = (Button) findViewById(R.id.facebook_signin_button);
		googleSigninButton = (Button) findViewById(R.id.google_signin_button);
		termsPrivacy = findViewById(R.id.terms_privacy);
	}
	
	private void setupListeners() {
		facebookSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFacebookLogin();
			}
		});
		
		googleSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleLogin();
				
			}
		});
		
		termsPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsPrivacyDialog();
            }
        });
	}
	
	/**
	 * The LinkedHashMap keeps the terms entry above the privacy entry; the picked value comes back
	 * as an ActionSelectedEvent handled by onEvent below.
	 */
	private void showTermsPrivacyDialog() {

        Map<String, Enum<?>> options = new LinkedHashMap<String, Enum<?>>();

        String termsOfUse = resources.getString(R.string.terms_of_use);
        String privacyPolicy = resources.getString(R.string.privacy_policy);

        options.put(termsOfUse, LoginActivity.TermsOptions.TERMS_OF_USE);
        options.put(privacyPolicy, LoginActivity.TermsOptions.PRIVACY_POLICY);

        ListDialog listDialog = ListDialog.newInstance(options);
        try {
            listDialog.show(getSupportFragmentManager(), "ListDialog");
        } catch (Exception e) {
        }

    }
	
	/**
	 * A commit that throws, which can happen once the activity state has been saved, is reported
	 * as a tracked event instead of ending the activity.
	 */
	public void attachSignupFragment() {
		SignUpFragment signUpFragment = new SignUpFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if (shouldAnimateSignupFragment) {
            ft.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right, R.anim.slide_in_left,
                    R.anim.slide_out_left);
		}

        try {
            ft.replace(R.id.signup_container, signUpFragment, SIGN_UP_FRAGMENT_TAG)
                    .commit();
		} catch (Exception e) {
            Map<String, String> events = new HashMap<String, String>();
            events.put("exception", e.getMessage());
            ClusterApplication.getInstance().trackEvent("AttachSignUpException", events);
		}
		
		// Any later switch back to sign-up slides in.
		shouldAnimateSignupFragment = true;
	}
	
	/**
	 * Always animated, since it is only reached by switching from the first fragment or by an
	 * explicit launch choice.
	 */
	public void attachLoginFragment() {
		LoginFragment loginFragment = new LoginFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);

		try {
            ft.replace(R.id.signup_container, loginFragment, LOG_IN_FRAGMENT_TAG)
                    .commit();
		} catch (Exception e) {
            Map<String, String> events = new HashMap<String, String>();
            events.put("exception", e.getMessage());
            ClusterApplication.getInstance().trackEvent("AttachLoginException", events);
		}
	}
	
	/**
	 * The token is put in preferences and in both API clients before the user information is
	 * loaded, so that request and later ones carry it; the screen is then left.
	 */
	public void saveAccessToken(String accessToken) {
		prefs.edit().putString("oauth_access_token", accessToken).commit();
		ApiRequest.setOauthToken(accessToken);	
        NewApiRequest.getInstance().setAuthToken(accessToken);
		ClusterApplication.getInstance().getUserInformation();
		
		startClustersActivity();
	}
	
	/**
	 * Also receives the event this activity posts from startClustersActivity, so one post closes
	 * this screen and any other registered subscriber.
	 */
	public void onEvent(FinishIntroEvent event) {
		finish();
	}
	
	private void finishIntroActivity() {
		eventBus.post(new FinishIntroEvent());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful resolution retries Google: the stored result is dropped, resolveFail is set
		// so a further failure is shown, any connection is dropped and isRequestingToken is reset
		// so onConnected fetches a token again.
		if ((requestCode == REQUEST_CODE_RESOLVE_ERR || requestCode == REQUEST_CODE_RESOLVE_USER_ERR) && resultCode == RESULT_OK) {
			resolveFail = true;
			mConnectionResult = null;
			if (mPlusClient.isConnected()) {
				mPlusClient.disconnect();
			}
			isRequestingToken = false;
			mPlusClient.connect();
		} else {
			// Any other result, including a cancelled resolution, ends the Google wait; the
			// Facebook helper then receives it, since the SDK's login screen also reports here.
			mConnectionProgressDialog.dismiss();
			setAllFieldsEnabled();
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts the next screen and then closes this one through the FinishIntroEvent broadcast.
	 */
	private void startClustersActivity() {
		Intent intent = new Intent(this, ClustersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		finishIntroActivity();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Needs a stored mConnectionResult. resolveFail is cleared first so a background failure
	 * during the resolution does not launch it again; the outcome returns to onActivityResult. If
	 * the intent cannot be sent, a reconnect produces a fresh result.
	 */
	private void startResolution() {
		try {
			resolveFail = false;
			mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
		} catch (IntentSender.SendIntentException e) {
			mPlusClient.connect();
		}
	}
	
	/**
	 * When not connected, it connects or resolves the stored failure. When already connected, as
	 * after onStart, it reconnects so onConnected runs again with isRequestingToken reset and
	 * fetches a token.
	 */
	private void startGoogleLogin() {
		isGoogleSignup = true;
		isFacebookSignup = false;
		
		if (!mPlusClient.isConnected()) {
			setAllFieldsDisabled();
			mConnectionProgressDialog.show();
			resolveFail = true;
			
			if (mConnectionResult == null) {
				mPlusClient.connect();
			} else {
				startResolution();
			}
		} else {
			isRequestingToken = false;
			resolveFail = true;
			mPlusClient.disconnect();
			setAllFieldsDisabled();
			mPlusClient.connect();
		}
	}
	
	/**
	 * Not cancelable, so the user must press a button; the answer returns as an InputEnteredEvent
	 * carrying REQUEST_CODE_ADD_FACEBOOK_EMAIL.
	 */
	private void showEnterEmailDialog() {
		if (!isPromptingEmail) {
		    InputDialog inputDialog = InputDialog.newInstance(resources
		        .getString(R.string.enter_email_address), resources
		            .getString(R.string.no_facebook_email), resources
		                .getString(R.string.generic_email), resources
		                    .getString(R.string.sign_up), InputDialog.REQUEST_CODE_ADD_FACEBOOK_EMAIL);

		    inputDialog.setCancelable(false);
		    
		    try {
		        inputDialog.show(getSupportFragmentManager(), "InputDialog");
		        isPromptingEmail = true;
		    } catch (Exception e) {
		    }
		}
	}
	
	/**
	 * An opened session triggers a request for the user's profile: with an email the backend login
	 * goes ahead, without one the email dialog is shown, and with no user the session is closed
	 * and an error is shown. A closed session clears the active session, re-enables the fields and
	 * tracks any SDK exception.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		setAllFieldsDisabled();
		if (state.isOpened()) {
			Session.setActiveSession(session);
			Request.executeMeRequestAsync(session,
	            new Request.GraphUserCallback() {
	              @Override
	              public void onCompleted(GraphUser user, Response response) {
	                    if (user != null) {
	                    	String email = (String) user.getProperty("email");
	                    	if (email != null) {
	                    		facebookLogin(session.getAccessToken(),
			        				session.getExpirationDate(), session.getPermissions());
	                    	} else {
	                    		showEnterEmailDialog();
	                    	}
	                    } else {
	                    	session.closeAndClearTokenInformation();
	                    	showErrorDialog(R.string.generic_error);
	                    }
	            }
	          });
		} else if (state.isClosed()) {
			Session.setActiveSession(null);
			setAllFieldsEnabled();
			if (exception != null) {
				
				// Track Generic Facebook SDK Exception
				String s = isFacebookSignup ? "Signup Result" : "Login Result";
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("Kind", "Facebook");
				params.put("Outcome", "Facebook SDK Exception");
				params.put("Exception", exception.toString());
				
				ClusterApplication.getInstance().trackEvent(s, params);
			}
		}
		
		if (exception != null) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Used when the profile already has an email, so none is sent.
	 */
	private void facebookLogin(String facebookAccessToken, Date expirationDate, List<String> permissions) {
		facebookLogin(facebookAccessToken, expirationDate, permissions, null);
	}
	
	/**
	 * The expiration is converted from milliseconds to seconds, for example 90,000 ms becomes 90.
	 * On failure the session is closed so the next attempt starts a new Facebook login, and the
	 * backend's error description is shown when present.
	 */
	private void facebookLogin(String facebookAccessToken, Date expirationDate, List<String> permissions, String email) {
		FacebookLoginRequest request = new FacebookLoginRequest(facebookAccessToken, expirationDate.getTime() / 1000,
			permissions, email);
		request.post(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse response) {
				LoginResponse loginResponse = (LoginResponse) response.getDeserializedResult();
				saveAccessToken(loginResponse.getAccessToken());					
				
				if (isFacebookSignup) {
					ClusterApplication.getInstance().getMobileAppTracker().measureAction("Registration Facebook");
				}
				// Track Cluster's Internal API Success
				
				String s = isFacebookSignup ? "Signup Result" : "Login Result";
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("Kind", "Facebook");
				params.put("Outcome", "Success");
				
				ClusterApplication.getInstance().trackEvent(s, params);
			}

			@Override
			public void onFailure(ApiResponse result) {
				
				// Track Cluster's Internal API Failure
				
				String s = isFacebookSignup ? "Signup Result" : "Login Result";
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("Kind", "Facebook");
				params.put("Outcome", "Cluster API Failure");
				
				ClusterApplication.getInstance().trackEvent(s, params);
				
				setAllFieldsEnabled();
				// Closing also keeps onResume from replaying an opened session into another login.
				Session activeSession = Session.getActiveSession();
				if (activeSession != null) {
					activeSession.closeAndClearTokenInformation();
				}
				LoginResponse errorResponse = (LoginResponse) result.getDeserializedResult();
				if (errorResponse != null && errorResponse.getErrorDescription() != null) {
					showErrorDialog(errorResponse.getErrorDescription());
				} else {
					showErrorDialog(R.string.generic_error);
				}
			}
		});
	}
	
	private void showErrorDialog(int errorMessageId) {
		showErrorDialog(resources.getString(errorMessageId));
	}
	
	/**
	 * Re-enables the fields first, because each error ends the current attempt.
	 */
	private void showErrorDialog(String errorMessage) {
		setAllFieldsEnabled();
		AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources
			.getString(R.string.login), errorMessage);
		
		try {
		    acknowledgementDialog.show(getSupportFragmentManager(), "AcknowledgementDialog");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only one fragment sits in the container, so the sign-up tag is tried before the log-in tag;
	 * clearing isRequestingToken lets a later connection fetch a token again.
	 */
	private void setAllFieldsEnabled() {
		isRequestingToken = false;
		SignUpFragment signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag(SIGN_UP_FRAGMENT_TAG);
		if (signUpFragment != null) {
			signUpFragment.setAllFieldsEnabled();
		} else {
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOG_IN_FRAGMENT_TAG);
			if (loginFragment != null) {
				loginFragment.setAllFieldsEnabled();
			}
		}
	}
	
	private void setAllFieldsDisabled() {
		SignUpFragment signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentByTag(SIGN_UP_FRAGMENT_TAG);
		if (signUpFragment != null) {
			signUpFragment.setAllFieldsDisabled();
		} else {
			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOG_IN_FRAGMENT_TAG);
			if (loginFragment != null) {
				loginFragment.setAllFieldsDisabled();
			}
		}
	}
	
	/**
	 * Posts the token found by GoogleTokenTask with a 0 expiry. On success the default account is
	 * cleared and the client disconnected, so the next Google sign-in starts from a fresh
	 * connection.
	 */
	private void googleLogin() {
		GoogleLoginRequest request = new GoogleLoginRequest(googleAccessToken, 0L, null);
		request.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				LoginResponse loginResponse  = (LoginResponse) response.getDeserializedResult();
				saveAccessToken(loginResponse.getAccessToken());
				if (mPlusClient != null && mPlusClient.isConnected()) {
					mPlusClient.clearDefaultAccount();
					mPlusClient.disconnect();
				}
				
				if (isGoogleSignup) {
					ClusterApplication.getInstance().getMobileAppTracker().measureAction("Registration Google");
				}
				
				// Track Cluster's Internal API Success
				
				String s = isGoogleSignup ? "Signup Result" : "Login Result";
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("Kind", "Google");
				params.put("Outcome", "Success");
				
				ClusterApplication.getInstance().trackEvent(s, params);
			}
			
			@Override
			public void onFailure(ApiResponse result) {
				
				// Track Cluster's Internal API Failure
				
				String s = isGoogleSignup ? "Signup Result" : "Login Result";
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("Kind", "Google");
				params.put("Outcome", "Cluster API Failure");
				
				ClusterApplication.getInstance().trackEvent(s, params);
				
				setAllFieldsEnabled();
				// A 400 response is treated as a rejected Google token: it is invalidated so
				// GoogleAuthUtil does not return the same cached token next time, and the default
				// account is cleared.
				if (result.getResponseCode() == 400) {
					GoogleAuthUtil.invalidateToken(LoginActivity.this, googleAccessToken);
					mPlusClient.clearDefaultAccount();
					showErrorDialog(R.string.google_authentication_error);
				} else {
					showErrorDialog(R.string.generic_error);
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Unregisters from the EventBus, lets the Facebook helper clean up and flushes pending
		// tracked events.
		super.onDestroy();
		eventBus.unregister(this);
		uiHelper.onDestroy();
		ClusterApplication.getInstance().flushEvents();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	protected void onStart() {
		// Connecting on start lets a resolvable failure be stored in mConnectionResult before the
		// Google button is pressed; onStop disconnects again.
		super.onStart();
		if (!mPlusClient.isConnected()) {
			mPlusClient.connect();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mPlusClient.disconnect();
	}
	
	@Override
	public void onResume() {
		// Replays an opened or closed Facebook session so a change made while paused is handled;
		// the null exception means nothing is tracked here.
		super.onResume();
		Session session = Session.getActiveSession();
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onLoginSuccess(String accessToken) {
		isFacebookSignup = false;
		isGoogleSignup = false;
		saveAccessToken(accessToken);
	}
	
	/**
	 * The click on the SDK LoginButton opens the session, and its states arrive in callback;
	 * isPromptingEmail is reset so this attempt can ask for an email.
	 */
	private void startFacebookLogin() {
		isFacebookSignup = true;
		isGoogleSignup = false;
		setAllFieldsDisabled();
		isPromptingEmail = false;
		authButton.performClick();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			mConnectionResult = result;
			if (resolveFail) {
				startResolution();
			}
		} else if (resolveFail || mConnectionProgressDialog.isShowing()) {
			resolveFail = false;
			mConnectionProgressDialog.dismiss();
			showErrorDialog(R.string.generic_error);
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		resolveFail = false;
		mConnectionProgressDialog.dismiss();
		if (mPlusClient != null && !isRequestingToken) {
			new GoogleTokenTask().execute();
			isRequestingToken = true;
		}
	}
	
	@Override
	public void onDisconnected() {
		
	}
	
	/**
	 * Only the email dialog's events are handled. The positive button with input retries the
	 * backend login with that email; any other button closes the session and allows a later
	 * prompt.
	 */
	public void onEvent(InputEnteredEvent inputEnteredEvent) {
		if (inputEnteredEvent.getRequestCode() == InputDialog.REQUEST_CODE_ADD_FACEBOOK_EMAIL) {
			if (inputEnteredEvent.getInputEnteredAction() == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON) {
				Session session = Session.getActiveSession();
				if (session != null && inputEnteredEvent.getInput() != null) {
					facebookLogin(session.getAccessToken(), session.getExpirationDate(), session.getPermissions(),
						inputEnteredEvent.getInput());	
				}
			} else {
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				isPromptingEmail = false;
			}
		}
	}
	
	/**
	 * Only TermsOptions values are acted on; CANCEL and other enum types fall through with no
	 * action.
	 */
	public void onEvent(ActionSelectedEvent actionSelectedEvent) {
        Enum<?> genericAction = actionSelectedEvent
                .getGenericAction();

        if (genericAction instanceof TermsOptions) {
            TermsOptions option = (TermsOptions) genericAction;

            switch (option) {
                case TERMS_OF_USE:
                    startTermsOfUse();
                    break;
                case PRIVACY_POLICY:
                    startPrivacyPolicy();
                    break;
                default:
                    break;
            }

        }
    }
	
	/**
	 * WebViewActivity reads the page address from the "webview_url" extra.
	 */
	private void startPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("webview_url", PRIVACY_ENDPOINT);
        startActivity(intent);
    }

    private void startTermsOfUse() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("webview_url", TERMS_ENDPOINT);
        startActivity(intent);
    }
	
	 /**
	  * Fetches the Google OAuth token off the main thread, since GoogleAuthUtil.getToken blocks; a
	  * null result (IO error or unrecoverable auth error) ends the Google flow with an error dialog.
	  */
	 public class GoogleTokenTask extends AsyncTask<Void, Void, String> {

	        /**
	         * Set when the recovery intent is launched, so onPostExecute shows no error for the
	         * null token; the retry goes through onActivityResult instead.
	         */
	        private boolean isRecovering = false;

	        @Override
	        protected String doInBackground(Void... params) {
	            String token = null;

	            try {
	                // The scope string uses GoogleAuthUtil's "oauth2:" prefix with space-separated
	                // scopes; the account name comes from the connected PlusClient, so the task is
	                // only started from onConnected.
	                String scope = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me email";
	                token = GoogleAuthUtil.getToken(LoginActivity.this,
	                        mPlusClient.getAccountName(), scope);
	            } catch (IOException e) {
	            } catch (UserRecoverableAuthException e) {
	                // Let the user resolve it; onActivityResult then reconnects and retries
	                Intent recover = e.getIntent();
	                isRecovering = true;
	                startActivityForResult(recover, REQUEST_CODE_RESOLVE_USER_ERR);
	            } catch (GoogleAuthException authEx) {
	                // Failure.  The call is not expected to ever succeed so it should not be
	                // retried.
	                authEx.printStackTrace();
	            } 

	            return token;
	        }

	        @Override
	        protected void onPostExecute(String token) {
	            // Kept in the field because googleLogin posts it and its 400 handler invalidates
	            // it.
	            googleAccessToken = token;
	            if (googleAccessToken != null) {
	               googleLogin();
	            } else if (!isRecovering) {
	               mConnectionProgressDialog.dismiss();
	               showErrorDialog(R.string.generic_error);
	            }
	        }

	    }
	 
	 /**
	  * Values used as ListDialog keys for the terms dialog; CANCEL is not offered there.
	  */
	 public enum TermsOptions {
         TERMS_OF_USE, PRIVACY_POLICY, CANCEL
     }
}
