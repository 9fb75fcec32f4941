/*
 * Binds a ClustersFragment's views to its fields and forwards list item clicks to the fragment,
 * and unbind reverses that. Only the clusters list gets a listener, so it is the single view this
 * binding keeps for itself. The fourth tab is bound as a field, but unlike in the cluster detail
 * binding it gets no click handler here.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class ClustersFragment_ViewBinding implements Unbinder {
  /**
   * Non-null between the constructor and the first unbind; a second unbind throws
   * IllegalStateException.
   */
  private ClustersFragment target;

  private View clustersListView;

  @UiThread
  public ClustersFragment_ViewBinding(final ClustersFragment target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the item listener; castView then checks that the view
    // is a ListView and fails with the field name in its message if not.
    view = Utils.findRequiredView(source, R.id.clusters_list, "field 'clustersList' and method 'onClustersListItemClicked'");
    target.clustersList = Utils.castView(view, R.id.clusters_list, "field 'clustersList'", ListView.class);
    clustersListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // All four item-click values are passed through unchanged: parent, clicked row view,
        // position and row id.
        target.onClustersListItemClicked(parent, itemView, position, id);
      }
    });
    // Each remaining lookup is required, so a layout lacking any of these ids makes construction
    // throw.
    target.createNewSpaceContainer = Utils.findRequiredView(source, R.id.create_new_space_container, "field 'createNewSpaceContainer'");
    target.loadingSpinner = Utils.findRequiredViewAsType(source, R.id.clusters_loading_spinner, "field 'loadingSpinner'", ProgressBar.class);
    target.emptyClustersContainer = Utils.findRequiredViewAsType(source, R.id.empty_clusters_container, "field 'emptyClustersContainer'", RelativeLayout.class);
    target.createNewSpaceButton = Utils.findRequiredView(source, R.id.create_new_space, "field 'createNewSpaceButton'");
    target.navigationBar = Utils.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.fourthTab = Utils.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab'");
    target.firstTabIcon = Utils.findRequiredViewAsType(source, R.id.first_tab_icon, "field 'firstTabIcon'", ImageView.class);
    target.secondTabIcon = Utils.findRequiredViewAsType(source, R.id.second_tab_icon, "field 'secondTabIcon'", ImageView.class);
    target.thirdTabIcon = Utils.findRequiredViewAsType(source, R.id.third_tab_icon, "field 'thirdTabIcon'", ImageView.class);
    target.fourthTabIcon = Utils.findRequiredViewAsType(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClustersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clustersList = null;
    target.createNewSpaceContainer = null;
    target.loadingSpinner = null;
    target.emptyClustersContainer = null;
    target.createNewSpaceButton = null;
    target.navigationBar = null;
    target.fourthTab = null;
    target.firstTabIcon = null;
    target.secondTabIcon = null;
    target.thirdTabIcon = null;
    target.fourthTabIcon = null;

    ((AdapterView<?>) clustersListView).setOnItemClickListener(null);
    // The item listener is cleared just before this, because it captures the fragment and would
    // keep it reachable from the list.
    clustersListView = null;
  }
}
