/*
 * Event wrapping one ClusterMember; unlike the other events here, its member can be replaced after
 * construction through setClusterMember.
 */
package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;

public class AttachPromoteDemoteMemberFragmentEvent {
	private ClusterMember clusterMember;

	public AttachPromoteDemoteMemberFragmentEvent(ClusterMember member) {
		this.clusterMember = member;
	}

	public ClusterMember getClusterMember() {
		return clusterMember;
	}

	public void setClusterMember(ClusterMember clusterMember) {
		this.clusterMember = clusterMember;
	}
}
