/*
 * Shows the comments and favorites of one photo, and lets the signed-in user post comments and
 * delete their own. When the activity is ready, the arguments from newInstance are read, views and
 * adapters are wired, and a single request fetches comments, favorites and a map of users; the two
 * adapters read that map and the fragment's lists. Sending, deleting and the delete confirmation
 * are asynchronous. Long-click stores a pending commentId, the dialog's answer arrives through the
 * EventBus in onEvent, and the delete request's success callback removes that comment locally.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteCommentRequest;
import com.synetro.android.api.GetCommentsFavoritesRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ReloadPhotoInformationEvent;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Favorite;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.SendCommentResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.views.HorizontalListView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Setup runs in two stages: onCreate only prepares the context, user id and empty collections.
 * onActivityCreated, which needs the inflated view, reads the arguments and builds the UI.
 */
public class PhotoCommentsFragment extends Fragment {

    /**
     * Bundle keys written in newInstance and read back in onActivityCreated.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
    private static final String UPLOADER_AVATAR_URL = "uploader_avatar_url";
    private static final String SHOULD_ALLOW_COMMENTING = "should_allow_commenting";

    private String clusterId;
    private String clusterPhotoId;
    private String uploaderAvatarUrl;
    /**
     * Id of the signed-in user, compared with each comment's author id to decide whether a
     * long-click may offer deletion.
     */
    private String userId;
    /**
     * Id of the comment waiting for delete confirmation. It has to live in a field because the
     * dialog's answer arrives later in onEvent; it is cleared on cancel and once the comment is
     * removed.
     */
    private String commentId;

    private HorizontalListView favoritesList;
    private ListView commentsList;

    private List<Favorite> favorites;
    private List<Comment> comments;
    /**
     * Users keyed by user id, filled from the fetch response; both adapters look up avatars, names
     * and initials here.
     */
    private LinkedHashMap<String, ClusterUser> usersMap;

    private Context context;

    private FavoritesAdapter favoritesAdapter;
    private CommentsAdapter commentsAdapter;

    private LayoutInflater inflater;

    private EditText sendCommentField;
    private ImageView sendComment;

    /**
     * Assigned in onCreate and used by FavoritesAdapter.getView to load the badge drawables.
     */
    private static Resources resources;

    private TextView noCommentsText;

    /**
     * Registered in onCreate and unregistered in onDestroy, so onEvent only receives dialog
     * results between those two calls.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * The values are put into the Bundle after it is attached to the fragment; they are read in
     * onActivityCreated, not in the constructor.
     */
    public static PhotoCommentsFragment newInstance(String clusterId, String clusterPhotoId, String uploaderAvatarUrl, boolean shouldAllowCommenting) {
        PhotoCommentsFragment photoCommentsFragment = new PhotoCommentsFragment();
        Bundle args = new Bundle();
        photoCommentsFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        args.putString(UPLOADER_AVATAR_URL, uploaderAvatarUrl);
        args.putBoolean(SHOULD_ALLOW_COMMENTING, shouldAllowCommenting);
        return photoCommentsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity, used for the inflater, Picasso loads and the input method service.
        context = getActivity();
        eventBus.register(this);

        resources = getResources();
        userId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");

        inflater = LayoutInflater.from(context);

        // Start with empty collections so the adapters built in onActivityCreated have lists to
        // show before the fetch answers.
        comments = new ArrayList<>();
        favorites = new ArrayList<>();
        usersMap = new LinkedHashMap<>();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_comments, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Commenting stays allowed when the fragment was created without arguments.
        boolean shouldAllowCommenting = true;
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            clusterPhotoId = args.getString(CLUSTER_PHOTO_ID);
            uploaderAvatarUrl = args.getString(UPLOADER_AVATAR_URL);
            shouldAllowCommenting = args.getBoolean(SHOULD_ALLOW_COMMENTING);
        }

