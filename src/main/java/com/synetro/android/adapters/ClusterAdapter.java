/*
 * Feeds a ListView of clusters, optionally topped by one summary row for clusters waiting on email
 * verification. The adapter holds the cluster list, a map from email to its unverified clusters,
 * and the selected cluster id; each setter replaces one of these and calls notifyDataSetChanged. A
 * listIncrement of 0 or 1 shifts list positions onto cluster indexes, so the summary row, when
 * present, occupies position 0. getView picks between two row layouts by view type and fills them
 * through holders stored as view tags, so recycled rows skip view lookups.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetro.android.R;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.validators.ClusterValidator;
import com.synetro.android.utils.CrashLog;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ClusterAdapter extends BaseAdapter {
  private Context context;
  private ArrayList<Cluster> clusters;
  private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;
  private final Resources resources;
  private boolean isBigTablet;
  private String selectedClusterId;
  public static final int UNVERIFIED_CELL = 0;
  public static final int CLUSTER_CELL = 1;
  private boolean areUnverifiedClusters = false;
  private int listIncrement = 0;
  /**
   * Set while building the summary row; it holds the last key of the unverified map.
   */
  private String emailToVerify;

  public ClusterAdapter(Context context, ArrayList<Cluster> clusters, LinkedHashMap<String, ArrayList<Cluster>> unverified) {
    CrashLog.log("ClusterAdapter ctor.  Clusters: %d, unverified: %d", clusters.size(), unverified != null ? unverified.size() : 0);

    this.resources = context.getResources();
    this.isBigTablet = this.resources.getBoolean(R.bool.isBigTablet);
    this.context = context;
    this.clusters = clusters;
    // Going through the setter derives areUnverifiedClusters and listIncrement from the map, so a
    // null or empty map adds no extra row.
    setUnverifiedClusters(unverified);
  }

  public void setClusters(ArrayList<Cluster> clusters) {
    CrashLog.log("ClusterAdapter.setClusters size:%d", clusters.size());

    this.clusters = clusters;
    notifyDataSetChanged();
  }

  public void setSelectedClusterId(String id) {
    CrashLog.log("ClusterAdapter.setSelectedClusterId id:%s", id);

    this.selectedClusterId = id;
    notifyDataSetChanged();
  }

  public void setUnverifiedClusters(LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
    CrashLog.log("ClusterAdapter.setUnverifiedClusters size:%s", unverifiedClusters == null ? 0 : unverifiedClusters.size());

    this.unverifiedClusters = unverifiedClusters;
    // Both null and an empty map count as no unverified clusters, so neither produces a summary
    // row.
    areUnverifiedClusters = unverifiedClusters != null && unverifiedClusters.size() > 0;
    // listIncrement is 1 while a summary row is shown and 0 once the unverified map is cleared.
    listIncrement = areUnverifiedClusters ? 1 : 0;
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    // For example, 5 clusters with a non-empty unverified map give 6 rows, the first being the
    // summary row.
    return this.clusters.size() + listIncrement;
  }

  @Override public Cluster getItem(int position) {
    // Position is shifted back by listIncrement. With the summary row present, position 3 maps to
    // clusters.get(2), and position 0 maps to index -1, which yields null.
    int index = position - listIncrement;
    Cluster item = null;
    if (this.clusters != null) {
      if (index >= 0 && index < this.clusters.size()) {
        item = this.clusters.get(index);
      }
    }
    return item;
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  @Override public int getViewTypeCount() {
    // ListView requires each getItemViewType result to be below this count; the two results are
    // UNVERIFIED_CELL 0 and CLUSTER_CELL 1.
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // Only position 0 can be the summary row, and only while the unverified map is non-empty.
    if (this.areUnverifiedClusters && position == 0) {
      return UNVERIFIED_CELL;
    } else {
      return CLUSTER_CELL;
    }
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    switch(getItemViewType(position)) {
      case UNVERIFIED_CELL:
        CrashLog.log("ClusterAdapter.getView UNVERIFIED_CELL listInc:%d, areUnverified:%b", this.listIncrement, this.areUnverifiedClusters);
        view = getUnverifiedCellView(convertView, parent);
        break;

      case CLUSTER_CELL:
        CrashLog.log("ClusterAdapter.getView CLUSTER_CELL listInc:%d, areUnverified:%b", this.listIncrement, this.areUnverifiedClusters);
        view = getClusterCellView(position, convertView, parent);
        break;

      default:
        view = null;
        break;
    }

    // A blank View is returned when no branch produced a row, so getView never hands null to the
    // list.
    if (view != null) {
      return view;
    } else {
      return new View(context);
    }
  }

  private View getClusterCellView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    RowHolder holder;

    // ListView recycles a row only into its own view type, so the tag here is a RowHolder.
    if (row == null) {
      row = LayoutInflater.from(context).inflate(R.layout.cluster_row_item, parent, false);
      holder = new RowHolder(row);
      row.setTag(holder);
    } else {
      holder = (RowHolder) row.getTag();
    }

    Cluster cluster = getItem(position);
    // When getItem returns null, the row is handed back without rebinding.
    if (cluster != null) {
      // The overlay is hidden only on big tablets and only for the selected cluster. With no
      // selection, equalsIgnoreCase(null) is false, so every row shows it.
      boolean showGradientOverlay = !isBigTablet || !cluster.getId().equalsIgnoreCase(selectedClusterId);
      ViewUtils.setVisibility(holder.radialGradientOverlay, showGradientOverlay);
      // Without a banner photo id, the image is cleared and a solid colour background is shown, so
      // a recycled row drops its previous banner.
      if (cluster.getBannerPhotoId() != null) {
        String bannerUrl = cluster.getBannerImages().getBanner();
        GlideApp.with(context).load(bannerUrl).into(holder.clusterBanner);
      } else {
        holder.clusterBanner.setImageDrawable(null);
        ViewUtils.setBackground(holder.clusterBanner, resources.getDrawable(R.color.cluster_blue));
      }
      holder.clusterName.setText(cluster.getName());

      String info = resources.getString(R.string.cluster_row_info_string,
          Integer.toString(cluster.getMembersCount()),
          Integer.toString(cluster.getPhotosCount())
      );

      holder.clusterInfo.setText(info);

      boolean hasBeenVisited = ClusterValidator.hasBeenVisitied(cluster);
      ViewUtils.setVisibility(holder.invitedView, !hasBeenVisited);
      ViewUtils.setVisibility(holder.activityContainer, ClusterValidator.hasUnreadUpdates(cluster));
      // Count and description are filled only when there are unread updates; otherwise the
      // container is hidden and its stale text stays unseen.
      if (ClusterValidator.hasUnreadUpdates(cluster)) {
        holder.activityCount.setText(String.valueOf(cluster.getUnreadKinds().getTotalActivityCount()));
        holder.activityDescription.setText(cluster.getUnreadKinds().getActivityDescription());
      }

      // Visibility is set on every bind, so a recycled hidden row is shown again when its cluster
      // is visible.
      row.setVisibility(cluster.isVisible() ? View.VISIBLE : View.INVISIBLE);
    }
    return row;
  }

  private View getUnverifiedCellView(View convertView, ViewGroup parent) {
    View row = convertView;
    UnverifiedRowHolder holder;

    if (row == null) {
      row = LayoutInflater.from(context).inflate(R.layout.unverified_cluster_row_item, parent, false);
      holder = new UnverifiedRowHolder(row);
      row.setTag(holder);
    } else {
      holder = (UnverifiedRowHolder) row.getTag();
    }

    // The last email key in the map is the one shown
    for (String key : unverifiedClusters.keySet()) {
      emailToVerify = key;
    }
    // Name and banner come from the first cluster listed for that email, and the count is the
    // length of that list.
    String clusterName = unverifiedClusters.get(emailToVerify).get(0).getName();
    String bannerUrl = unverifiedClusters.get(emailToVerify).get(0).getBannerImages().getBanner();
    int count = unverifiedClusters.get(emailToVerify).size();
    String unverifiedCountString;
    // One cluster uses the singular string; any other count is formatted into the plural one, for
    // example 3 into x_unverified_clusters.
    if (count == 1) {
      unverifiedCountString = resources.getString(R.string.one_unverified_cluster);
    } else {
      unverifiedCountString = resources.getString(R.string.x_unverified_clusters, count);
    }
    String verifyEmailString = resources.getString(R.string.verify_to_access, emailToVerify, clusterName);
    GlideApp.with(context).load(bannerUrl).into(holder.unverifiedClusterBanner);
    holder.unverifiedClusterCount.setText(unverifiedCountString);
    holder.verifyEmailDescription.setText(verifyEmailString);
    return row;
  }

  /**
   * Holds a cluster row's views, found once when the row is inflated and stored as its tag.
   */
  static class RowHolder {
    @BindView(R.id.radial_gradient_overlay) View radialGradientOverlay;
    @BindView(R.id.cluster_banner) ImageView clusterBanner;
    @BindView(R.id.cluster_name) TextView clusterName;
    @BindView(R.id.invited_view) View invitedView;
    @BindView(R.id.activity_container) View activityContainer;
    @BindView(R.id.activity_count) TextView activityCount;
    @BindView(R.id.activity_description) TextView activityDescription;
    @BindView(R.id.cluster_info) TextView clusterInfo;

    public RowHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }

  static class UnverifiedRowHolder {
    @BindView(R.id.unverified_cluster_banner) ImageView unverifiedClusterBanner;
    @BindView(R.id.unverified_cluster_count_field) TextView unverifiedClusterCount;
    @BindView(R.id.verify_email_description) TextView verifyEmailDescription;
    public UnverifiedRowHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }
}
