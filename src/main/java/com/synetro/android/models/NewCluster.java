/*
 * Gathers what is needed to create a cluster: the cluster object, its name and the contacts to
 * invite. Each is set through its own setter and is null until then.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;

public class NewCluster implements Serializable {

    private static final long serialVersionUID = 1337975978962358159L;

    /**
     * Java serialization of this object succeeds only if Cluster is serializable as well; Contact
     * is.
     */
    private Cluster cluster;
    private ArrayList<Contact> invitedContacts;
    private String clusterName;

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ArrayList<Contact> getInvitedContacts() {
        return invitedContacts;
    }

    public void setInvitedContacts(ArrayList<Contact> invitedContacts) {
        this.invitedContacts = invitedContacts;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }
}
