/*
 * Shows a screen for picking people to invite to a cluster and sends the picks to the host through
 * the event bus. After a 250 ms delay, contactsLoader starts three sources at once: a background
 * read of device contacts, the app's contacts API and the Facebook friends list. Each source fills
 * its own list and sets its own flag. When the last flag is set, checkShouldBuildContactsArray
 * concatenates the lists, and buildContactsArray merges them by display name into displayContacts
 * for the chips autocomplete field. Chosen or typed contacts collect in invitedContacts, which the
 * invite button posts in a ContactsInvitedEvent.
 */
package com.synetro.android.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.synetro.android.R;
import com.synetro.android.adapters.ChipsAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetContactsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.models.InvitedContact;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ContactsResponse;
import com.synetro.android.responses.FacebookFriendsListResponse;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.ChipsAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddMembersFragment extends TabletFragment {

  private static final String CLUSTER_NAME = "cluster_name";
  private static final String PHOTOS_COUNT = "photos_count";
  private static final String CLUSTER_MEMBERS = "cluster_members";
  private static final String ATTACHED_DIRECTLY = "attached_directly";
  private static final String HAS_DISMISSED_OVERLAY = "hasDismissedOverlay";
  private static final String FB_FIELDS = "id,name,installed,picture";
  private static final String FB_GRAPH_PATH = "me/friends";
  private static final String FIELDS = "fields";
  /**
   * Each source sets its flag exactly once, whether it succeeded, failed or was skipped, so the
   * merge runs when the slowest source finishes.
   */
  private boolean hasFetchedFacebookContacts = false;
  private boolean hasFetchedDeviceContacts = false;
  private boolean hasFetchedClusterContacts = false;
  private String clusterName;
  private int photosCount;
  private EditText invitationMessage;
  private ChipsAutoCompleteTextView contactSearchField;
  /**
   * Rebuilt on each merge in the order device, Facebook, cluster; buildContactsArray depends on
   * that order.
   */
  private ArrayList<Contact> allContacts = new ArrayList<Contact>();
  /**
   * Contacts shown as chips and sent on invite, in the order they were picked or typed; entries
   * are appended as they come, so the same contact can appear twice.
   */
  private ArrayList<Contact> invitedContacts = new ArrayList<Contact>();
  private ArrayList<Contact> clusterContacts = new ArrayList<Contact>();
  private ArrayList<Contact> facebookContacts = new ArrayList<Contact>();
  private ArrayList<Contact> deviceContacts = new ArrayList<Contact>();
  /**
   * One entry per cluster user, or per phone number and per email address of other merged
   * contacts; this list backs the autocomplete adapter.
   */
  private ArrayList<Contact> displayContacts = new ArrayList<Contact>();
  /**
   * Members from the arguments whose isPending is true; never null after onActivityCreated, empty
   * when no members were passed.
   */
  private ArrayList<ClusterMember> pendingMembers;
  private View wontContactText;
  private View messageContainer;
  private View messageHeader;
  private Button inviteButton;
  /**
   * True only when the fragment was created without arguments; it controls the intro overlay, the
   * skip menu item and the create-style layout.
   */
  private boolean isCreatingCluster;
  private boolean hasDismissedOverlay;
  private RelativeLayout overlayContainer;
  private View innerContent;

  /**
   * setArguments receives the Bundle before it is filled, which works because the fragment keeps
   * the same Bundle object that the following puts change.
   */
  public static AddMembersFragment newInstance(String clusterName, int photosCount, ArrayList<ClusterMember> clusterMembers, boolean attachedDirectly) {
    AddMembersFragment frag = new AddMembersFragment();
    Bundle args = new Bundle();
    frag.setArguments(args);
    args.putString(CLUSTER_NAME, clusterName);
    args.putInt(PHOTOS_COUNT, photosCount);
    args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
    args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    actionbarTitleResource = R.string.add_people;
    boolean attachedDirectly = false;
    Bundle args = getArguments();
    if (args != null) {
      attachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
    }
    // When attached directly the background is darkened; otherwise hasDarkened starts as true so
    // that no darkening step is left pending.
    shouldDarkenBackground = attachedDirectly;
    hasDarkened = !attachedDirectly;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ArrayList<ClusterMember> clusterMembers = new ArrayList<ClusterMember>();
    Bundle args = getArguments();
    if (args != null) {
      clusterName = args.getString(CLUSTER_NAME);
      photosCount = args.getInt(PHOTOS_COUNT);
      // If the Bundle has no members entry this can be null; getPendingMembers treats null as an
      // empty list.
      clusterMembers = (ArrayList<ClusterMember>)args.getSerializable(CLUSTER_MEMBERS);

    } else {
      // Missing arguments are the only signal for the create-cluster flow, so clusterName stays
      // null and photosCount stays 0 on this path.
      isCreatingCluster = true;
    }

    // Views must be looked up before anything below uses them, for example hideKeyboard reads
    // contactSearchField's window token.
    initializeViews();
    setupListeners();

    if (savedInstanceState != null) {
      hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
    }

    ViewGroup.LayoutParams lp = innerContent.getLayoutParams();
    // Fits the content to the screen minus one normal_height, e.g. a 1920 px screen with a 144 px
    // dimension gives 1776 px.
    lp.height = Utils.getScreenHeight(context) - getResources().getDimensionPixelSize(R.dimen.normal_height);
    innerContent.setLayoutParams(lp);

    pendingMembers = getPendingMembers(clusterMembers);

    // The overlay shows only on the first pass of the create flow; hasDismissedOverlay comes back
    // from saved state, so a rotation after dismissal does not show it again.
    if (isCreatingCluster && !hasDismissedOverlay) {
      // Read before the padding is zeroed on the next lines, so the dismiss handler can restore
      // the original top padding.
      final int abheight = getView().findViewById(R.id.child_fragment_container).getPaddingTop();
      hideKeyboard();
      getActivity().getActionBar().hide();
      RelativeLayout tripNameOverlay =
          (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.create_tripoverlay, overlayContainer, true);

      getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);

      ImageView photoOverlay = (ImageView)tripNameOverlay.findViewById(R.id.overlay_photo);
      photoOverlay.setImageDrawable(resources.getDrawable(R.drawable.create_cluster_overlay_2));

      View dismissButton = tripNameOverlay.findViewById(R.id.dismiss_overlay);
      // Dismissal undoes the overlay setup: it shows the action bar again, restores the saved top
      // padding and hides the overlay container.
      dismissButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          hasDismissedOverlay = true;
          getActivity().getActionBar().show();
          getView().findViewById(R.id.child_fragment_container).setPadding(0, abheight, 0, 0);
          getView().findViewById(R.id.create_trip_overlay_container).setVisibility(View.GONE);
        }
      });
    }

    // Creating a cluster, or having pending members, switches to the layout without a message;
    // only an existing cluster with no pending members gets the prefilled invitation text.
    if (isCreatingCluster || pendingMembers.size() > 0) {
      setupCreateClusterView();
    } else {
      setupInvitationMessage();
    }

    // Loading is posted to the main thread with a delay instead of starting inline, so it begins
    // after this setup has returned.
    Handler handler = new Handler();
    handler.postDelayed(contactsLoader, 250);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
  }

  /**
   * Keeps the input order and returns a new list, which is empty for null or empty input.
   */
  private ArrayList<ClusterMember> getPendingMembers(ArrayList<ClusterMember> clusterMembers) {
    ArrayList<ClusterMember> pendingMembers = new ArrayList<ClusterMember>();
    if (clusterMembers != null) {
      for (ClusterMember member : clusterMembers) {
        if (member.isPending()) {
          pendingMembers.add(member);
        }
      }
    }
    return pendingMembers;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();
    inflater.inflate(R.menu.menu_add_members, menu);
    // Skip is offered only while creating a cluster, where inviting nobody is a valid choice.
    if (isCreatingCluster) {
      menu.findItem(R.id.action_skip).setVisible(true);
    } else {
      menu.findItem(R.id.action_skip).setVisible(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_skip:
        // Posts the skip event and still falls through to super, so other handling of the item is
        // not blocked.
        notifyActivitySkip();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected View getSubView() {
    // Signals the post button on when the view is built; onDestroyView posts the matching off
    // event.
    eventBus.post(new TogglePostButtonEvent(true));
    return LayoutInflater.from(context).inflate(R.layout.fragment_add_members, null);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    eventBus.post(new TogglePostButtonEvent(false, true));
  }

  @Override
  public void onPause() {
    super.onPause();
    hideKeyboard();
  }

  private void initializeViews() {
    final View v = getView();
    // Clearing the click listener on the root stops taps on it from running an earlier listener.
    v.setOnClickListener(null);

    overlayContainer = (RelativeLayout)v.findViewById(R.id.overlay_container);
    invitationMessage = (EditText)v.findViewById(R.id.invitation_message);
    contactSearchField = (ChipsAutoCompleteTextView)v.findViewById(R.id.contact_search_field);
    wontContactText = v.findViewById(R.id.wont_contact);
    messageContainer = v.findViewById(R.id.message_container);
    messageHeader = v.findViewById(R.id.message_header);
    inviteButton = (Button)v.findViewById(R.id.invite_button);
    innerContent = v.findViewById(R.id.inner_content);
  }

  private void setupListeners() {
    inviteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps do nothing with no chips; the button is also hidden then by updateButtonText.
        if (invitedContacts.size() > 0) {
          notifyActivity();
        }
      }
    });
  }

  private void setupInvitationMessage() {
    // Fills the format string with the cluster name and photo count taken from the arguments.
    String invitationMessageText = resources.getString(R.string.invitation_message, clusterName, photosCount);
    invitationMessage.setText(invitationMessageText);
  }

  private void setupCreateClusterView() {
    wontContactText.setVisibility(View.VISIBLE);
    invitationMessage.setVisibility(View.GONE);
    messageContainer.setVisibility(View.GONE);
    messageHeader.setVisibility(View.GONE);
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Flag 0 hides the soft keyboard with no extra conditions; it needs contactSearchField to be
    // set already.
    imm.hideSoftInputFromWindow(contactSearchField.getWindowToken(), 0);
  }

  Runnable contactsLoader = new Runnable() {
    @Override
    public void run() {
      new DeviceContactsLoaderTask().execute();
      fetchClusterContacts();
      fetchFacebookContacts();
    }
  };

  /**
   * Both outcomes end with the cluster flag set: success through appendClusterContacts, failure
   * directly, so the merge is never left waiting on this source.
   */
  private void fetchClusterContacts() {
    new GetContactsRequest().get(new ApiRequest.ApiResponseListener() {
      @Override
      public void onSuccess(ApiResponse response) {
        ContactsResponse contactsResponse = (ContactsResponse)response.getDeserializedResult();
        appendClusterContacts(contactsResponse);
      }

      @Override
      public void onFailure(ApiResponse result) {
        hasFetchedClusterContacts = true;
        checkShouldBuildContactsArray();
      }
    });
  }

  private void fetchFacebookContacts() {
    // Without an open Facebook session the source counts as done at once with no friends.
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      Bundle params = new Bundle();
      params.putString(FIELDS, FB_FIELDS);
      Request request = new Request(session, FB_GRAPH_PATH, params, HttpMethod.GET, new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
          FacebookFriendsListResponse facebookFriendsList = null;
          try {
            // Any failure here, including a response with no graph object, is caught and leaves
            // the list null, which is treated like an empty source below.
            facebookFriendsList = ClusterApplication.getInstance().getMapper().readValue(response.getGraphObject().getInnerJSONObject().toString(), FacebookFriendsListResponse.class);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (facebookFriendsList != null) {
            appendFacebookContacts(facebookFriendsList.getFriends());
          } else {
            hasFetchedFacebookContacts = true;
            checkShouldBuildContactsArray();
          }
        }
      });
      request.executeAsync();
    } else {
      hasFetchedFacebookContacts = true;
      checkShouldBuildContactsArray();
    }
  }

  /**
   * Concatenation order matters: when names collide, earlier entries seed the merged contact and
   * later ones with a cluster user id take it over.
   */
  private void checkShouldBuildContactsArray() {
    if (hasFetchedClusterContacts && hasFetchedDeviceContacts && hasFetchedFacebookContacts) {
      allContacts = new ArrayList<Contact>();
      allContacts.addAll(deviceContacts);
      allContacts.addAll(facebookContacts);
      allContacts.addAll(clusterContacts);
      buildContactsArray();
    }
  }

  /**
   * Recent and friend members go through the same steps and differ only in the ContactType they
   * are stored with; a null response still sets the flag.
   */
  private void appendClusterContacts(ContactsResponse contactsResponse) {
    if (contactsResponse != null) {
      if (contactsResponse.getRecentMembers() != null) {
        for (ClusterMember recentMember : contactsResponse.getRecentMembers()) {
          String name = recentMember.getNames().getFullName();
          String tempName = null;
          String emailAddress = null;
          String phoneNumber = null;
          String clusterUserId = null;
          Uri avatarUri = null;

          if (recentMember.getPhone() != null) {
            phoneNumber = recentMember.getPhone();
            // Email is checked after phone, so when both exist the email becomes the fallback
            // name.
            tempName = phoneNumber;
          }

          if (recentMember.getEmail() != null) {
            emailAddress = recentMember.getEmail();
            tempName = emailAddress;
          }

          if (recentMember.getUserId() != null) {
            clusterUserId = recentMember.getUserId();
          }

          // A one-character full name is replaced by the fallback, e.g. a name of length 1 with
          // phone and email becomes the email address; with neither, the name becomes null.
          if (name.length() == 1) {
            name = tempName;
          }

          if (recentMember.getAvatarUrls() != null) {
            String au = recentMember.getAvatarUrls().getSmall();
            if (au != null) {
              // The small avatar URL is parsed into a Uri here and turned back into a string when
              // the Contact is built.
              avatarUri = Uri.parse(au);
            }
          }

          addClusterContactToMap(name, phoneNumber, emailAddress, clusterUserId, Contact.ContactType.RECENT, avatarUri);
        }
      }

      if (contactsResponse.getFriendMembers() != null) {
        for (ClusterMember friendMember : contactsResponse.getFriendMembers()) {
          String name = friendMember.getNames().getFullName();
          String tempName = null;
          String emailAddress = null;
          String phoneNumber = null;
          String clusterUserId = null;
          Uri avatarUri = null;

          if (friendMember.getPhone() != null) {
            phoneNumber = friendMember.getPhone();
            tempName = phoneNumber;
          }

          if (friendMember.getEmail() != null) {
            emailAddress = friendMember.getEmail();
            tempName = emailAddress;
          }

          if (friendMember.getUserId() != null) {
            clusterUserId = friendMember.getUserId();
          }

          if (name.length() == 1) {
            name = tempName;
          }

          if (friendMember.getAvatarUrls() != null) {
            String au = friendMember.getAvatarUrls().getSmall();
            if (au != null) {
              avatarUri = Uri.parse(au);
            }
          }

          addClusterContactToMap(name, phoneNumber, emailAddress, clusterUserId, Contact.ContactType.FRIEND, avatarUri);
        }
      }
    }

    hasFetchedClusterContacts = true;
    checkShouldBuildContactsArray();
  }

  private void appendFacebookContacts(ArrayList<FacebookFriendsListResponse.FBFriend> friendsList) {
    // Every friend becomes a Contact whatever its installed flag; friends without phone, email,
    // user id or installed status are dropped later by buildContactsArray.
    for (FacebookFriendsListResponse.FBFriend friend : friendsList) {
      String name = friend.getName();
      long facebookId = friend.getId();
      boolean installed = friend.isInstalled();
      String pictureUrl = friend.getPicture().getPictureData().getUrl();
      friend.getPicture().getPictureData().isIs_silhouette();
      addFBContactToMap(name, facebookId, pictureUrl, installed);
    }
    hasFetchedFacebookContacts = true;
    checkShouldBuildContactsArray();
  }

  /**
   * Contacts are merged by exact display name, so two different people with the same name become
   * one entry. A contact with no phone, email, cluster user id and no installed flag is never
   * shown. Example: device "Ann" with 555-0100 seeds an entry; Facebook "Ann" with installed true
   * adds her Facebook id and picture; a cluster "Ann" with a user id then sets that id, and after
   * that no later "Ann" can change the entry.
   */
  private void buildContactsArray() {
    Map<String, InvitedContact> contactsSet = new HashMap<String, InvitedContact>();

    for (Iterator<Contact> contactIterator = allContacts.iterator(); contactIterator.hasNext();) {
      Contact contact = contactIterator.next();
      if (contactsSet.containsKey(contact.getDisplayName())) {
        InvitedContact currentContact = contactsSet.get(contact.getDisplayName());
        // Once an entry holds a cluster user id it is final; before that, any later same-named
        // contact with something useful adds its phone and email and overwrites the user id, which
        // may be null.
        if (currentContact.getClusterUserId() == null && (contact.getPhoneNumber() != null || contact.getEmailAddress() != null || contact.getClusterUserId() != null || contact.isInstalled())) {
          currentContact.addPhone(contact.getPhoneNumber());
          currentContact.addEmail(contact.getEmailAddress());
          currentContact.setClusterUserId(contact.getClusterUserId());
          // Facebook id and photo are replaced only by non-null values, so a later contact cannot
          // erase a known picture.
          if (contact.getFacebookId() != null) {
            currentContact.setFacebookId(contact.getFacebookId());
          }

          if (contact.getPhotoUri() != null) {
            currentContact.setPhotoUri(contact.getPhotoUri());
          }
          contactsSet.put(contact.getDisplayName(), currentContact);
        }
      } else {
        if (contact.getPhoneNumber() != null || contact.getEmailAddress() != null || contact.getClusterUserId() != null || contact.isInstalled()) {
          InvitedContact invitedContact = new InvitedContact();
          invitedContact.setName(contact.getDisplayName());
          invitedContact.addPhone(contact.getPhoneNumber());
          invitedContact.addEmail(contact.getEmailAddress());
          invitedContact.setFacebookId(contact.getFacebookId());
          invitedContact.setClusterUserId(contact.getClusterUserId());
          invitedContact.setPhotoUri(contact.getPhotoUri());
          contactsSet.put(contact.getDisplayName(), invitedContact);
        }
      }
    }

    displayContacts = new ArrayList<Contact>();
    for (Iterator<InvitedContact> invitedContactIterator = contactsSet.values().iterator(); invitedContactIterator.hasNext();) {
      InvitedContact invitedContact = invitedContactIterator.next();

      // A cluster user gets a single entry keyed by the user id with no phone or email; other
      // people get one entry per number and per address, and null values from addPhone or addEmail
      // are skipped here.
      if (invitedContact.getClusterUserId() != null) {
        Contact contact = new Contact();
        contact.setName(invitedContact.getName());
        contact.setPhotoUri(invitedContact.getPhotoUri());
        contact.setClusterUserId(invitedContact.getClusterUserId());
        displayContacts.add(contact);
      } else {
        for (Iterator<String> phoneIterator = invitedContact.getPhones().iterator(); phoneIterator.hasNext();) {
          String phone = phoneIterator.next();
          if (phone != null) {
            Contact contact = new Contact();
            contact.setName(invitedContact.getName());
            contact.setPhotoUri(invitedContact.getPhotoUri());
            contact.setPhoneNumber(phone);
            displayContacts.add(contact);
          }
        }

        for (Iterator<String> emailIterator = invitedContact.getEmails().iterator(); emailIterator.hasNext();) {
          String email = emailIterator.next();
          if (email != null) {
            Contact contact = new Contact();
            contact.setName(invitedContact.getName());
            contact.setPhotoUri(invitedContact.getPhotoUri());
            contact.setEmailAddress(email);
            displayContacts.add(contact);
          }
        }
      }
    }

    // A new adapter is attached each time the contacts are merged, replacing any adapter already
    // set on the field.
    notifyFilteredContacts();
  }

  /**
   * Zero picks hide the button, one uses the singular label, and any higher count uses the plural
   * label with the number, e.g. 3 gives the add_x_people text filled with 3.
   */
  private void updateButtonText() {
    int invitedContactsSize = invitedContacts.size();
    switch (invitedContactsSize) {
      case 0:
        inviteButton.setVisibility(View.GONE);
        break;
      case 1:
        inviteButton.setText(resources.getString(R.string.add_one_person));
        inviteButton.setVisibility(View.VISIBLE);
        break;
      default:
        inviteButton.setText(resources.getString(R.string.add_x_people, invitedContactsSize));
        inviteButton.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void notifyFilteredContacts() {
    final ChipsAdapter chipsAdapter = new ChipsAdapter(context, displayContacts) {
      @Override
      public void removeIndex(int index) {
        // Indexes at or past the end of invitedContacts are ignored, so a stale index cannot
        // throw.
        if (index < invitedContacts.size()) {
          invitedContacts.remove(index);
          notifyDataSetChanged();
          updateButtonText();
        }
      }

      @Override
      public void checkShouldTokenize(String enteredText) {
        if (enteredText != null && enteredText.length() > 0) {
          String s = enteredText.replace("*", "").replace(",", "").replace(" ", "");
          if (s.length() > 0) {
            // Email is tried first; text that fits neither an email nor a number starting with a
            // digit, such as "+15550100", gives no chip.
            if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
              Contact enteredContact = new Contact();
              enteredContact.setEmailAddress(s);
              invitedContacts.add(enteredContact);
              contactSearchField.setChips(invitedContacts);
              notifyDataSetChanged();
              updateButtonText();
            } else {
              // The number is checked once as a condition and computed again for storage, and the
              // chip stores the value validatePhoneNumber returns, not the raw text.
              if (Character.isDigit(s.charAt(0)) && Utils.validatePhoneNumber(s) != null) {
                Contact enteredContact = new Contact();
                enteredContact.setPhoneNumber(Utils.validatePhoneNumber(s));
                invitedContacts.add(enteredContact);
                contactSearchField.setChips(invitedContacts);
                notifyDataSetChanged();
                updateButtonText();
              }
            }
          }
        }
      }
    };

    contactSearchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picked item is read from the adapter at the clicked position, and the whole chip
        // list is handed back to the field so it shows the new selection.
        invitedContacts.add(chipsAdapter.getItem(position));
        contactSearchField.setChips(invitedContacts);
        chipsAdapter.notifyDataSetChanged();
        updateButtonText();
      }
    });
    contactSearchField.setAdapter(chipsAdapter);
  }

  public class DeviceContactsLoaderTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      Cursor contactsCursor = null;
      Cursor dataCursor = null;
      try {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
        // Contacts whose display name contains "@" are left out, and the sort clause appends LIMIT
        // 1000, so at most the first 1000 contacts by id are read.
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " not like '%@%'";
        contactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, ContactsContract.Contacts._ID + " ASC LIMIT 1000");

        String[] projection1 = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Data.MIMETYPE };
        selection = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
        // Only email and phone rows are read; Email.DATA is the generic data1 column, which holds
        // the address for email rows and the number for phone rows, so one index serves both.
        dataCursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection1, selection, new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC");

        int idIndex = contactsCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
        int nameIndex = contactsCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);

        int cidIndex = dataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
        int data1Index = dataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
        int dataMimeTypeIndex = dataCursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE);

        // Both cursors are sorted by contact id; match each contact with its email and phone rows
        boolean hasData = dataCursor.moveToNext();
        while (contactsCursor.moveToNext()) {
          long id = contactsCursor.getLong(idIndex);
          if (hasData) {
            long cid = dataCursor.getLong(cidIndex);
            // Skips data rows with lower ids and handles rows with this contact's id; it stops at
            // the first row with a larger id or when the data cursor is exhausted.
            while (cid <= id && hasData) {
              if (cid == id) {
                String name = contactsCursor.getString(nameIndex);
                String emailAddress = null;
                String phoneNumber = null;

                String dataMimeType = dataCursor.getString(dataMimeTypeIndex);
                if (dataMimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                  emailAddress = dataCursor.getString(data1Index);
                  // Each email or phone row becomes its own Contact, so a person with two numbers
                  // yields two same-named device contacts that buildContactsArray merges back
                  // together.
                  addDeviceContactToMap(name, phoneNumber, emailAddress, null, Contact.ContactType.DEVICE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
                } else if (dataMimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                  phoneNumber = dataCursor.getString(data1Index);
                  addDeviceContactToMap(name, phoneNumber, emailAddress, null, Contact.ContactType.DEVICE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
                }
              }

              hasData = dataCursor.moveToNext();
              if (hasData) {
                cid = dataCursor.getLong(cidIndex);
              }
            }
            // Rewinds the data cursor so the next contact's scan starts from the first data row
            // again; hasData keeps the value set by the last move.
            dataCursor.moveToFirst();
          }
        }
      } catch (Exception e) {
        // Any exception ends the scan; contacts added before it are kept, and the error message is
        // sent as a tracked event.
        Map<String, String> trackParams = new HashMap<String, String>();
        trackParams.put("Exception", e.getMessage());
        ClusterApplication.getInstance().trackEvent("Local Contacts Loading Error", trackParams);
      } finally {
        if (contactsCursor != null) {
          contactsCursor.close();
        }
        if (dataCursor != null) {
          dataCursor.close();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Set in onPostExecute, not in the background method, so the merge starts only after the
      // background scan has ended, even when it failed.
      hasFetchedDeviceContacts = true;
      checkShouldBuildContactsArray();
    }
  }

  private void addDeviceContactToMap(String name, String phoneNumber, String emailAddress, String clusterUserId, Contact.ContactType contactType, Uri photoUri) {
    Contact contact = new Contact(name, phoneNumber, emailAddress, clusterUserId, contactType);
    if (photoUri != null) {
      contact.setPhotoUri(photoUri.toString());
    }
    deviceContacts.add(contact);
  }

  private void addFBContactToMap(String name, long facebookId, String pictureUrl, boolean installed) {
    // The Facebook id is stored as a string, and the picture URL is passed as given, with no
    // parsing.
    Contact contact = new Contact(name, String.valueOf(facebookId), installed, pictureUrl);
    facebookContacts.add(contact);
  }

  private void addClusterContactToMap(String name, String phoneNumber, String emailAddress, String clusterUserId, Contact.ContactType contactType, Uri photoUri) {
    Contact contact = new Contact(name, phoneNumber, emailAddress, clusterUserId, contactType);
    if (photoUri != null) {
      contact.setPhotoUri(photoUri.toString());
    }
    clusterContacts.add(contact);
  }

  private void notifyActivity() {
    String invitationMessageText = invitationMessage.getText().toString();
    // Tells the receiver whether the cluster already had pending members, alongside the picks and
    // the message text, which may be the prefilled text or the user's edit.
    boolean hasOldPeople = pendingMembers.size() > 0;
    hideKeyboard();
    eventBus.post(new ContactsInvitedEvent(invitedContacts, invitationMessageText, isCreatingCluster, hasOldPeople));
  }

  private void notifyActivitySkip() {
    // Sends no contacts; the true argument marks the event as a skip.
    eventBus.post(new ContactsInvitedEvent(isCreatingCluster, true));
  }
}
