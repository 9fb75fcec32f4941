/*
 * Result of an invitation search: a flag read from matchesExistingUser and a list of
 * InvitationsFound entries, each pairing a Cluster with the ClusterUser bound from inviterUser.
 * The list is bound from the key invitations, while its accessors are named invitationsFound.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClustersWithInvitationSearchTermResponse {

    /**
     * A primitive boolean, so an absent key leaves it false rather than null.
     */
    @JsonProperty("matchesExistingUser")
    private boolean matchesExistingUser;

    @JsonProperty("invitations")
    private ArrayList<InvitationsFound> invitationsFound;

    public ArrayList<InvitationsFound> getInvitationsFound() {
        return invitationsFound;
    }

    public void setInvitationsFound(ArrayList<InvitationsFound> invitationsFound) {
        this.invitationsFound = invitationsFound;
    }

    public boolean isMatchesExistingUser() {
        return matchesExistingUser;
    }

    public void setMatchesExistingUser(boolean matchesExistingUser) {
        this.matchesExistingUser = matchesExistingUser;
    }

    /**
     * Declared static so that Jackson can construct it without an outer instance. Each entry holds
     * one Cluster and one ClusterUser, whatever the plural field names suggest.
     */
    public static class InvitationsFound {

        @JsonProperty("cluster")
        private Cluster clusters;

        @JsonProperty("inviterUser")
        private ClusterUser inviterUsers;

        public Cluster getClusters() {
            return clusters;
        }

        public void setClusters(Cluster clusters) {
            this.clusters = clusters;
        }

        public ClusterUser getInviterUsers() {
            return inviterUsers;
        }

        public void setInviterUsers(ClusterUser inviterUsers) {
            this.inviterUsers = inviterUsers;
        }

    }
}
