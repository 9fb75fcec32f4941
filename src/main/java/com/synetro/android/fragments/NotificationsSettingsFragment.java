/*
 * Loads a user's notification preferences, lets them switch email and push alerts on or off for
 * four kinds of events, and saves or discards the changes. When the activity is created, the
 * fragment finds its spinner and list, reads the row labels, and requests the user's details. If
 * the request succeeds, it stores the returned settings and builds an adapter that holds its own
 * ClusterSettings built from them. Taps on a row's icons change that adapter-held object. Done
 * posts it and closes the screen if the post succeeds, while Cancel just closes the screen.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.SetUserDetailsRequest;
import com.synetro.android.models.ClusterSettings;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.UserDetailsResponse;

public class NotificationsSettingsFragment extends SettingsBaseFragment {

	/**
	 * Row labels from resources. The list shows one row per entry, but only positions 0 to 3 are
	 * tied to settings flags.
	 */
	private String[] settingsNames;
	private ProgressBar loadingSpinner;
	/**
	 * Holds the settings from the fetch, then the adapter's edited object once a save starts.
	 */
	private ClusterSettings settings;
	private ListView settingsList;
	private NotificationsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasDarkened = true;
		actionbarTitleResource = R.string.notification_preferences;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Initialize views
		initializeViews();
		// Loaded before the fetch starts, because the success callback hands these labels to the
		// adapter.
		settingsNames = getResources().getStringArray(R.array.settings_names);

		// Make requests for data
		fetchClusterSettings();
	}

	@Override
	protected View getSubView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.fragment_notifications, null);
	}

	private void initializeViews() {
		View rootView = getView();
		// Passing null still makes the root view clickable, so taps on it are consumed instead of
		// reaching views behind the fragment.
		rootView.setOnClickListener(null);
		loadingSpinner = (ProgressBar) rootView.findViewById(R.id.loading_spinner);
		settingsList = (ListView) rootView.findViewById(R.id.settings_list);
	}

	/*----------------------------------------------
	 * API Request functions
	 *--------------------------------------------*/

	private void fetchClusterSettings() {
		new GetUserDetailsRequest().get(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse result) {
				// The list is built only after the fetch succeeds. On failure a message is shown
				// and the screen closes, so it can be opened again to retry.
				UserDetailsResponse r = (UserDetailsResponse) result.getDeserializedResult();
				setSettings(r.getSettings());
				setupSettingsList();
			}

			@Override
			public void onFailure(ApiResponse result) {
				// The response may arrive after the fragment has lost its context, so the toast is
				// skipped then. removeSelf makes the same check.
				if (context != null) Toast.makeText(context, "Unable to load settings", Toast.LENGTH_SHORT).show();
				removeSelf();
			}
		});
	}

	private void setSettings(ClusterSettings settings) {
		this.settings = settings;
	}

	private void setupSettingsList() {
		loadingSpinner.setVisibility(View.GONE);
		settingsList.setVisibility(View.VISIBLE);

		adapter = new NotificationsAdapter(context, settingsNames, settings);
		settingsList.setAdapter(adapter);
	}

	private void saveUserSettings() {
		// Depends on the list having been built, since adapter is only assigned after a successful
		// fetch. Of the request's four arguments, only the settings are given.
		settings = adapter.getSettings();
		new SetUserDetailsRequest(null, null, null, settings).post(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse result) {
				Toast.makeText(context, "Updated settings", Toast.LENGTH_SHORT).show();
				removeSelf();
			}

			@Override
			public void onFailure(ApiResponse result) {
				// On failure the screen stays open with the edits still in the adapter, so Done
				// can be pressed again.
				Toast.makeText(context, "Unable to update settings", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void removeSelf() {
		// Closes by sending a back press to the host, which assumes the stored context is an
		// Activity.
		if (context != null) ((Activity)context).onBackPressed();
	}

	/*----------------------------------------------
	 * AUXILIARY CLASSES
	 *--------------------------------------------*/

	static class NotificationRowHolder {
		/**
		 * Cached per row view, so recycled rows skip the findViewById lookups.
		 */
		TextView notificationNameField;
		ImageView emailNotification;
		ImageView phoneNotification;
	}

	public class NotificationsAdapter extends BaseAdapter {

		Context context;
		private String[] settingsNames;
		/**
		 * The single object that every row reads from and every toggle writes to; getSettings
		 * hands it out for saving.
		 */
		private ClusterSettings settingsCopy;

		public NotificationsAdapter(Context context, String[] notificationNames, ClusterSettings settings) {
			this.context = context;
			this.settingsNames = notificationNames;
			setSettings(settings);
		}

		public ClusterSettings getSettings() {
			return settingsCopy;
		}

		public void setSettings(ClusterSettings settings) {
			// Built through ClusterSettings's constructor from the given settings. Edits go to
			// this object, not to the fragment's field, until a save copies the reference over.
			settingsCopy = new ClusterSettings(settings);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows themselves take no taps or selection; only the two icons in each row respond.
			return false;
		}

		@Override
		public int getCount() {
			return settingsNames.length;
		}

		@Override
		public String getItem(int position) {
			return settingsNames[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so nothing here relies on item ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotificationRowHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.notification_settings_row_item, parent, false);
				holder = new NotificationRowHolder();
				holder.notificationNameField = (TextView) convertView.findViewById(R.id.notification_name);
				holder.emailNotification = (ImageView) convertView.findViewById(R.id.email_notification);
				holder.phoneNotification = (ImageView) convertView.findViewById(R.id.phone_notification);
				convertView.setTag(holder);
			} else {
				holder = (NotificationRowHolder) convertView.getTag();
			}

			holder.notificationNameField.setText(getItem(position));
			// The position picks the event kind: 0 photos added, 1 members added, 2 messages, 3
			// favorites. The labels in settingsNames must follow this order. For example, row 2
			// shows isEnableMailMessages on the email icon and isEnablePushMessages on the phone
			// icon.
			switch (position) {
				case 0:
					holder.emailNotification.setSelected(settingsCopy.isEnableMailPhotosAdded());
					holder.phoneNotification.setSelected(settingsCopy.isEnablePushPhotosAdded());
					break;
				case 1:
					holder.emailNotification.setSelected(settingsCopy.isEnableMailMembersAdded());
					holder.phoneNotification.setSelected(settingsCopy.isEnablePushMembersAdded());
					break;
				case 2:
					holder.emailNotification.setSelected(settingsCopy.isEnableMailMessages());
					holder.phoneNotification.setSelected(settingsCopy.isEnablePushMessages());
					break;
				case 3:
					holder.emailNotification.setSelected(settingsCopy.isEnableMailFavorites());
					holder.phoneNotification.setSelected(settingsCopy.isEnablePushFavorites());
					break;
				default:
					break;
			}

			// Fresh listeners are attached on every bind because a recycled view may last have
			// shown another position; keeping the old listener would flip another row's flag.
			holder.emailNotification.setOnClickListener(new EmailNotificationClickListener(position));
			holder.phoneNotification.setOnClickListener(new PhoneNotificationClickListener(position));

			return convertView;
		}

		public class EmailNotificationClickListener implements View.OnClickListener {

			private int position;

			public EmailNotificationClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// The icon flips its own selected state instead of waiting for a redraw. It stays
				// in step with the flag because getView set both from the same value.
				v.setSelected(!v.isSelected());
				switch (position) {
					case 0:
						settingsCopy.setEnableMailPhotosAdded(!settingsCopy.isEnableMailPhotosAdded());
						break;
					case 1:
						settingsCopy.setEnableMailMembersAdded(!settingsCopy.isEnableMailMembersAdded());
						break;
					case 2:
						settingsCopy.setEnableMailMessages(!settingsCopy.isEnableMailMessages());
						break;
					case 3:
						settingsCopy.setEnableMailFavorites(!settingsCopy.isEnableMailFavorites());
						break;
					default:
						break;
				}
				// Runs after every tap, including taps on rows past position 3 that change no
				// flag.
				showDoneCancel();
			}

		}

		public class PhoneNotificationClickListener implements View.OnClickListener {

			private int position;

			public PhoneNotificationClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Mirrors the email listener, but for the push flags behind the phone icon.
				v.setSelected(!v.isSelected());
				switch (position) {
					case 0:
						settingsCopy.setEnablePushPhotosAdded(!settingsCopy.isEnablePushPhotosAdded());
						break;
					case 1:
						settingsCopy.setEnablePushMembersAdded(!settingsCopy.isEnablePushMembersAdded());
						break;
					case 2:
						settingsCopy.setEnablePushMessages(!settingsCopy.isEnablePushMessages());
						break;
					case 3:
						settingsCopy.setEnablePushFavorites(!settingsCopy.isEnablePushFavorites());
						break;
					default:
						break;
				}
				showDoneCancel();
			}

		}

	}

	/*----------------------------------------------
	 * Action Bar overrides
	 *--------------------------------------------*/

	@Override
	protected void onActionBarDoneClicked() {
		// Sends whatever the adapter holds, even if no toggle was changed.
		saveUserSettings();
	}

	@Override
	protected void onActionBarCancelClicked() {
		// Leaves without posting, so the server keeps its stored settings.
		removeSelf();
	}

}
