/*
 * Shows a cluster's members in a list grouped under header rows, and lets the user remove members,
 * cancel membership requests, allow requests and send invitation reminders. onActivityCreated
 * reads the arguments, builds the adapter around the passed member list, then fetches the cluster
 * detail. sortClusterMembers splits that result into joined, invited, pending and requesting
 * groups, each preceded by a null header entry, and hands the flat list to ClusterMembersAdapter.
 * Every action goes through a ConfirmationDialog: a confirm method stores the target ids in fields
 * and shows the dialog with a request code, and onEvent later reads that code and those fields to
 * make the API call. A successful removal prunes the shared list and posts
 * ClusterMemberRemovedEvent on the event bus.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.NudgeUserRequest;
import com.synetro.android.api.RemoveMemberRequest;
import com.synetro.android.api.RemoveMembershipRequestRequest;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.ClusterMemberRemovedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.AvatarUrl;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Contact;
import com.synetro.android.models.MembershipRequest;
import com.synetro.android.models.Names;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ClusterMembersFragment extends TabletFragment {

	/**
	 * Bundle keys written by newInstance and read back in onCreate and onActivityCreated, so both
	 * sides must use the same constant.
	 */
	private static final String CLUSTER_ID = "cluster_id";
	private static final String CLUSTER_MEMBERS = "cluster_members";
	private static final String ATTACHED_DIRECTLY = "attached_directly";
	private static final String IS_ATTACHED_AS_TAB = "is_attached_as_tab";
	
	private String clusterId;
	private ListView membersList;
	
	private ClusterMembersAdapter adapter;
	/**
	 * Flat row list shared with the adapter, where null entries are header rows and the rest are
	 * member rows; list click positions index straight into it, so it must stay the same list the
	 * adapter holds.
	 */
	private ArrayList<ClusterMember> clusterMembers;
	/**
	 * Set by confirmAllowMembershipRequest and read when the dialog with code 29 is confirmed; it
	 * holds a user id.
	 */
	private String selectedAllowMembershipId;
	
	private ProgressBar loadingSpinner;
	
	/**
	 * These hold the target of the dialog that is currently open, because the confirmation result
	 * arrives later as an event carrying only a request code and a button.
	 */
	private String selectedInvitationId = null;
	private String selectedRemoveUserId = null;
	private String selectedRemoveInvitationId = null;
	private String selectedRemoveRequestId = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so onEvent receives confirmation clicks
		// for the whole fragment lifetime, including while its view is destroyed.
		eventBus.register(this);
		
        Bundle args = getArguments();

        boolean attachedDirectly = false;
        
        if (args != null) {
        	attachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
        }
	
		// The two inherited flags are set as opposites: attached directly means the background
		// should be darkened, otherwise it is treated as already darkened.
		this.hasDarkened = !attachedDirectly;
		this.shouldDarkenBackground = attachedDirectly;
		
		this.actionbarTitleResource = R.string.members;
	}
	
	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}
	
	/**
	 * This factory leaves IS_ATTACHED_AS_TAB unset, which onActivityCreated reads as false.
	 * Filling the bundle after setArguments works because the fragment keeps a reference to that
	 * same Bundle.
	 */
	public static ClusterMembersFragment newInstance(String clusterId, ArrayList<ClusterMember> clusterMembers, boolean attachedDirectly) {
		ClusterMembersFragment clusterMembersFragment = new ClusterMembersFragment();
		Bundle args = new Bundle();
		clusterMembersFragment.setArguments(args);
		
        args.putString(CLUSTER_ID, clusterId);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        return clusterMembersFragment;
    }
	
	public static ClusterMembersFragment newInstance(String clusterId, ArrayList<ClusterMember> clusterMembers, boolean attachedDirectly, boolean isAttachedAsTab) {
		ClusterMembersFragment clusterMembersFragment = new ClusterMembersFragment();
		Bundle args = new Bundle();
		clusterMembersFragment.setArguments(args);
		
        args.putString(CLUSTER_ID, clusterId);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        args.putBoolean(IS_ATTACHED_AS_TAB, isAttachedAsTab);
        return clusterMembersFragment;
    }
	
	@Override
	protected View getSubView() {
		// Inflating the content turns the post button on through the event bus; onDestroyView
		// posts the matching off event.
		eventBus.post(new TogglePostButtonEvent(true));
		return LayoutInflater.from(context).inflate(R.layout.fragment_cluster_members, null);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		eventBus.post(new TogglePostButtonEvent(false, true));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        boolean isAttachedAsTab = false;
		
        // Fetch bundle arguments
        Bundle args = getArguments();
        
        // Default empty list for when there are no arguments; when arguments exist, the serialized
        // list from them replaces it.
        clusterMembers = new ArrayList<ClusterMember>();
        
        if (args != null) {
			clusterId = args.getString(CLUSTER_ID);
			clusterMembers = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);
			isAttachedAsTab = args.getBoolean(IS_ATTACHED_AS_TAB);
		}

        // Views must be looked up first, because the margin change and the adapter setup below
        // both use membersList.
        initializeViews();

        if (isAttachedAsTab) {
        	// As a tab, the list gets a top margin from Utils.getNumberPxInDp for 48, leaving room
        	// above it; the cast assumes the list's parent supplies margin layout params.
        	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) membersList.getLayoutParams();
        	lp.setMargins(0, (int) Utils.getNumberPxInDp(context, 48), 0, 0);
        	membersList.setLayoutParams(lp);
        }
                
        setupClusterMembersAdapter();
    
        // The list first shows the rows passed in the arguments, and the fetch then replaces them
        // with the grouped server data; a failed fetch is ignored, leaving the initial rows.
        fetchClusterMembers();
    }
    
	private void initializeViews() {
		View v = getView();

		// In Android, setting any click listener, even null, makes the root view clickable, so
		// taps on empty space are consumed here instead of reaching views behind the fragment.
		v.setOnClickListener(null);
		
		membersList = (ListView) v.findViewById(R.id.cluster_members_list);
		loadingSpinner = (ProgressBar) v.findViewById(R.id.loading_spinner);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Removes items added by earlier fragments, so this screen adds no menu items of its own
	    // before the superclass runs.
	    menu.clear();

	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up delegates to the activity's back handling, and the item is still passed to the
		// superclass; casting context to Activity assumes the fragment lives in one.
		switch(item.getItemId()){
			// Respond to the action bar's Up button
			case android.R.id.home:
				((Activity) context).onBackPressed();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void fetchClusterMembers() {
		ApiRequest getClusterDetailRequest = new GetClusterDetailRequest(clusterId);
        getClusterDetailRequest.get(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				// Members, membership requests and the user map all come from one response and are
				// grouped together in a single pass.
				ClusterDetailResponse clusterDetailResponse = (ClusterDetailResponse) response.getDeserializedResult();
				ArrayList<ClusterMember> clusterMembersRaw = clusterDetailResponse.getMembers();
				ArrayList<MembershipRequest> membershipRequests = clusterDetailResponse.getMembershipRequests();
				LinkedHashMap<String, ClusterUser> users = clusterDetailResponse.getUsers();
				
				sortClusterMembers(clusterMembersRaw, membershipRequests, users);
			}

			@Override
			public void onFailure(ApiResponse result) {}
		});
	}
	
	private void attachProfilePhotoFragment(ClusterMember clusterMember) {
		AttachProfilePhotoFragmentEvent profilePhotoFragmentWrapper = new AttachProfilePhotoFragmentEvent(clusterMember, false);
		eventBus.post(profilePhotoFragmentWrapper);
	}
	
	/**
	 * Example: member A with a visit time, B without one but pending, C with neither, and one
	 * request R produce [null, A, null, C, null, B, null, R'], in the order joined, invited,
	 * pending, requests.
	 */
	private void sortClusterMembers(ArrayList<ClusterMember> clusterMembersRaw, ArrayList<MembershipRequest> membershipRequests, LinkedHashMap<String, ClusterUser> users) {
		ArrayList<ClusterMember> joinedClusterMembers = new ArrayList<ClusterMember>();
		ArrayList<ClusterMember> invitedClusterMembers = new ArrayList<ClusterMember>();
		ArrayList<ClusterMember> pendingMembers = new ArrayList<ClusterMember>();
		
		if (clusterMembersRaw != null) {
			for (ClusterMember member: clusterMembersRaw) {
				// A latest visit time counts as joined even when the member is also pending,
				// because this check comes first.
				if (member.getLatestVisitTime() != null) {
					joinedClusterMembers.add(member);
				} else if (member.isPending()) {
					pendingMembers.add(member);
				} else {
					invitedClusterMembers.add(member);
				}
			}
		}
		
		ArrayList<ClusterMember> fullClusterMembers = new ArrayList<ClusterMember>();
		
		// A group gets its header only when it is non-empty, so the adapter never shows a heading
		// with no rows under it.
		if (joinedClusterMembers.size() > 0) {
			fullClusterMembers.add(null); // null represents the header row
			fullClusterMembers.addAll(joinedClusterMembers);
		}
		
		if (invitedClusterMembers.size() > 0) {
			fullClusterMembers.add(null); // null represents the header row
			fullClusterMembers.addAll(invitedClusterMembers);
		}
		
		if (pendingMembers.size() > 0) {
			fullClusterMembers.add(null); // null represents the header row
			fullClusterMembers.addAll(pendingMembers);
		}
		
		if (membershipRequests != null && membershipRequests.size() > 0) {
			fullClusterMembers.add(null); // null represents the header row
			
			// Requests are not members, so each one becomes a synthetic ClusterMember whose names
			// and avatars are looked up in users by the request's user id; every such id must be
			// present in users. The flag and the request id let the adapter and the removal code
			// recognise these rows.
			for (MembershipRequest membershipRequest: membershipRequests) {
				String userId = membershipRequest.getUserId();
				Names names = users.get(userId).getNames();
				AvatarUrl avatarUrl= users.get(userId).getAvatarUrls(); 
				
				ClusterMember clusterMember = new ClusterMember();
				clusterMember.setUserId(membershipRequest.getUserId());
				clusterMember.setNames(names);
				clusterMember.setAvatarUrls(avatarUrl);
				clusterMember.setHasRequestedMembership(true);
				clusterMember.setMembershipRequestId(membershipRequest.getId());
				clusterMember.setPermissions(membershipRequest.getPermissions());
				
				fullClusterMembers.add(clusterMember);
			}
		}
		
		updateMembersAdapter(fullClusterMembers);
	}
	
	private void updateMembersAdapter(ArrayList<ClusterMember> fullClusterMembers) {
		// Replaces the reference in both the fragment and the adapter, so click positions and
		// adapter rows keep indexing the same list.
		clusterMembers = fullClusterMembers;
		adapter.setClusterMembers(clusterMembers);
	}
	
	private void setupClusterMembersAdapter() {
		adapter = new ClusterMembersAdapter(context, clusterMembers);
		membersList.setAdapter(adapter);
		// The spinner is hidden as soon as the adapter is set, before the fetch returns.
		membersList.setVisibility(View.VISIBLE);
		loadingSpinner.setVisibility(View.GONE);
		membersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				
				// Removal is offered only for member rows, not null headers, whose permissions
				// include REMOVE; returning false otherwise lets the long click fall through. All
				// three ids are passed so confirmRemoveMember can choose between member removal
				// and request removal.
				if ((clusterMembers.size() > 0) && (clusterMembers.get(position) != null) && (clusterMembers.get(position).getPermissions() != null) && (clusterMembers.get(position).getPermissions().contains(ClusterMember.ClusterMemberPermissions.REMOVE.getValue()))) {
					
					confirmRemoveMember(clusterMembers.get(position).getUserId(), clusterMembers.get(position).getInvitationId(), 
						clusterMembers.get(position).getMembershipRequestId(), clusterMembers.get(position).getNames().getShortName());
					
					handled = true;
				}
				
				return handled;
			}
		});
		
		membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								
				// A tap opens the profile photo view only for member rows that have avatar urls,
				// and it sets the inherited isAttachingAnother flag before posting the attach
				// event.
				if ((clusterMembers.size() > 0) && (clusterMembers.get(position) != null) && (clusterMembers.get(position).getAvatarUrls() != null)) {
					isAttachingAnother = true;
					attachProfilePhotoFragment(clusterMembers.get(position));
				}
			}
		});
	}
	
	/**
	 * The ids are kept in fields because the dialog reports back only a request code. A synthetic
	 * request row has a membership request id, so it gets 28 and onEvent calls
	 * removeMembershipRequest; any other row gets 27 and goes through removeUserRequest.
	 */
	private void confirmRemoveMember(final String userId, final String userInvitationId, final String membershipRequestId, String username) {
		selectedRemoveUserId = userId;
		selectedRemoveInvitationId = userInvitationId;
		selectedRemoveRequestId = membershipRequestId;
		
		int requestId;
		
		if (membershipRequestId == null) {
			requestId = ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBER;
		} else {
			requestId = ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST;
		}
		
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(resources.getString(R.string.remove_x_member, username), resources.getString(R.string.remove), resources.getString(R.string.cancel), requestId);
		
		// show commits a fragment transaction, which throws if state was already saved; the
		// exception is swallowed and the stored ids stay set until the next choice.
		try {
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Code 29 ties this dialog to the allow branch in onEvent, which wraps the stored user id in a
	 * Contact.
	 */
	private void confirmAllowMembershipRequest(String fullName, String userId) {
		selectedAllowMembershipId = userId;
		
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(resources.getString(R.string.allow_access_x, fullName), resources.getString(R.string.allow), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_ALLOW_MEMBERSHIP);
		
		try {
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Code 30 ties this dialog to the reminder branch in onEvent, which passes the stored
	 * invitation id to nudgeUser.
	 */
	private void confirmNudgeUser(String invitationId) {
		selectedInvitationId = invitationId;
		
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(resources.getString(R.string.send_user_reminder), resources.getString(R.string.send), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_NUDGE);

		try {
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		} catch (Exception e) {
		}
	}
	
	/**
	 * On success it shows a toast and clears the selection; on failure nothing happens and the
	 * invitation id stays stored.
	 */
	private void nudgeUser(String invitationId) {
		ApiRequest nudgeUserRequest = new NudgeUserRequest(clusterId, invitationId);
        nudgeUserRequest.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				Toast.makeText(context, "Nudged!", Toast.LENGTH_SHORT).show();
				selectedInvitationId = null;
			}

			@Override
			public void onFailure(ApiResponse result) {}
		});
	}
	
	/**
	 * Removes every row that matches. The user id is compared whenever both the argument and the
	 * row have one, and the invitation id only otherwise; for example, an invite with a null user
	 * id and invitation "x" removes the rows whose invitation id is "x". Iterator.remove avoids a
	 * ConcurrentModificationException during the loop.
	 */
	private void removeUser(final String removeUserId, final String removeInvitationId) {
		for (Iterator<ClusterMember> iterator = clusterMembers.iterator(); iterator.hasNext();) {
			ClusterMember clusterMember = iterator.next();
		    if (clusterMember != null) {
		    	if (removeUserId != null && clusterMember.getUserId() != null) {
		    		if (clusterMember.getUserId().equals(removeUserId)) {
		    			iterator.remove();
		    		}
		    	} else if (removeInvitationId != null && clusterMember.getInvitationId() != null) {
		    		if (clusterMember.getInvitationId().equals(removeInvitationId)) {
		    			iterator.remove();
		    		}
		    	}
		    }
		}
		
		// The same list is passed back mainly so the adapter calls notifyDataSetChanged.
		adapter.setClusterMembers(clusterMembers);
		
		notifyCaller();
		
		selectedRemoveUserId = null;
		selectedRemoveInvitationId = null;
	}
	
	/**
	 * Request variant: it matches only on membership request id, which removes the synthetic rows
	 * built in sortClusterMembers.
	 */
	private void removeUser(final String removeRequestId) {
		for (Iterator<ClusterMember> iterator = clusterMembers.iterator(); iterator.hasNext();) {
			ClusterMember clusterMember = iterator.next();
		    if (clusterMember != null && removeRequestId != null && clusterMember.getMembershipRequestId() != null && clusterMember.getMembershipRequestId().equals(removeRequestId)) {
		    		iterator.remove();
		    }
		}
		
		adapter.setClusterMembers(clusterMembers);
		
		notifyCaller();
		
		selectedRemoveRequestId = null;
	}
	
	/**
	 * The local list changes only after the server confirms; a failure leaves both the list and
	 * the selection unchanged.
	 */
	private void removeUserRequest(final String removeUserId, final String removeInvitationId) {
		ApiRequest removeMemberRequest = new RemoveMemberRequest(clusterId, removeUserId, removeInvitationId);
		removeMemberRequest.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				
				removeUser(removeUserId, removeInvitationId);
				
			}

			@Override
			public void onFailure(ApiResponse result) {
			}
		});
	}
	
	/**
	 * Same pattern for requests: the row is pruned only in onSuccess.
	 */
	private void removeMembershipRequest(final String removeRequestId) {
		ApiRequest removeMembershipRequestRequest = new RemoveMembershipRequestRequest(clusterId, removeRequestId);
		removeMembershipRequestRequest.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				
				removeUser(removeRequestId);
				
			}

			@Override
			public void onFailure(ApiResponse result) {
			}
		});
	}
	
	/**
	 * The event has no payload, so subscribers learn only that something was removed, not what.
	 */
	private void notifyCaller() {
		ClusterMemberRemovedEvent clusterMemberRemovedEvent = new ClusterMemberRemovedEvent();
		eventBus.post(clusterMemberRemovedEvent);
	}
	
	/**
	 * Allowing a request makes no API call here; it wraps the user id in a Contact with only the
	 * cluster user id set and posts ContactsInvitedEvent for a subscriber to handle.
	 */
	private void addMembershipRequest(String selectedAllowMembershipId) {
		Contact contact = new Contact();
		contact.setClusterUserId(selectedAllowMembershipId);
		ArrayList<Contact> invitedContacts = new ArrayList<Contact>();
		invitedContacts.add(contact);
		ContactsInvitedEvent contactsInvitedEvent = new ContactsInvitedEvent(invitedContacts);
		eventBus.post(contactsInvitedEvent);
	}

	/**
	 * Any ConfirmationDialog result on the bus arrives here, so the request code picks the action,
	 * and each branch does nothing if the matching selection was never set.
	 */
	public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
		ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
		if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
			int requestCode = confirmationButtonClickedEvent.getRequestCode();
			
			switch(requestCode) {
				case ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBER:
					//Remove user
					if ((selectedRemoveUserId != null) || (selectedRemoveInvitationId != null)) {
						removeUserRequest(selectedRemoveUserId, selectedRemoveInvitationId);
					}
					break;
				case ConfirmationDialog.REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST:
					//Remove membership request
					if (selectedRemoveRequestId != null) {
						removeMembershipRequest(selectedRemoveRequestId);
					}
					break;
				case ConfirmationDialog.REQUEST_CODE_ALLOW_MEMBERSHIP:
					//Allow membership request
					if (selectedAllowMembershipId != null) {
						addMembershipRequest(selectedAllowMembershipId);
					}
					break;
				case ConfirmationDialog.REQUEST_CODE_NUDGE:
					//Send invitation reminder
					if (selectedInvitationId != null) {
						nudgeUser(selectedInvitationId);
					}
					break;
			}
		} else if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
			// Cancelling clears the nudge and member-removal selections.
			selectedInvitationId = null;
			selectedRemoveUserId = null;
			selectedRemoveInvitationId = null;
		}
	}
	
	/**
	 * Holders are cached on row views with setTag, so recycled rows skip findViewById.
	 */
	static class HeaderRowHolder {
		TextView userType;
	}

	static class MemberRowHolder {
		ImageView avatarImage;
		TextView avatarInitials;
		TextView memberName;
		TextView invitationMethod;
		Button nudgeButton;
	}
	
	/**
	 * Adapter over the flat list, where null gives a header row and any other entry gives a member
	 * row; as an inner class it uses the fragment's resources and confirm methods.
	 */
	public class ClusterMembersAdapter extends BaseAdapter {
		private static final int HEADER_ROW = 0;
		private static final int MEMBER_ROW = 1;
		
		private Context context;
		/**
		 * Holds the same list reference as the fragment's clusterMembers; setClusterMembers must
		 * be called whenever the fragment replaces or edits it.
		 */
		private ArrayList<ClusterMember> clusterMembers;

		public ClusterMembersAdapter(Context context, ArrayList<ClusterMember> clusterMembers) {
			this.context = context;
			this.clusterMembers = clusterMembers;
		}
		
		public void setClusterMembers(ArrayList<ClusterMember> clusterMembers) {
			this.clusterMembers = clusterMembers;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return clusterMembers.size();
		}

		@Override
		public ClusterMember getItem(int position) {
			return clusterMembers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			// With two view types, ListView recycles header views only into header positions and
			// member views only into member positions, matching getViewTypeCount.
			return (getItem(position) != null) ? MEMBER_ROW : HEADER_ROW; // null represents the header row
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			View v = convertView;
			
			String avatarImageUrl;
			String avatarInitialsText;
			String memberName;
			String invitationMethod;
			
			int rowType = getItemViewType(position);
			
			switch (rowType) {
			case HEADER_ROW:
				final HeaderRowHolder headerRowHolder;
				
				if (v == null) {
					v = LayoutInflater.from(context).inflate(R.layout.cluster_member_header_row_item, viewGroup, false);
					headerRowHolder = new HeaderRowHolder();
					
					headerRowHolder.userType = (TextView) v.findViewById(R.id.member_user_type);
					
					v.setTag(headerRowHolder);
				} else {
					headerRowHolder = (HeaderRowHolder) v.getTag();
				}
				
				// A header carries no data, so its text comes from the row after it.
				// hasRequestedMembership is checked before isPending, so a synthetic request row
				// with no visit time gets membership_requests. A header in the last position keeps
				// whatever text its recycled view had.
				if (position + 1 < clusterMembers.size() && getItem(position + 1) != null) {
					int userTypeString;
					
					if (getItem(position + 1).getLatestVisitTime() != null) {
						userTypeString = R.string.joined_members;
					} else if (getItem(position + 1).hasRequestedMembership()) {
						userTypeString = R.string.membership_requests;
					} else if (getItem(position + 1).isPending()) {
						userTypeString = R.string.pending_members;
					} else {
						userTypeString = R.string.invited_members;
					}
				
					headerRowHolder.userType.setText(resources.getString(userTypeString));
				}
							
				break;
			case MEMBER_ROW:
				final MemberRowHolder memberRowHolder;
				
				if (v == null) {
					v = LayoutInflater.from(context).inflate(R.layout.cluster_member_row_item, viewGroup, false);
					memberRowHolder = new MemberRowHolder();
					
					memberRowHolder.avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
					memberRowHolder.avatarInitials = (TextView) v.findViewById(R.id.avatar_initials);
					memberRowHolder.memberName = (TextView) v.findViewById(R.id.member_name);
					memberRowHolder.invitationMethod = (TextView) v.findViewById(R.id.invitation_method);
					memberRowHolder.nudgeButton = (Button) v.findViewById(R.id.nudge_button);

					v.setTag(memberRowHolder);
				} else {
					memberRowHolder = (MemberRowHolder) v.getTag();
				}
				
				// Set image url if it exists
				if (getItem(position).getAvatarUrls() != null) {
					if (getItem(position).getAvatarUrls().getSmall() == null) {
						avatarImageUrl = null;
					} else {
						avatarImageUrl = getItem(position).getAvatarUrls().getSmall();
					}
					
					if (avatarImageUrl != null) {
						Picasso.with(context).load(avatarImageUrl).transform(new CropCircleTransformation()).into(memberRowHolder.avatarImage);
						memberRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
					} else { //Give the default image if there's no image
						Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(memberRowHolder.avatarImage);
						
						// Set initials and show TextView if he/she has no avatar image
						avatarInitialsText = getItem(position).getNames().getInitials();
						memberRowHolder.avatarInitials.setText(avatarInitialsText);
						memberRowHolder.avatarInitials.setVisibility(View.VISIBLE);
					}
				} else {
					Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(memberRowHolder.avatarImage);
					memberRowHolder.avatarInitials.setText(getItem(position).getNames().getInitials());
					memberRowHolder.avatarInitials.setVisibility(View.VISIBLE);
				}
				
				// Set name
				memberName = getItem(position).getNames().getFullName();
				
				// Starts empty so rows with no label show blank text instead of a recycled row's
				// label.
				invitationMethod = "";
				
				// Request rows reuse the nudge button as Allow, and the click reads the row at
				// this position when it is clicked.
				if (getItem(position).hasRequestedMembership()) {
					memberRowHolder.nudgeButton.setVisibility(View.VISIBLE);
					memberRowHolder.nudgeButton.setText(R.string.allow);
					
					memberRowHolder.nudgeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmAllowMembershipRequest(getItem(position).getNames().getFullName(), getItem(position).getUserId());
						}
					});
					invitationMethod = resources.getString(R.string.requested_membership);
					
				} else {
					// Pending rows use a literal label. A phone number takes priority over an
					// email: a one-character name such as "J" is replaced by the phone number, and
					// the result, replaced or not, goes through Utils.validatePhoneNumber with the
					// NATIONAL format.
					if (getItem(position).isPending()) {
						invitationMethod = "Pending invitation";
						
						if (getItem(position).getPhone() != null) {
							// A single-character name falls back to the phone number
							if (memberName.length() == 1) {
								memberName = getItem(position).getPhone();
							}
							
							memberName = Utils.validatePhoneNumber(memberName, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
						} else if ((getItem(position).getEmail() != null) && (memberName.length() == 1)) {
							memberName = getItem(position).getEmail();
						}
						
						memberRowHolder.nudgeButton.setVisibility(View.GONE);						
					} else if (getItem(position).getLatestVisitTime() == null) {
						if (getItem(position).getUserId() != null) {
							invitationMethod = resources.getString(R.string.invited_via_cluter);
						} else if (getItem(position).getPhone() != null) {
							// A single-character name falls back to the phone number
							if (memberName.length() == 1) {
								memberName = getItem(position).getPhone();
							}
							
							memberName = Utils.validatePhoneNumber(memberName, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
							
							invitationMethod = resources.getString(R.string.invited_via_text);
						} else if (getItem(position).getEmail() != null) {
							if (memberName.length() == 1) {
								memberName = getItem(position).getEmail();
							}
							
							invitationMethod = resources.getString(R.string.invited_via_email);
						}
						
						memberRowHolder.nudgeButton.setVisibility(View.VISIBLE);
						
						memberRowHolder.nudgeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								confirmNudgeUser(getItem(position).getInvitationId());
							}
						});
					} else {
						// Joined rows show a photo count: 0 leaves the label blank, 1 uses
						// one_photo, and a count such as 5 fills x_photos with 5.
						int photosCount = getItem(position).getPhotosCount();
						
						if (photosCount > 0) {
			    			if (photosCount == 1) {
			    				invitationMethod = resources.getString(R.string.one_photo);
			    			} else {
			    				invitationMethod = resources.getString(R.string.x_photos, photosCount);
			    			}
			    		}
						
						memberRowHolder.invitationMethod.setText(invitationMethod);
						memberRowHolder.nudgeButton.setVisibility(View.GONE);
					}
				}
				
				// Name and label are written once here, so every branch above only has to set the
				// local variables.
				memberRowHolder.memberName.setText(memberName);
				memberRowHolder.invitationMethod.setText(invitationMethod);
				
				break;
			default:
				// Never reached, since getItemViewType returns only HEADER_ROW or MEMBER_ROW.
				v = new View(context);
				break;
			}
			
			return v;
		}
		
	}

}