        // Order matters: views must be found before the adapters are attached to them, and the
        // adapters must exist before the fetch callback calls setupCommentsList and
        // setupFavoritesList.
        initializeViews();
        initializeAdapters();
        getCommentsFavorites();
        setupSendCommentField();
        checkShouldShowCommentField(shouldAllowCommenting);
    }

    private void initializeViews() {
        View v = getView();

        // gobble clicks and long clicks
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);

        favoritesList = (HorizontalListView) v.findViewById(R.id.favorites_list);
        commentsList = (ListView) v.findViewById(R.id.comments_list);
        sendCommentField = (EditText) v.findViewById(R.id.send_comment_field);
        sendComment = (ImageView) v.findViewById(R.id.send_comment);
        noCommentsText = (TextView) v.findViewById(R.id.no_comments_text);
    }

    private void setupSendCommentField() {
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = sendCommentField.getText().toString();
                // Empty input is ignored. The field is cleared right away, before the server
                // answers, and a failed send puts the text back.
                if ((comment != null) && (comment.length() > 0)) {
                    sendComment(comment);
                    sendCommentField.setText("");
                    hideKeyboard();
                }
            }
        });
    }

    private void hideKeyboard() {
        // Closes the soft keyboard by handing the window token of the comment field to the input
        // method service.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendCommentField.getWindowToken(), 0);
    }

    // notifies behind the scenes to update the comments
    private void notifyCaller() {
        EventBus.getDefault().post(new ReloadPhotoInformationEvent());
    }

    /**
     * Runs after the server accepts a new comment. It switches from the "no comments" text to the
     * list in case this is the first comment, adds the server's copy, posts a reload event and
     * scrolls to the new entry.
     */
    private void appendCommentToList(Comment comment) {
        noCommentsText.setVisibility(View.GONE);
        commentsList.setVisibility(View.VISIBLE);
        comments.add(comment);
        // The comments field may point to a new list object after the fetch replaced it, so the
        // adapter is given the current reference before it is notified.
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
        notifyCaller();
        scrollListViewToBottom();
    }

    /**
     * Chooses between the list and the "no comments" text; a null or empty list shows only the
     * text.
     */
    private void setupCommentsList() {
        if ((comments != null) && (comments.size() > 0)) {
            noCommentsText.setVisibility(View.GONE);
            commentsList.setVisibility(View.VISIBLE);
            commentsAdapter.setComments(comments);
            commentsAdapter.notifyDataSetChanged();
            scrollListViewToBottom();
        } else {
            commentsList.setVisibility(View.GONE);
            noCommentsText.setVisibility(View.VISIBLE);
        }
    }

    private void checkShouldShowCommentField(boolean shouldAllowCommenting) {
        if (shouldAllowCommenting) {
            sendCommentField.setVisibility(View.VISIBLE);
            sendComment.setVisibility(View.VISIBLE);
        } else {
            sendCommentField.setVisibility(View.GONE);
            sendComment.setVisibility(View.GONE);
        }
    }

    /**
     * The selection is posted so it runs after the list has processed the data change. With 5
     * comments it selects index 4; both callers ensure at least one comment exists, so the index
     * is never negative.
     */
    private void scrollListViewToBottom() {
        commentsList.post(new Runnable() {
            @Override
            public void run() {
                // getCount is the size of the adapter's comment list, so the last row is count
                // minus one.
                commentsList.setSelection(commentsAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Favorites start as an empty adapter list, and comments share the fragment's list until the
     * fetch replaces it.
     */
    private void initializeAdapters() {
        favoritesAdapter = new FavoritesAdapter(context);
        favoritesList.setAdapter(favoritesAdapter);

        commentsAdapter = new CommentsAdapter(context, comments);
        commentsList.setAdapter(commentsAdapter);
        commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the fragment's list, which matches the adapter's because
                // every change passes through setComments. Comments by other users do nothing.
                if (comments.get(position).getUserId().equals(userId)) {
                    commentId = comments.get(position).getId();
                    confirmDeleteComment();
                }
                // returning true stops the propogation of the event
                return true;
            }
        });
    }

    private void confirmDeleteComment() {
        // The result comes back as a ConfirmationButtonClickedEvent carrying
        // REQUEST_CODE_DELETE_COMMENT, which onEvent handles.
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance("Delete Comment?", "Delete", "Cancel", ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT);
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }

    /**
     * With a null or empty result the adapter keeps its current list, so only the uploader entry
     * stays visible.
     */
    private void setupFavoritesList() {
        if ((favorites != null) && (favorites.size() > 0)) {
            favoritesAdapter.setFavorites(favorites);
            favoritesAdapter.notifyDataSetChanged();
        }
    }
    
    private void getCommentsFavorites() {
        // Each part of the response replaces the local value only when non-null; a missing part
        // keeps the previous, initially empty, collection.
        new GetCommentsFavoritesRequest(clusterPhotoId).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                CommentsFavoritesResponse commentsFavoritesResponse = (CommentsFavoritesResponse)response.getDeserializedResult();
                if (commentsFavoritesResponse.getComments() != null) {
                    comments = commentsFavoritesResponse.getComments();
                }
                if (commentsFavoritesResponse.getFavorites() != null) {
                    favorites = commentsFavoritesResponse.getFavorites();
                }
                if (commentsFavoritesResponse.getUsers() != null) {
                    usersMap = commentsFavoritesResponse.getUsers();
                }
                setupCommentsList();
                setupFavoritesList();
            }

            @Override
            public void onFailure(ApiResponse result) {

            }
        });
    }

    private void sendComment(final String comment) {
        // On success the comment returned by the server is appended locally instead of fetching
        // everything again.
        new SendCommentRequest(clusterPhotoId, comment).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                SendCommentResponse sendCommentResponse = (SendCommentResponse)response.getDeserializedResult();
                appendCommentToList(sendCommentResponse.getComment());
            }

            @Override
            public void onFailure(ApiResponse result) {
                // The text is put back only if the field is still empty, so anything typed since
                // the send is not overwritten.
                if (sendCommentField.getText().length() == 0) {
                    sendCommentField.setText(comment);
                }
            }
        });
    }

    /**
     * Walks the list with an explicit iterator so entries can be removed during the loop, then
     * refreshes the adapter and posts a reload event.
     */
    private void removeComment() {
        for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext(); ) {
            Comment comment = iterator.next();
            if (comment.getId().equals(commentId)) {
                iterator.remove();
                // Once cleared, later items are compared against null, which equals never matches,
                // so at most one comment is removed per call.
                commentId = null;
            }
        }
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
        notifyCaller();
    }

    private void deleteComment() {
        // Sends the pending commentId; the local list changes only after the server reports
        // success.
        new DeleteCommentRequest(clusterPhotoId, commentId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                removeComment();
            }

            @Override
            public void onFailure(ApiResponse result) {

            }
        });
    }

    /**
     * EventBus delivers events of this type to this method while the fragment is registered. The
     * request code filter ignores confirmation dialogs opened for other purposes. Deletion starts
     * only on the positive button with a pending id; any other answer drops the pending id.
     */
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
        if (confirmationButtonClickedEvent.getRequestCode() == ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT) {
            if ((selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) && (commentId != null)) {
                deleteComment();
            } else {
                commentId = null;
            }
        }
    }

    /**
     * Row 0 shows the photo's uploader and rows 1 to n show the favorites, so the count is
     * favorites plus one. With 3 favorites the count is 4, and row 2 maps to favorites index 1.
     */
    public class FavoritesAdapter extends BaseAdapter {

        Context context;
        List<Favorite> favorites;

        public FavoritesAdapter(Context context) {
            this.context = context;
            favorites = new ArrayList<Favorite>();
        }

        @Override
        public int getCount() {
            return favorites.size() + 1;
        }

        @Override
        public Favorite getItem(int position) {
            // Takes an index into the favorites list, not an adapter position; getView shifts the
            // position before calling it.
            return favorites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int origPosition, View convertView, ViewGroup parent) {
            View v = convertView;
            // Shifts the adapter position so the uploader row becomes -1 and the favorites start
            // at 0.
            int position = origPosition - 1;
            FavoritesRowHolder favoritesRowHolder;

            if (v == null) {
                // Each row is inflated only once; its child views are cached in a holder stored as
                // the tag, and recycled rows reuse them.
                v = inflater.inflate(R.layout.avatar_row_item_small, parent, false);
                favoritesRowHolder = new FavoritesRowHolder();
                favoritesRowHolder.avatarImage = (ImageView)v.findViewById(R.id.avatar_image);
                favoritesRowHolder.avatarAction = (ImageView)v.findViewById(R.id.avatar_action);
                favoritesRowHolder.avatarInitials = (TextView)v.findViewById(R.id.avatar_initials);
                v.setTag(favoritesRowHolder);
            } else {
                favoritesRowHolder = (FavoritesRowHolder) v.getTag();
            }

            String avatarUrl;
            // The uploader row takes the URL passed to newInstance; favorite rows resolve the
            // avatar through usersMap by the favorite's user id.
            if (position == -1) {
                avatarUrl = uploaderAvatarUrl;
            } else {
                avatarUrl = usersMap.get(getItem(position).getUserId()).getAvatarUrls().getSmall();
            }

            int avatarActionDrawable;
            if (position == -1) {
                avatarActionDrawable = R.drawable.ic_avatar_camera;
            } else {
                avatarActionDrawable = R.drawable.ic_avatar_heart;
            }
            // The uploader row gets a camera badge and favorite rows get a heart badge.
            favoritesRowHolder.avatarAction.setImageDrawable(resources.getDrawable(avatarActionDrawable));

            // A null or empty URL shows the placeholder image with initials over it; the uploader
            // row's initials are empty.
            if ((avatarUrl == null) || (avatarUrl.isEmpty())) {

                String initials;
                if (position == -1) {
                    initials = "";
                } else {
                    initials = usersMap.get(getItem(position).getUserId()).getNames().getInitials();
                }

                Picasso.with(context)
                        .load(R.drawable.ic_empty_avatar)
                        .transform(new CropCircleTransformation())
                        .noFade()
                        .into(favoritesRowHolder.avatarImage);
                favoritesRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                favoritesRowHolder.avatarInitials.setText(initials);
            } else {
                Picasso.with(context)
                        .load(avatarUrl)
                        .transform(new CropCircleTransformation())
                        .noFade()
                        .into(favoritesRowHolder.avatarImage);
                // Hidden with INVISIBLE rather than GONE, so the initials keep their space in the
                // layout.
                favoritesRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        public void setFavorites(List<Favorite> favorites) {
            this.favorites = favorites;
        }
    }

    /**
     * Caches a favorites row's child views so getView avoids repeated findViewById calls.
     */
    static class FavoritesRowHolder {
        ImageView avatarImage;
        ImageView avatarAction;
        TextView avatarInitials;
    }

    /**
     * Rows map one to one onto the comment list; avatars and names come from the fragment's
     * usersMap.
     */
    public class CommentsAdapter extends BaseAdapter {

        private Context context;
        private List<Comment> comments;

        public CommentsAdapter(Context context, List<Comment> comments) {
            this.context = context;
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Comment getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            CommentsRowHolder commentsRowHolder;
            if (v == null) {
                v = inflater.inflate(R.layout.photo_comment_row_item, parent, false);
                commentsRowHolder = new CommentsRowHolder();
                commentsRowHolder.avatarPhoto = (ImageView) v.findViewById(R.id.avatar_image);
                commentsRowHolder.avatarInitials = (TextView) v.findViewById(R.id.avatar_initials);
                commentsRowHolder.commenterName = (TextView) v.findViewById(R.id.commenter_name);
                commentsRowHolder.comment = (TextView) v.findViewById(R.id.comment);
                commentsRowHolder.commentTime = (TextView) v.findViewById(R.id.comment_time);
                v.setTag(commentsRowHolder);
            } else {
                commentsRowHolder = (CommentsRowHolder) v.getTag();
            }

            // load avatar if available
            ClusterUser user = usersMap.get(getItem(position).getUserId());
            // The creation time goes through Double and is truncated to long, so a value such as
            // 1400000000.7 becomes 1400000000 before the relative time is computed.
            String relativeTime = RelativeTimeCalculator.calculateRelativeTime(Double.valueOf(getItem(position).getCreateTime()).longValue());

            // A comment whose author is not in usersMap is shown with the current application
            // user's name and avatar.
            if (user != null) {
                String avatarUrl = user.getAvatarUrls().getSmall();
                commentsRowHolder.commenterName.setText(user.getNames().getFullName());
                // A null or empty URL switches to the placeholder, as in the branch for the
                // current user.
                if ((avatarUrl != null) && (!avatarUrl.isEmpty())) {
                    Picasso.with(context)
                            .load(avatarUrl)
                            .transform(new CropCircleTransformation())
                            .into(commentsRowHolder.avatarPhoto);
                    commentsRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                    Picasso.with(context)
                            .load(R.drawable.ic_empty_avatar)
                            .transform(new CropCircleTransformation())
                            .into(commentsRowHolder.avatarPhoto);
                    commentsRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                    commentsRowHolder.avatarInitials.setText(user.getNames().getInitials());
                }
            } else {
                // The current user may be null, so each use of it below is checked.
                ClusterUser cUser = ClusterApplication.getInstance().getCurrentUser();
                String avatarUrl = (cUser == null) ? null : cUser.getAvatarUrls().getSmall();
                commentsRowHolder.commenterName.setText((cUser == null) ? "" : cUser.getNames().getFullName());
                if ((avatarUrl != null) && (!avatarUrl.isEmpty())) {
                    Picasso.with(context)
                            .load(avatarUrl)
                            .transform(new CropCircleTransformation())
                            .into(commentsRowHolder.avatarPhoto);
                    commentsRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                    Picasso.with(context)
                            .load(R.drawable.ic_empty_avatar)
                            .transform(new CropCircleTransformation())
                            .into(commentsRowHolder.avatarPhoto);
                    commentsRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                    commentsRowHolder.avatarInitials.setText((cUser == null) ? "" : cUser.getNames().getInitials());
                }
            }
            // Body and time are set on every row whichever branch ran above, so a recycled row
            // never keeps the previous comment's text.
            commentsRowHolder.comment.setText(getItem(position).getBody());
            commentsRowHolder.commentTime.setText(relativeTime);

            return v;
        }

        /**
         * Replaces the reference only; the caller must call notifyDataSetChanged for the list to
         * redraw.
         */
        public void setComments(List<Comment> comments) {
            this.comments = comments;
        }
    }

    /**
     * Caches a comment row's child views; the adapter stores it as the row's tag.
     */
    static class CommentsRowHolder {
        TextView commenterName;
        TextView comment;
        TextView commentTime;
        ImageView avatarPhoto;
        TextView avatarInitials;
    }
}
