/*
 * Shows a settings screen for one space (a Cluster) and turns the user's edits into API requests.
 * The cluster and an optional list of permission-setting strings arrive through the arguments
 * bundle and are read in onActivityCreated, which fills the views before onResume attaches their
 * listeners, so the initial values send no requests. Each permission switch updates the shared
 * clusterPermissionSettings list in place and posts the whole list; on failure the
 * isRevertingSwitch flag lets the switches be reset without sending again. Leaving, archiving and
 * member or cover-photo screens go through confirmation dialogs and event-bus posts, and results
 * come back through the two onEvent callbacks.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.ApiRequest.ApiResponseListener;
import com.synetro.android.api.ArchiveClusterRequest;
import com.synetro.android.api.EditClusterPermissionSettingsRequest;
import com.synetro.android.api.EditClusterRequest;
import com.synetro.android.api.LeaveClusterRequest;
import com.synetro.android.api.MuteClusterRequest;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachAddMembersFragmentEvent;
import com.synetro.android.events.AttachChooseCoverPhotoFragmentEvent;
import com.synetro.android.events.AttachClusterMembersFragmentEvent;
import com.synetro.android.events.ClusterDeletedEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent.SelectedButton;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.Cluster.ClusterPermissions;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse.ClusterPermissionSettings;

import java.util.ArrayList;

public class SpaceSettingsFragment extends SettingsBaseFragment {

	/**
	 * Keys into the arguments bundle; newInstance writes the cluster and permission-settings
	 * entries, and onActivityCreated reads all three.
	 */
	private final static String CLUSTER = "cluster_object";
	private final static String CLUSTER_PERMISSION_SETTINGS = "cluster_permission_settings";
	private final static String CLUSTER_MEMBERS = "cluster_members";
	
	private View editPermissionsTitle;
	private View editPermissionsContainer;
	private Switch editGroupSwitch;
	private Switch inviteMembersSwitch;
	private Switch postContentSwitch;
	private EditText clusterNameField;
	private TextView membersCount;
	private View inviteMembers;
	private View changeCoverPhoto;
	private View shareLargeGroup;
	private View backupMedia;
	private Switch alertsSwitch;
	private View leaveCluster;
	/**
	 * Passed unchanged into AttachAddMembersFragmentEvent when the invite-members row is tapped.
	 */
	private ArrayList<ClusterMember> clusterMembers;
	/**
	 * Edited in place by the three permission switches and sent whole with every permission
	 * request; when null the permission section is hidden and no permission request is sent.
	 */
	private ArrayList<String> clusterPermissionSettings;
	private Cluster cluster;
	/**
	 * True only while code sets a switch back to stored state; every switch handler returns at
	 * once while it is set, so a programmatic reset does not send a new request.
	 */
	private boolean isRevertingSwitch;

	/**
	 * Any change to the name field, typed or set by code while the watcher is attached, brings up
	 * the done/cancel actions; it is kept as a field so onPause can remove the same instance that
	 * onResume added.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			showDoneCancel();
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Suppress new message button
		menu.clear();
	}

	/**
	 * Builds the fragment with the cluster and the permission-setting strings serialized into its
	 * arguments; a null settings list still makes the key present, and onActivityCreated then
	 * reads null and hides the permission controls.
	 */
	public static SpaceSettingsFragment newInstance(Cluster cluster, ArrayList<String> clusterPermissionSettings) {
		SpaceSettingsFragment clusterSettingsFragment = new SpaceSettingsFragment();
		Bundle args = new Bundle();
		clusterSettingsFragment.setArguments(args);
		args.putSerializable(CLUSTER, cluster);
		args.putSerializable(CLUSTER_PERMISSION_SETTINGS, clusterPermissionSettings);
		return clusterSettingsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole life, not just while visible, so the onEvent
		// callbacks can arrive while the view is destroyed; onDestroy unregisters it.
		eventBus.register(this);
		actionbarTitleResource = R.string.settings;
		shouldDarkenBackground = true;
	}

	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}

	@Override
	protected View getSubView() {
		// Hide the new message button
		eventBus.post(new TogglePostButtonEvent(true));

		// Inflated without a parent; the base class decides where the view goes.
		return LayoutInflater.from(context).inflate(R.layout.fragment_space_settings, null);
	}

	@Override
	public void onDestroyView() { 
		super.onDestroyView();
		// Posted with the paired value to the one sent in getSubView, when this view is torn down.
		eventBus.post(new TogglePostButtonEvent(false, true));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();

		if(args != null) {
			// The cluster from the arguments is used only if setCluster has not supplied one
			// already, so a cluster received through ClusterSettingsUpdatedEvent is not replaced
			// by the older copy in the bundle.
			if(args.containsKey(CLUSTER)) {
				clusterMembers = (ArrayList<ClusterMember>) args.get(CLUSTER_MEMBERS);
				if(cluster == null) {
					cluster = (Cluster) getArguments().get(CLUSTER);
				}
			}
			if(args.containsKey(CLUSTER_PERMISSION_SETTINGS)) {
				clusterPermissionSettings = (ArrayList<String>) args.get(CLUSTER_PERMISSION_SETTINGS);
			}
		}

		// Views must be looked up before setupClusterSettings, which dereferences every one of
		// them and also needs cluster to be non-null.
		initializeViews();
		setupClusterSettings();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are attached here and not during setup, so the setChecked and setText calls in
		// setupClusterSettings fire no handlers. Switch listeners are replaced on each resume, and
		// the text watcher is removed in onPause so it is never attached twice.
		setupListeners();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with addTextChangedListener in setupListeners; without this removal each resume
		// would add another copy of the same watcher.
		clusterNameField.removeTextChangedListener(textWatcher);

		// Hide the keyboard
		hideKeyboard();
	}

	private void initializeViews() {
		View v = getView();

		// setOnClickListener makes the view clickable even with a null listener, so the root takes
		// touches instead of passing them to views behind it.
		v.setOnClickListener(null);

		editPermissionsTitle = v.findViewById(R.id.edit_permissions_title);
		editPermissionsContainer = v.findViewById(R.id.edit_permissions_container);
		editGroupSwitch = (Switch) v.findViewById(R.id.edit_group_switch);
		inviteMembersSwitch = (Switch) v.findViewById(R.id.invite_members_switch);
		postContentSwitch = (Switch) v.findViewById(R.id.post_content_switch);
		clusterNameField = (EditText) v.findViewById(R.id.cluster_name);
		membersCount = (TextView) v.findViewById(R.id.members_count);
		inviteMembers = v.findViewById(R.id.invite_members);
		changeCoverPhoto = v.findViewById(R.id.change_cover_photo);
		shareLargeGroup = v.findViewById(R.id.share_large_group);
		backupMedia = v.findViewById(R.id.backup_media);
		alertsSwitch = (Switch) v.findViewById(R.id.alerts_switch);
		leaveCluster = v.findViewById(R.id.leave_cluster);

		// Make sure the cluster name textview doesn't get focus right away
		clusterNameField.clearFocus();
	}

	private void setupClusterSettings() {
		// The permission-settings list decides whether the section exists at all; when it is
		// present the switches are set from it before the listeners exist.
		if(clusterPermissionSettings != null) {
			showEditPermissionSettings();
			setupEditPermissionsSettings();
		} else {
			hideEditPermissionSettings();
		}

		setupClusterName();
		setupMembersCount();
		setupAlertsSwitch();
		setupPermissions();
	}

	private void setupClusterName() {
		if(cluster.getName() != null) {
			clusterNameField.setText(cluster.getName());
		}
	}

	private void setupMembersCount() {
		// With zero members, or before views are looked up (setCluster can run earlier), the label
		// is left as it is.
		if(cluster.getMembersCount() > 0 && membersCount != null) {
			membersCount.setText(resources.getString(R.string.x_members, 
					cluster.getMembersCount()));
		} 
	}

	private void showEditPermissionSettings() {
		editPermissionsTitle.setVisibility(View.VISIBLE);
		editPermissionsContainer.setVisibility(View.VISIBLE);
	}

	private void hideEditPermissionSettings() {
		editPermissionsTitle.setVisibility(View.GONE);
		editPermissionsContainer.setVisibility(View.GONE);
	}

	private void setupEditPermissionsSettings() {
		if(clusterPermissionSettings != null) {
			// Each switch is on exactly when the list holds its setting string; e.g. a list
			// holding only the POST value gives edit off, invite off, post on.
			if(clusterPermissionSettings.contains(ClusterPermissionSettings.EDIT_METADATA.getValue())) {
				editGroupSwitch.setChecked(true);
			} else {
				editGroupSwitch.setChecked(false);
			}
			if(clusterPermissionSettings.contains(ClusterPermissionSettings.MANAGE_MEMBERS.getValue())) {
				inviteMembersSwitch.setChecked(true);
			} else {
				inviteMembersSwitch.setChecked(false);
			}
			if(clusterPermissionSettings.contains(ClusterPermissionSettings.POST.getValue())) {
				postContentSwitch.setChecked(true);
			} else {
				postContentSwitch.setChecked(false);
			}
		}
	}

	private void setupPermissions() {
		ArrayList<String> clusterPermissions = cluster.getPermissions();

		// Each control is enabled only when the cluster's own permission list holds the matching
		// value, and disabled otherwise; the list must be non-null.
		if(clusterPermissions.contains(ClusterPermissions.EDIT_NAME.getValue())) {
			clusterNameField.setEnabled(true);
		} else {
			clusterNameField.setEnabled(false);
		}
		if(clusterPermissions.contains(ClusterPermissions.EDIT_BANNER.getValue())) {
			changeCoverPhoto.setEnabled(true);
		} else {
			changeCoverPhoto.setEnabled(false);
		}
		if(clusterPermissions.contains(ClusterPermissions.ARCHIVE.getValue())) {
			backupMedia.setEnabled(true);
		} else {
			backupMedia.setEnabled(false);
		}
		if(clusterPermissions.contains(ClusterPermissions.INVITE_MEMBERS.getValue())) {
			inviteMembers.setEnabled(true);
		} else {
			inviteMembers.setEnabled(false);
		}
		if(clusterPermissions.contains(ClusterPermissions.MANAGE_INVITATION_CODE.getValue())) {
			shareLargeGroup.setEnabled(true);
		} else {
			shareLargeGroup.setEnabled(false);
		}
	}

	private void setupAlertsSwitch() {
		// The switch shows the inverse of the muted flag: a muted cluster shows alerts off.
		if(cluster.isMuted()) {
			alertsSwitch.setChecked(false);
		} else {
			alertsSwitch.setChecked(true);
		}
	}

	private void setupListeners() {
		// Edit Group Switch
		editGroupSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateEditGroupPermissionSetting(isChecked);
			}
		});

		// Invite Members Switch
		inviteMembersSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateInviteMembersPermissionSetting(isChecked);
			}
		});

		// Post Content Switch
		postContentSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updatePostContentPermissionSetting(isChecked);
			}
		});

		clusterNameField.addTextChangedListener(textWatcher);

		membersCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before posting the event so the base class knows another
				// fragment is being attached on top of this one.
				isAttachingAnother = true;
				attachClusterMembersFragment();
			}
		});

		inviteMembers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isAttachingAnother = true;
				attachInviteMembersFragment();
			}
		});

		changeCoverPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				eventBus.post(new AttachChooseCoverPhotoFragmentEvent(false));
			}
		});

		shareLargeGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment name enum value itself is posted as the event.
				eventBus.post(ClustersActivity.FRAGMENT_NAME.INVITATION_LINK_FRAGMENT);
			}
		});
		
		backupMedia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmBackupMedia();
			}
		});

		// Alerts Switch
		alertsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				muteUnmuteCluster(isChecked);
			}
		});

		leaveCluster.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveClusterConfirmation();
			}
		});
	}

	/**
	 * Turning the switch on appends the value and turning it off removes it, then the whole list
	 * is sent; the setting is passed along so a failed request can be undone.
	 */
	private void updateEditGroupPermissionSetting(boolean isEnabled) {
		if(isRevertingSwitch) return;
		String editMetadataPermissionString = ClusterPermissionSettings.EDIT_METADATA.getValue();
		if(isEnabled) {
			clusterPermissionSettings.add(editMetadataPermissionString);
		} else {
			if(clusterPermissionSettings.contains(editMetadataPermissionString)) {
				clusterPermissionSettings.remove(editMetadataPermissionString);
			}
		}

		updateClusterPermissionSettings(ClusterPermissionSettings.EDIT_METADATA);
	}

	private void updateInviteMembersPermissionSetting(boolean isEnabled) {
		if(isRevertingSwitch) return;
		String inviteMembersPermissionString = ClusterPermissionSettings.MANAGE_MEMBERS.getValue();
		if(isEnabled) {
			clusterPermissionSettings.add(inviteMembersPermissionString);
		} else {
			if(clusterPermissionSettings.contains(inviteMembersPermissionString)) {
				clusterPermissionSettings.remove(inviteMembersPermissionString);
			}
		}

		updateClusterPermissionSettings(ClusterPermissionSettings.MANAGE_MEMBERS);
	}

	private void updatePostContentPermissionSetting(boolean isEnabled) {
		if(isRevertingSwitch) return;
		String postContentPermissionString = ClusterPermissionSettings.POST.getValue();
		if(isEnabled) {
			clusterPermissionSettings.add(postContentPermissionString);
		} else {
			if(clusterPermissionSettings.contains(postContentPermissionString)) {
				clusterPermissionSettings.remove(postContentPermissionString);
			}
		}

		updateClusterPermissionSettings(ClusterPermissionSettings.POST);
	}

	/**
	 * Sends the current list, not a single change; the success callback does nothing because the
	 * switches already show the new state.
	 */
	private void updateClusterPermissionSettings(final ClusterPermissionSettings clusterPermissionSettingsChoice) {
		if(clusterPermissionSettings != null) {	
			new EditClusterPermissionSettingsRequest(cluster.getId(), clusterPermissionSettings).post(new ApiResponseListener() {
				public void onSuccess(ApiResponse result) {
				}
				public void onFailure(ApiResponse result) {
					Toast.makeText(context, "We ran into an issue updating. Please try again!", Toast.LENGTH_SHORT).show();
					// Undoes only the setting the user changed, e.g. a failed enable of POST
					// removes the POST value and turns that switch back off.
					if(clusterPermissionSettingsChoice != null)
						revertSwitch(clusterPermissionSettingsChoice);
				}
			});
		}
	}

	/**
	 * Flips the stored value back to its state before the failed request, then rebuilds all three
	 * switches from the list. Setting a switch this way fires its listener, which ignores the
	 * change while the revert is in progress.
	 */
	private void revertSwitch(ClusterPermissionSettings clusterPermissionSettingsChoice) {
		if(clusterPermissionSettings.contains(clusterPermissionSettingsChoice.getValue())) {
			clusterPermissionSettings.remove(clusterPermissionSettingsChoice.getValue());
		} else {
			clusterPermissionSettings.add(clusterPermissionSettingsChoice.getValue());
		}

		isRevertingSwitch = true;
		setupEditPermissionsSettings();
		isRevertingSwitch = false;
	}

	private void muteUnmuteCluster(final boolean shouldReceiveAlerts) {
		if(isRevertingSwitch) return;
		// The switch is checked when alerts are wanted, so the request is sent with that value and
		// the muted flag stored later is its inverse.
		new MuteClusterRequest(cluster.getId(), shouldReceiveAlerts).post(new ApiResponseListener() {
			public void onSuccess(ApiResponse result) {
				String s = (shouldReceiveAlerts) ? "You will now receive alerts for this space!" :
					"This space has been muted.";
				Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
				// The local muted flag is updated only after the server accepts the change; on
				// failure the switch is set back to the stored state.
				cluster.setMuted(!shouldReceiveAlerts);
			}
			public void onFailure(ApiResponse result) {
				Toast.makeText(context, "We ran into an issue updating. Please try again!", Toast.LENGTH_SHORT).show();
				// The stored muted flag was not changed, so rebuilding the switch from it restores
				// the pre-tap state; the guard keeps that reset from sending another request.
				isRevertingSwitch = true;
				setupAlertsSwitch();
				isRevertingSwitch = false;
			}
		});
	}

	private void attachClusterMembersFragment() {
		eventBus.post(new AttachClusterMembersFragmentEvent(false));
	}

	private void attachInviteMembersFragment() {
		eventBus.post(new AttachAddMembersFragmentEvent(clusterMembers, false));
	}

	private void confirmBackupMedia() {
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
				resources.getString(R.string.confirm_download_title),
				resources.getString(R.string.confirm_download_text),
				resources.getString(R.string.create_archive),
				resources.getString(R.string.nevermind),
				ConfirmationDialog.REQUEST_CODE_BACKUP_MEDIA);

		try {
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		} catch(Exception e) {}
	}

	private void leaveClusterConfirmation() {
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
				resources.getString(R.string.really_leave_space),
				resources.getString(R.string.leave),
				resources.getString(R.string.cancel),
				ConfirmationDialog.REQUEST_CODE_LEAVE_CLUSTER);

		confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
	}

	private void setClusterName(String clusterName) {
		cluster.setName(clusterName);
		setupClusterName();
	}

	/**
	 * On success ClusterDeletedEvent is posted so other parts of the app can leave this space;
	 * shouldDestroy is chosen by which button of the photos dialog was pressed.
	 */
	private void leaveCluster(boolean shouldDestroy) {
		new LeaveClusterRequest(cluster.getId(), shouldDestroy).post(new ApiResponseListener() {
			public void onSuccess(ApiResponse result) {
				clusterDeleted();
			}
			public void onFailure(ApiResponse result) {
				// On failure the user is told and the space is kept.
				Toast.makeText(context, "We ran into an issue updating. Please try again!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void updateClusterRequest() {
		// These request arguments are fixed values here; only the cluster id and name come from
		// the model.
		boolean isInvitationCodeEnabeld = true;
		String massInvitationCodeId = null;
		new EditClusterRequest(cluster.getId(), cluster.getName(), isInvitationCodeEnabeld, massInvitationCodeId).post(new ApiResponseListener() {
			public void onSuccess(ApiResponse result) {
				Toast.makeText(context, "Updated cluster settings", Toast.LENGTH_SHORT).show();
				refreshClusterDetails();
			}
			public void onFailure(ApiResponse result) {
				Toast.makeText(context, "We ran into an issue updating. Please try again!", Toast.LENGTH_SHORT).show();
				refreshClusterDetails();
			}
		});
	}

	private void confirmDeleteUsersPhotos() {
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
				resources.getString(R.string.confirm_leave_photos),
				resources.getString(R.string.leave_my_photos),
				resources.getString(R.string.delete_my_photos),
				ConfirmationDialog.REQUEST_CODE_REMOVE_PHOTOS);

		try {
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		} catch(Exception e) {}
	}

	private void clusterDeleted() {
		eventBus.post(new ClusterDeletedEvent());
	}

	private void refreshClusterDetails() {
		eventBus.post(new RefreshClusterDetailsEvent());
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(clusterNameField.getWindowToken(), 0);
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
		// Update members count
		setupMembersCount();
	}

	private void updateClusterName() {
		String newClusterName = clusterNameField.getText().toString();
		// An empty name is refused with a toast and the screen stays open, so the user can correct
		// it.
		if(newClusterName == null || newClusterName.length() <= 0) {
			Toast.makeText(context, "Please enter a name", Toast.LENGTH_SHORT).show();
		} else {
			// The local cluster name is changed before the request; if the request fails the
			// cluster details are refreshed.
			setClusterName(clusterNameField.getText().toString());
			updateClusterRequest();
			hideKeyboard();
			((Activity) context).onBackPressed();
		}
	}
	
	private void archiveCluster() {
		new ArchiveClusterRequest(cluster.getId()).post(new ApiResponseListener() {
			public void onSuccess(ApiResponse result) {
				// The acknowledgement is shown only once the server accepts the request.
				acknowledgePhotosArchived();
			}
			public void onFailure(ApiResponse result) {
				Toast.makeText(context, "We ran into an issue updating. Please try again!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void acknowledgePhotosArchived() {
		AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(
				resources.getString(R.string.archive_created_title),
				resources.getString(R.string.archive_created_text));
		
		try {
			acknowledgementDialog.show(getFragmentManager(), "AcknowledgementDialog");
		} catch(Exception e) {}
	}

	/**
	 * Callback functions from subscribed events/actions
	 */
	@Override
	protected void onActionBarDoneClicked() {
		super.onActionBarDoneClicked();

		// The base class handles the done click first, then the name is checked and saved.
		updateClusterName();
	}

	@Override
	protected void onActionBarCancelClicked() {
		hideKeyboard();

		((ClustersActivity) context).onBackPressed();
	}

	/**
	 * Confirmation Dialog Event Bus Callback
	 */
	public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
		SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
		int requestCode = confirmationButtonClickedEvent.getRequestCode();

		// Leaving takes two positive answers: the leave dialog opens the photos dialog, whose
		// positive button leaves with shouldDestroy false. The backup dialog's positive button
		// starts archiving.
		if(selectedButton == SelectedButton.POSITIVE_BUTTON) {
			switch(requestCode) {
			case ConfirmationDialog.REQUEST_CODE_LEAVE_CLUSTER:
				confirmDeleteUsersPhotos(); 
				break;
			case ConfirmationDialog.REQUEST_CODE_REMOVE_PHOTOS:
				leaveCluster(false);
				break;
			case ConfirmationDialog.REQUEST_CODE_BACKUP_MEDIA:
				archiveCluster();
				break;
			}
		} else if(selectedButton == SelectedButton.NEGATIVE_BUTTON) {
			// Only the photos dialog uses its negative button for an action: leaving with
			// shouldDestroy true. A negative answer to the leave or backup dialog does nothing.
			switch(requestCode) {
			case ConfirmationDialog.REQUEST_CODE_REMOVE_PHOTOS:
				leaveCluster(true);
				break;
			}
		}
	}
	
	/**
	 * Takes over the updated Cluster object when its settings change and
	 * propagates the changes.
	 */
	public void onEvent(ClusterSettingsUpdatedEvent clusterSettingsUpdatedEvent) {
		// Swaps in the new Cluster object and refreshes the member count; the name, alerts and
		// permission controls are left as they were.
		setCluster(clusterSettingsUpdatedEvent.getCluster());
	}
}
