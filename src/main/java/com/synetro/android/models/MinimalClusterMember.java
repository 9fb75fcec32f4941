/*
 * Accessors a cluster member exposes: avatars, names, user id and invitation id.
 */
package com.synetro.android.models;

public interface MinimalClusterMember {

		public AvatarUrl getAvatarUrls();
		public Names getNames();
		public String getUserId();
		public String getInvitationId();
}
