/*
 * Shows one photo's comments in a dialog, fetches them with their authors from the server, and
 * lets the user post comments and delete their own. onCreateDialog reads the newInstance
 * arguments, builds the views, wires the send button and starts the fetch, whose callback swaps in
 * the list and user map before setupCommentsList shows list or empty text. Deleting is two-step: a
 * long press stores the comment's id and text and opens a ConfirmationDialog, whose positive click
 * reaches onEvent over the default EventBus. Successful sends and deletes update the list locally
 * and post a CommentsModifiedEvent.
 */
package com.synetro.android.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteCommentRequest;
import com.synetro.android.api.GetCommentsFavoritesRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.CommentsModifiedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.CommentsFavoritesResponse;
import com.synetro.android.responses.SendCommentResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class CommentCardDialog extends DialogFragment{
	/**
	 * Keys shared by newInstance, onCreateDialog and onSaveInstanceState; COMMENT_TEXT holds the
	 * unsent draft across recreation, the other three are fragment arguments.
	 */
	private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
	private static final String COMMENT_TEXT = "comment_text";
	private static final String SHOULD_SHOW_KEYBOARD = "should_show_keyboard";
	private static final String SHOULD_ALLOW_COMMENTING = "should_allow_commenting";

	private Context context;
	private ListView commentsList;
	/**
	 * Backing list, replaced by the fetched list, appended on send and pruned on delete; the
	 * adapter keeps its own reference, so each change is followed by setComments and
	 * notifyDataSetChanged.
	 */
	private List<Comment> comments;
	private CommentsAdapter commentsAdapter;
	private View noCommentsText;
	private EditText sendCommentField;
	private View sendComment;
	private ProgressBar loadingSpinner;
	
	private EventBus eventBus = EventBus.getDefault();

	private boolean shouldShowKeyboard;
	
	private String clusterPhotoId;
	/**
	 * Authors keyed by user id as returned with the comments; it starts empty, so until the fetch
	 * succeeds every row falls back to the signed-in user.
	 */
	private LinkedHashMap<String, ClusterUser> usersMap = new LinkedHashMap<String, ClusterUser>();
	
	/**
	 * Set by the long-press handler and read after confirmation by deleteComment and
	 * removeComment, which clears both; a second long press before confirming overwrites them.
	 */
	private String selectedCommentId;
	private String selectedCommentText;

	/**
	 * Values go into the fragment's argument Bundle so they survive recreation and are read back
	 * in onCreateDialog.
	 */
	public static CommentCardDialog newInstance(String clusterPhotoId, boolean shouldShowKeyboard, boolean shouldAllowCommenting) {
		CommentCardDialog commentCardDialog = new CommentCardDialog();
		Bundle args = new Bundle();
		commentCardDialog.setArguments(args);
		args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
		args.putBoolean(SHOULD_SHOW_KEYBOARD, shouldShowKeyboard);
		args.putBoolean(SHOULD_ALLOW_COMMENTING, shouldAllowCommenting);
     	return commentCardDialog;
    }
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class CommentsRowHolder {
        TextView avatarInitials;
        TextView commenterName;
        ImageView avatarPhoto;
        TextView comment;
        TextView commentTime;
    }
	
	/**
	 * Adapter over the comment list that resolves each comment's author through the enclosing
	 * dialog's usersMap.
	 */
	public class CommentsAdapter extends BaseAdapter {
		private Context context;
		private List<Comment> comments;
		private Resources resources;
		
		public CommentsAdapter(Context context, List<Comment> comments) {
			this.context = context;
			this.comments = comments;
			this.resources = getResources();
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
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view;
            final CommentsRowHolder holder;
            // A null convertView means there is no row to recycle, so one is inflated and given a
            // new holder; otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                view = mInflater.inflate(R.layout.photo_comment_row_item, viewGroup, false);
                holder = new CommentsRowHolder();
                holder.avatarPhoto = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarInitials = (TextView) view.findViewById(R.id.avatar_initials);
                holder.commenterName = (TextView) view.findViewById(R.id.commenter_name);
                holder.comment = (TextView) view.findViewById(R.id.comment);
                holder.commentTime = (TextView) view.findViewById(R.id.comment_time);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CommentsRowHolder) view.getTag();
            }
            
            ClusterUser commentUser = null;
            
            if (CommentCardDialog.this.usersMap != null) {
            	// A user id absent from the map leaves commentUser null and sends the row to the
            	// fallback branch below.
            	if (CommentCardDialog.this.usersMap.containsKey(getItem(position).getUserId())) {
            		commentUser = CommentCardDialog.this.usersMap.get(getItem(position).getUserId());
            	}
            }	
            	
            // The create time passes through Double and is truncated to a long before formatting,
            // so a fractional value such as 12.9 becomes 12.
            String relativeTime = RelativeTimeCalculator.calculateRelativeTime(Double.valueOf(getItem(position).getCreateTime()).longValue());
            
            if (commentUser != null) {
            	String url = commentUser.getAvatarUrls().getSmall();

                final String userFullName = commentUser.getNames().getFullName();
                holder.commenterName.setText(userFullName);
                
                // With an avatar URL the photo is loaded and cropped to a circle and the initials
                // hidden; without one a placeholder avatar is shown and the initials made visible.
                if (url != null) {
                    Picasso.with(context).load(url).transform(new CropCircleTransformation()).into(holder.avatarPhoto);
                    holder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                	Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(holder.avatarPhoto);
                	holder.avatarInitials.setText(commentUser.getNames().getInitials());
                	holder.avatarInitials.setVisibility(View.VISIBLE);
                }
            } else {
            	// Authors missing from the map are shown as the signed-in user; a comment appended
            	// after sending lands here whenever the fetched map lacks its author.
            	ClusterUser currentUser = ClusterApplication.getInstance().getCurrentUser();
            	if (currentUser != null) {
                	String url = currentUser.getAvatarUrls().getSmall();
                    final String userFullName = currentUser.getNames().getFullName();
                    holder.commenterName.setText(userFullName);
                    
                    if (url != null) {
                        Picasso.with(context).load(url).transform(new CropCircleTransformation()).into(holder.avatarPhoto);
                        holder.avatarInitials.setVisibility(View.INVISIBLE);
                    } else {
                    	Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(holder.avatarPhoto);
                    	holder.avatarInitials.setText(currentUser.getNames().getInitials());
                    	holder.avatarInitials.setVisibility(View.VISIBLE);
                    }
            	} else {
            		// No author and no signed-in user: placeholder avatar, blank name and hidden
            		// initials. Each branch sets or hides every row view, so a recycled row keeps
            		// nothing from its previous comment.
            		Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(holder.avatarPhoto);
            		holder.commenterName.setText("");
            		holder.avatarInitials.setText("");
            		holder.avatarInitials.setVisibility(View.INVISIBLE);
            	}
            }
            holder.comment.setText(getItem(position).getBody());
            holder.commentTime.setText(relativeTime);
            
			return view;
		}
		
		public void setComments(List<Comment> comments) {
			this.comments = comments;
		}
	}

	@Override
    public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		
		// The field is null until onCreateDialog has run; the saved draft is restored there.
		if (sendCommentField != null) {
			instanceState.putString(COMMENT_TEXT, sendCommentField.getText().toString());
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Registered for the whole fragment lifetime so onEvent receives confirmation clicks;
	    // onDestroy unregisters.
	    eventBus.register(this);
	}
	
	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}
	
	@Override 
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept for the adapter and the keyboard helpers, which run after this method returns.
		context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		Bundle mArgs = getArguments();
		clusterPhotoId = mArgs.getString(CLUSTER_PHOTO_ID);
		shouldShowKeyboard = mArgs.getBoolean(SHOULD_SHOW_KEYBOARD);
		boolean isCommentingAllowed = mArgs.getBoolean(SHOULD_ALLOW_COMMENTING);
		
		// Starts empty so the adapter has a list before the fetch returns.
		comments = new ArrayList<Comment>();
		
		// Id of the signed-in user from preferences; a long press offers deletion only for
		// comments whose user id equals it.
		final String currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");
		
		String savedCommentText = null;
		
		if (savedInstanceState != null) {
			savedCommentText = savedInstanceState.getString(COMMENT_TEXT);
		}
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_comment_card, null);
		
		commentsList = (ListView) view.findViewById(R.id.comments_list);
		noCommentsText = view.findViewById(R.id.no_comments_text);
		sendCommentField = (EditText) view.findViewById(R.id.send_comment_field);
		loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
		sendComment = view.findViewById(R.id.send_comment);
		
		if (savedCommentText != null) {
			sendCommentField.setText(savedCommentText);
		}
		
		commentsAdapter = new CommentsAdapter(context, comments);
		commentsList.setAdapter(commentsAdapter);
		
		commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long presses on other users' comments do nothing, yet still return true,
				// consuming the gesture.
				if (CommentCardDialog.this.comments.get(position).getUserId().equals(currentUserId)) {
					selectedCommentId = CommentCardDialog.this.comments.get(position).getId();
					selectedCommentText = CommentCardDialog.this.comments.get(position).getBody();
					confirmDeleteComment();
				}
				return true;
			}});
		
		// When commenting is off, the input field and send button are removed from the layout
		// entirely.
		if (isCommentingAllowed) {
			sendCommentField.setVisibility(View.VISIBLE);
			sendComment.setVisibility(View.VISIBLE);
		} else {
			sendCommentField.setVisibility(View.GONE);
			sendComment.setVisibility(View.GONE);
		}

		builder.setView(view);
		
		// setupSendComment needs the send button bound above; getCommentsFavorites starts an
		// asynchronous fetch whose callback later uses the views and adapter created here.
		setupSendComment();
		getCommentsFavorites();
		
		Dialog dialog = builder.create();
		// ADJUST_RESIZE lets the dialog window shrink when the keyboard opens, keeping the input
		// field in view.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		return dialog;
	}
	
	private void confirmDeleteComment() {
		// The answer comes back through onEvent, matched by REQUEST_CODE_DELETE_COMMENT_FROM_CARD,
		// not through a callback here.
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
				"Delete Comment?",
				"Delete",
				"Cancel",
				ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT_FROM_CARD);
		confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
	}
	
	private void setupSendComment() {
		sendComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = sendCommentField.getText().toString();
				// Empty input is ignored. The field is cleared at once, and other listeners are
				// notified once the server accepts the comment.
				if (comment != null && comment.length() > 0) {
					// sendComment keeps the text in its callback, so clearing the field right
					// after loses nothing; on failure the text is put back.
					sendComment(comment);
					sendCommentField.setText("");
					hideKeyboard();
				}
			}
			
		});
	}
	
	private void notifyCommentAdded(String body) {
    	// Both notifiers post a CommentsModifiedEvent for this photo to the default bus; the added
    	// form carries the body, the removed form the id and text.
    	CommentsModifiedEvent commentsModifiedEvent = new CommentsModifiedEvent(clusterPhotoId, body);
    	eventBus.post(commentsModifiedEvent);
    }
    
    private void notifyCommentRemoved(String commentId, String commentText) {
    	CommentsModifiedEvent commentsModifiedEvent = new CommentsModifiedEvent(clusterPhotoId, commentId, commentText);
    	eventBus.post(commentsModifiedEvent);
    }
	
	private void getCommentsFavorites() {
		GetCommentsFavoritesRequest getCommentsFavoritesRequest = new GetCommentsFavoritesRequest(clusterPhotoId);
		getCommentsFavoritesRequest.get(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse result) {
				// Null comments or users in the response keep the current values, so the list and
				// map stay non-null.
				final CommentsFavoritesResponse commentsFavoritesResponse = (CommentsFavoritesResponse) result.getDeserializedResult();
				if (commentsFavoritesResponse.getComments() != null) {
					comments = commentsFavoritesResponse.getComments();
				}				
				
				if (commentsFavoritesResponse.getUsers() != null) {
					usersMap = commentsFavoritesResponse.getUsers();
				}
				
				setupCommentsList();
			}

			@Override
			public void onFailure(ApiResponse result) {
				// Failure still runs setupCommentsList so the spinner is hidden and the empty text
				// shown.
				setupCommentsList();
			}
			
		});
	}
	
	private void sendComment(final String comment) {
		SendCommentRequest sendCommentRequest = new SendCommentRequest(clusterPhotoId, comment);
		sendCommentRequest.post(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse result) {
				SendCommentResponse sendCommentResponse = (SendCommentResponse) result.getDeserializedResult();
				// Appends the server's copy of the comment, which carries its id for a later
				// delete; the event carries the text as typed.
				appendCommentToList(sendCommentResponse.getComment());
				notifyCommentAdded(comment);
			}

			@Override
			public void onFailure(ApiResponse result) {
				// The text goes back only into an empty field, so a new draft typed meanwhile is
				// not overwritten.
				if (sendCommentField.getText().length() == 0) {
					sendCommentField.setText(comment);
				}
			}
			
		});
	}
	
	private void appendCommentToList(Comment comment) {
		// The list is shown even if it was hidden as empty, since it now holds at least this
		// comment.
		noCommentsText.setVisibility(View.GONE);
		commentsList.setVisibility(View.VISIBLE);
		comments.add(comment);
		commentsAdapter.setComments(comments);
		commentsAdapter.notifyDataSetChanged();
		scrollListViewToBottom();
	}
	
	private void setupCommentsList() {
		loadingSpinner.setVisibility(View.GONE);
		// Non-empty list: show and refresh it and jump to the last comment; empty: hide it and
		// show the no-comments text.
		if (comments != null && comments.size() > 0) {
			noCommentsText.setVisibility(View.GONE);
			commentsList.setVisibility(View.VISIBLE);
			commentsAdapter.setComments(comments);
			commentsAdapter.notifyDataSetChanged();
			
			scrollListViewToBottom();
		} else {
			commentsList.setVisibility(View.GONE);
			noCommentsText.setVisibility(View.VISIBLE);
		}
		
		// The keyboard opens only after loading finishes, once the spinner is gone.
		if (shouldShowKeyboard) {
			showKeyboard();
		}
	}
	
	private void showKeyboard() {
		sendCommentField.requestFocus();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    // SHOW_FORCED opens the keyboard for focus that was requested from code rather than by
		    // a touch.
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sendCommentField.getWindowToken(), 0);
	}
	
	private void scrollListViewToBottom() {
		// Posted to the list's message queue so the selection runs after notifyDataSetChanged
		// takes effect; with 5 comments it selects index 4.
		commentsList.post(new Runnable() {
		    @Override
		    public void run() {
		    	commentsList.setSelection(commentsAdapter.getCount() - 1);
		    }
		});
	}
	
	private void removeComment() {
		// Every comment with the matching id is removed through the iterator, which avoids a
		// ConcurrentModificationException while looping.
		Iterator<Comment> commentIterator = comments.iterator();
		
		while (commentIterator.hasNext()) {
			if (commentIterator.next().getId().equals(selectedCommentId)) {
				commentIterator.remove();
				
			}
		}
		
		commentsAdapter.setComments(comments);
		commentsAdapter.notifyDataSetChanged();
		// The event is posted before the selection is cleared because it uses the stored id and
		// text.
		notifyCommentRemoved(selectedCommentId, selectedCommentText);
		selectedCommentId = null;
		selectedCommentText = null;
	}
	
	private void deleteComment() {
		// Uses the id stored by the long press; the local list changes only in onSuccess.
		DeleteCommentRequest deleteCommentRequest = new DeleteCommentRequest(clusterPhotoId, selectedCommentId);
		deleteCommentRequest.post(new ApiRequest.ApiResponseListener() {

			@Override
			public void onSuccess(ApiResponse result) {
				removeComment();
			}

			@Override
			public void onFailure(ApiResponse result) {}
			
		});
	}
	
	/**
	 * EventBus finds onEvent methods by name at runtime, so nothing in the code calls this
	 * directly.
	 */
	@SuppressWarnings("unused")
	public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
		int requestCode = confirmationButtonClickedEvent.getRequestCode();
        // While registered, this receives confirmation clicks from any caller on the default bus;
        // the request code picks out deletes started from this card and only the positive button
        // deletes.
        if (requestCode == ConfirmationDialog.REQUEST_CODE_DELETE_COMMENT_FROM_CARD) {
        	ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
        	if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
        		deleteComment();
        	}
        }
	}
}
