/*
 * Lists cluster members as avatar rows marked liked, viewed or not viewed, and posts an event on
 * the default EventBus when a row is tapped. Three setters replace the liked, viewed and
 * not-viewed lists and discard a cached combined list. getTotalList rebuilds that list on the next
 * getCount or getItem, in that fixed order, followed by the invited users given to the
 * constructor. Each row's holder records the position it is bound to, so the single click listener
 * attached at inflation resolves the member currently shown.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.models.MinimalClusterMember;
import com.synetro.android.utils.GlideApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PeopleFacesAdapter extends BaseAdapter {

  /**
   * A shared immutable empty list is used until a setter supplies data, so the rebuild loops can
   * run before any setter is called.
   */
  private static final List<MinimalClusterMember> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<MinimalClusterMember>(0));

  enum AvatarActionType {
    LIKED, VIEWED, NOT_VIEWED
  }

  private List<MinimalClusterMember> likedUsers;
  private List<MinimalClusterMember> viewedUsers;
  private List<MinimalClusterMember> notViewedUsers;
  private List<AvatarAction> invitationActions;
  /**
   * Cache of the combined rows; null means it must be rebuilt.
   */
  private ArrayList<AvatarAction> totalList;

  Context context;

  public PeopleFacesAdapter(Context context, List<MinimalClusterMember> invitedUsers) {
    this.context = context;
    likedUsers = EMPTY_LIST;
    viewedUsers = EMPTY_LIST;
    notViewedUsers = EMPTY_LIST;

    // Invited users are wrapped as NOT_VIEWED once here and kept apart from notViewedUsers, so
    // setNotViewedUsers does not replace them.
    invitationActions = new ArrayList<>(invitedUsers.size());

    for (MinimalClusterMember mcm : invitedUsers) {
      invitationActions.add(new AvatarAction(mcm, AvatarActionType.NOT_VIEWED));
    }
  }

  private List<AvatarAction> getTotalList() {

    if (totalList != null) {
      return totalList;
    }

    // The order is liked, viewed, not viewed, then invitations. With 2 liked, 1 viewed, 0 not
    // viewed and 3 invited there are 6 rows, and position 3 is the first invited user.
    totalList = new ArrayList<>(likedUsers.size() + viewedUsers.size() + notViewedUsers.size() + invitationActions.size());
    totalList.clear();

    for (MinimalClusterMember mcm : likedUsers) {
      AvatarAction action = new AvatarAction(mcm, AvatarActionType.LIKED);
      totalList.add(action);
    }

    for (MinimalClusterMember mcm : viewedUsers) {
      AvatarAction action = new AvatarAction(mcm, AvatarActionType.VIEWED);
      totalList.add(action);
    }

    for (MinimalClusterMember mcm : notViewedUsers) {
      AvatarAction action = new AvatarAction(mcm, AvatarActionType.NOT_VIEWED);
      totalList.add(action);
    }

    totalList.addAll(invitationActions);

    return totalList;
  }

  public void setLikedUsers(List<MinimalClusterMember> likedUsers) {
    this.likedUsers = likedUsers;
    // This only drops the cache; the new list takes effect at the next getCount or getItem.
    totalList = null;
  }

  public void setViewedUsers(List<MinimalClusterMember> viewedUsers) {
    this.viewedUsers = viewedUsers;
    totalList = null;
  }

  public void setNotViewedUsers(List<MinimalClusterMember> notViewedUsers) {
    this.notViewedUsers = notViewedUsers;
    totalList = null;
  }

  @Override public int getCount() {
    return getTotalList().size();
  }

  @Override public AvatarAction getItem(int i) {
    return getTotalList().get(i);
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  @Override public View getView(final int position, View convertView, final ViewGroup parent) {
    View row = convertView;
    PeopleFacesRowHolder holder;

    if (row == null) {
      row = LayoutInflater.from(context).inflate(R.layout.liked_seen_avatar_row_item, parent, false);
      holder = new PeopleFacesRowHolder(row);
      row.setTag(holder);
      // Attached once per inflated row. The position is read from the tag's holder at click time
      // because the row is recycled for other positions.
      row.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          PeopleFacesRowHolder holder = (PeopleFacesRowHolder) v.getTag();
          int currentPosition = holder.getCurrentPosition();
          onClickItemAtPosition(currentPosition);
        }
      });

    } else {
      holder = (PeopleFacesRowHolder) row.getTag();
    }

    holder.setCurrentPosition(position);
    AvatarAction item = getItem(position);
    MinimalClusterMember friend = item.clusterMember;
    holder.avatarStatus.setVisibility(View.VISIBLE);
    holder.avatarImage.setAlpha(1f);
    switch (item.actionType) {
      case LIKED: {
        holder.avatarStatus.setImageResource(R.drawable.ic_avatar_status_heart);
        break;
      }
      case VIEWED: {
        holder.avatarStatus.setImageResource(R.drawable.ic_avatar_status_check);
        break;
      }
      // Hiding and fading are reset before the switch, so a recycled row does not keep them when
      // reused for a liked or viewed user.
      case NOT_VIEWED: {
        holder.avatarStatus.setVisibility(View.GONE);
        holder.avatarImage.setAlpha(0.3f);
        break;
      }
    }

    // A small avatar URL is loaded circle-cropped with the initials hidden; otherwise the
    // empty-avatar drawable is shown with the member's initials over it.
    if (friend.getAvatarUrls() != null && friend.getAvatarUrls().getSmall() != null) {
      String avatarUrl = friend.getAvatarUrls().getSmall();
      GlideApp.with(context).load(avatarUrl).transform(new CircleCrop()).into(holder.avatarImage);
      holder.avatarInitials.setVisibility(View.INVISIBLE);
    } else {
      GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(holder.avatarImage);
      holder.avatarInitials.setVisibility(View.VISIBLE);
      holder.avatarInitials.setText(friend.getNames().getInitials());
    }

    return row;
  }

  private void onClickItemAtPosition(int position) {
    AvatarAction item = getItem(position);
    MinimalClusterMember friend = item.clusterMember;
    // No event is posted for an entry without a member.
    if (friend != null) {
      PersonFaceTappedEvent personFaceTappedEvent = new PersonFaceTappedEvent(friend);
      EventBus.getDefault().post(personFaceTappedEvent);
    }
  }

  /**
   * Payload posted on the default EventBus, carrying the tapped member.
   */
  public static class PersonFaceTappedEvent {
    private MinimalClusterMember member;

    public PersonFaceTappedEvent(MinimalClusterMember member) {
      this.member = member;
    }

    public MinimalClusterMember getMember() {
      return member;
    }
  }

  /**
   * Pairs a member with the status marker its row shows.
   */
  class AvatarAction {

    private MinimalClusterMember clusterMember;
    private AvatarActionType actionType;

    public AvatarAction(MinimalClusterMember clusterMember, AvatarActionType actionType) {
      this.clusterMember = clusterMember;
      this.actionType = actionType;
    }
  }

  static class PeopleFacesRowHolder {
    @BindView(R.id.avatar_image) ImageView avatarImage;
    @BindView(R.id.avatar_status) ImageView avatarStatus;
    @BindView(R.id.avatar_initials) TextView avatarInitials;
    private int currentPosition;

    public PeopleFacesRowHolder(View view) {
      ButterKnife.bind(this, view);
      // -1 marks a holder not yet bound to a position; getView sets the position before the row
      // can be shown.
      currentPosition = -1;
    }

    public void setCurrentPosition(int position) {
      currentPosition = position;
    }

    public int getCurrentPosition() {
      return currentPosition;
    }
  }
}
