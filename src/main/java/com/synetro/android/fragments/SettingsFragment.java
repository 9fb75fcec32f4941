/*
 * Runs the settings screen: a profile header, entries that open help pages in WebViewActivity, a
 * feedback e-mail chooser and the logout flow. The views are found and their listeners set in
 * onActivityCreated, and the header is refreshed on every resume and on each RefreshProfileEvent
 * from the event bus. Choosing logout hides the button, shows a spinner and unregisters push
 * notifications when a registration id is stored. After that succeeds, or at once when no id is
 * stored, logoutUser clears the stored session, the in-memory tokens, the social sign-ins and the
 * cache, and then returns to the login screen.
 */
package com.synetro.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.UnregisterPushNotificationsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.RefreshProfileEvent;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Prefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.squareup.picasso.Picasso;

public class SettingsFragment extends TabletFragment implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Each page opens inside WebViewActivity, passed through the "webview_url" extra.
     */
    public static final String 	FAQ_ENDPOINT 				= "https://help.example/ios/faq/";
    private static final String PRIVACY_ENDPOINT 			= "https://help.example/ios/privacy/";
    private static final String TERMS_ENDPOINT 				= "https://help.example/ios/terms/";
    private static final String LICENSES_ENDPOINT 			= "https://help.example/ios/licenses/";
    
    /**
     * Recipient and MIME type for the ACTION_SEND intent in sendFeedback.
     */
    private static final String FEEDBACK_EMAIL 				= "feedback@mail.example";
    private static final String EMAIL_TYPE 					= "message/rfc822";
    
	private View profileSection;
	private View sendFeedback;
	private View faq;
	private View licenses;
	private View privacyPolicy;
	private View termsOfUse;
	private View logout;
	private View notifications;
	
	private TextView clusterVersionText;
	private View logoutContainer;
	private View loadingSpinner;
	
    private ImageView avatarPhoto;
    private TextView avatarInitials;
    private TextView fullName;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	    // Shows the title and the up arrow in the action bar.
	    activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Registration is paired with the unregister in onDestroy, so onEvent receives
	    // RefreshProfileEvent for the whole life of the fragment, not only while it is visible.
	    this.eventBus.register(this);
	    
	    this.actionbarTitleResource = R.string.cluster_settings;
	    this.shouldDarkenBackground = true;
	}
	
	@Override
	public void onDestroy() {
	    this.eventBus.unregister(this);
	    
	    super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // The views must be found before the listeners and the version text can use them.
	    this.initializeViews();
	    this.setupListeners();
	    this.setupClusterVersionText();
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    // The header is reloaded on every resume, so changes made on other screens appear here.
	    this.setupUserInformation();
	}

	/**
	 * Initialize all views
	 */
	private void initializeViews() {
		View v = this.getView();
		v.setOnClickListener(null);
		
	    this.notifications = v.findViewById(R.id.notifications);
	    this.avatarPhoto = (ImageView) v.findViewById(R.id.avatar_photo);
	    this.avatarInitials = (TextView) v.findViewById(R.id.avatar_initials);
	    this.fullName = (TextView) v.findViewById(R.id.full_name);
	    this.profileSection = v.findViewById(R.id.profile_section_container);
	    this.sendFeedback = v.findViewById(R.id.send_feedback);
	    this.faq = v.findViewById(R.id.faq);
	    this.licenses = v.findViewById(R.id.licenses);
	    this.privacyPolicy = v.findViewById(R.id.privacy_policy);
	    this.termsOfUse = v.findViewById(R.id.terms_of_use);
	    this.clusterVersionText = (TextView) v.findViewById(R.id.cluster_version_text);
	    this.logoutContainer = v.findViewById(R.id.logout_container);
	    this.logout = v.findViewById(R.id.logout);
	    this.loadingSpinner = v.findViewById(R.id.loading_spinner);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Empties the menu without passing it to the superclass.
	    menu.clear();
	}

	@Override
	protected View getSubView() {
		return LayoutInflater.from(this.context).inflate(R.layout.fragment_settings, null);
	}
	
	private void setupUserInformation() {
		ClusterUser user = ClusterApplication.getInstance().getCurrentUser();

		// With no current user, the header is left as it is.
		if (user == null) return;
		
	    // Without a small avatar URL, a circular placeholder and the initials are shown. Otherwise
	    // the photo is loaded and the initials are hidden; INVISIBLE keeps their layout space.
	    if (user.getAvatarUrls() == null || user.getAvatarUrls().getSmall() == null) {
	    	Picasso.with(this.context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(this.avatarPhoto);
	        this.avatarInitials.setText(user.getNames().getInitials());
	        this.avatarInitials.setVisibility(View.VISIBLE);
	    } else {
	    	Picasso.with(this.context).load(user.getAvatarUrls().getSmall()).transform(new CropCircleTransformation()).into(this.avatarPhoto);
	        this.avatarInitials.setVisibility(View.INVISIBLE);
	    }

	    this.fullName.setText(user.getNames().getFullName());
	}
	
    private void setupListeners() {
        this.notifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This flag belongs to the superclass and is set before the event is posted.
				isAttachingAnother = true;
				attachFragment(ClustersActivity.FRAGMENT_NAME.NOTIFICATIONS_SETTINGS_FRAGMENT);
			}
        });
        
        this.profileSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAttachingAnother = true;
				attachFragment(ClustersActivity.FRAGMENT_NAME.MY_PROFILE_PHOTO_FRAGMENT);
			}
        });

        this.sendFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
        });

        this.faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFaq();
			}
        });

        this.licenses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLicenses();
			}
        });

        this.privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPrivacyPolicy();
			}
        });

        this.termsOfUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTermsOfUse();
			}
        });
        
        this.logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogout();
			}
        });
    }
    
	private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
	    // The enum value itself is the event, and a subscriber on the bus decides which fragment
	    // to show.
	    this.eventBus.post(fragmentName);
	}
	
	private void setupClusterVersionText() {
		// The version number is filled into the formatted resource string.
		this.clusterVersionText.setText(this.resources.getString(R.string.cluster_version, ClusterApplication.getClusterVersionNumber()));
	}

    /**
     * Opens an e-mail chooser for sending feedback
     */
    private void sendFeedback() {
        String feedbackTitle = this.resources.getString(R.string.cluster_feedback);
        String versionText = this.resources.getString(R.string.cluster_version, ClusterApplication.getClusterVersionNumber());
        
        // The body begins with the device model and the OS release, for example "[X - 9] ".
        StringBuilder body = new StringBuilder();
        body.append("[");
        body.append(android.os.Build.MODEL);
        body.append(" - ");
        body.append(android.os.Build.VERSION.RELEASE);
        body.append("] ");
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ FEEDBACK_EMAIL });
        emailIntent.setType(EMAIL_TYPE);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, feedbackTitle + " - " + versionText);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
        // The chooser lets the user pick a mail app, and its title reuses the feedback string from
        // the subject.
        startActivity(Intent.createChooser(emailIntent, this.resources.getString(R.string.cluster_feedback)));
    }

    /**
     * Start the FAQ web page
     */
    private void startFaq() {
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("webview_url", FAQ_ENDPOINT);
        startActivity(intent);
    }
    
    /**
     * Start the Licenses web page
     */
    private void startLicenses() {
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("webview_url", LICENSES_ENDPOINT);
        startActivity(intent);
    }
    
    /**
     * Start the Privacy Policy web page
     */
    private void startPrivacyPolicy() {
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("webview_url", PRIVACY_ENDPOINT);
        startActivity(intent);
    }
    
    /**
     * Start the Terms of Use web page
     */
    private void startTermsOfUse() {
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("webview_url", TERMS_ENDPOINT);
        startActivity(intent);
    }
    
    
    /**
     * Start the logout process
     */
    private void startLogout() {
    	// The button is swapped for a spinner during the asynchronous request; onFailure swaps
    	// them back.
    	this.logoutContainer.setVisibility(View.GONE);
    	this.loadingSpinner.setVisibility(View.VISIBLE);
    	
    	// Null when no id was ever stored, and then no request is sent.
    	String registrationId = ClusterApplication.getInstance().getApplicationPreferences().getString("registration_id", null);
    	this.unregisterPushNotifications(registrationId);
    }
    
    /**
     * Unregister push notifications
     * @param registrationId
     */
    private void unregisterPushNotifications(String registrationId) {
    	// With no registration id, the logout goes straight to the local steps.
    	if (registrationId == null) {
    		this.logoutUser();
    		return;
    	}
    	
    	UnregisterPushNotificationsRequest unregisterPushNotificationsRequest = new UnregisterPushNotificationsRequest(registrationId);
    	unregisterPushNotificationsRequest.post(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse result) {
				// Clears the stored FCM-sent flag before the local logout.
				new Prefs(context).setFcmSent(false);
				logoutUser();
			}

			@Override
			public void onFailure(ApiResponse result) {
				// On failure the user stays logged in, and the button is shown again so the logout
				// can be retried.
				loadingSpinner.setVisibility(View.GONE);
				logoutContainer.setVisibility(View.VISIBLE);
			}
    		
    	});
    }
    
    /**
     * Clear the stored session and return to the login screen
     */
    @SuppressWarnings("deprecation")
	private void logoutUser() {
    	// Clears the current user, the stored credentials, the tokens held in memory, the social
    	// sessions and the cache before leaving.
    	ClusterApplication.getInstance().setUser(null);
    	
    	// Remove OAuth information
    	SharedPreferences.Editor prefsEditor = ClusterApplication.getInstance().getApplicationPreferences().edit();
        // The same editor gathers every put, so each commit writes the earlier puts again along
        // with the new one.
        prefsEditor.putString("oauth_access_token", null).commit();
        prefsEditor.putString("cluster_user_id", null).commit();
        prefsEditor.putBoolean("has_attempted_auto_login", false).commit();
        // Clears the tokens that both request classes hold in memory, in addition to the stored
        // preferences.
        ApiRequest.setOauthToken(null);
        NewApiRequest.getInstance().setAuthToken(null);
        
    	// Log out of facebook
    	if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
        
		// Log out of google
	    final PlusClient mPlusClient = new PlusClient.Builder(this.context, this, this).build();
        if (mPlusClient.isConnected()) {
        	mPlusClient.clearDefaultAccount();
        	mPlusClient.disconnect();
        }
		
		ClusterApplication.getInstance().deleteCache();
        
		// Opens the login screen with CLEAR_TOP and a "finish" extra, then finishes the host; the
		// cast requires context to be an Activity.
		Intent intent = new Intent(this.context, LoginActivity.class);
		intent.putExtra("finish", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ((Activity) this.context).finish();
	}

	/**
	 * PlusClient.Builder needs these listener interfaces, but none of the three callbacks does
	 * anything here.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onDisconnected() {
	}

    /**
     * Called from EventBus when the profile should be refreshed
     * @param refreshProfileEvent
     */
	public void onEvent(RefreshProfileEvent refreshProfileEvent) {
		// The event bus calls onEvent for RefreshProfileEvent, and the header is rebuilt from the
		// current user.
		this.setupUserInformation();
	}

}
