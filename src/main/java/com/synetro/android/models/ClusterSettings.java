/*
 * Carries a user's notification choices for a cluster, one mail flag and one push flag for each of
 * six event kinds: favorites, members added, messages, cluster invites, nudges and photos added.
 * Jackson reads and writes the twelve flags under their snake_case JSON keys. The copy constructor
 * duplicates all of them through the setters, so an edited copy can be compared with the original
 * or thrown away without touching it. Every flag is a primitive boolean, so a key missing from the
 * JSON leaves it false.
 */
package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterSettings implements Cloneable {

    /**
     * Flags come in mail/push pairs per event kind; the field name matches the JSON key, for
     * example enable_mail_favorites maps to enableMailFavorites.
     */
    @JsonProperty("enable_mail_favorites") private boolean enableMailFavorites;
    @JsonProperty("enable_push_favorites") private boolean enablePushFavorites;

    @JsonProperty("enable_mail_members_added") private boolean enableMailMembersAdded;
    @JsonProperty("enable_push_members_added") private boolean enablePushMembersAdded;

    @JsonProperty("enable_mail_messages") private boolean enableMailMessages;
    @JsonProperty("enable_push_messages") private boolean enablePushMessages;

    @JsonProperty("enable_mail_cluster_invites") private boolean enableMailClusterInvites;
    @JsonProperty("enable_push_cluster_invites") private boolean enablePushClusterInvites;

    @JsonProperty("enable_mail_nudges") private boolean enableMailNudges;
    @JsonProperty("enable_push_nudges") private boolean enablePushNudges;

    @JsonProperty("enable_mail_photos_added") private boolean enableMailPhotosAdded;
    @JsonProperty("enable_push_photos_added") private boolean enablePushPhotosAdded;

    /**
     * Leaves all twelve flags false, which is Java's default for boolean fields.
     */
    public ClusterSettings() {
    }

    /**
     * Copies each of the twelve flags from aClusterSettings, which must not be null. A flag added
     * to the class also has to be added here, or copies will keep it false.
     */
    public ClusterSettings(ClusterSettings aClusterSettings) {
        setEnableMailClusterInvites(aClusterSettings.isEnableMailClusterInvites());
        setEnableMailFavorites(aClusterSettings.isEnableMailFavorites());
        setEnableMailMembersAdded(aClusterSettings.isEnableMailMembersAdded());
        setEnableMailMessages(aClusterSettings.isEnableMailMessages());
        setEnableMailNudges(aClusterSettings.isEnableMailNudges());
        setEnableMailPhotosAdded(aClusterSettings.isEnableMailPhotosAdded());
        setEnablePushClusterInvites(aClusterSettings.isEnablePushClusterInvites());
        setEnablePushFavorites(aClusterSettings.isEnablePushFavorites());
        setEnablePushMembersAdded(aClusterSettings.isEnablePushMembersAdded());
        setEnablePushMessages(aClusterSettings.isEnablePushMessages());
        setEnablePushNudges(aClusterSettings.isEnablePushNudges());
        setEnablePushPhotosAdded(aClusterSettings.isEnablePushPhotosAdded());
    }

    public boolean isEnableMailFavorites() {
        return enableMailFavorites;
    }

    public void setEnableMailFavorites(boolean enableMailFavorites) {
        this.enableMailFavorites = enableMailFavorites;
    }

    public boolean isEnablePushFavorites() {
        return enablePushFavorites;
    }

    public void setEnablePushFavorites(boolean enablePushFavorites) {
        this.enablePushFavorites = enablePushFavorites;
    }

    public boolean isEnableMailMembersAdded() {
        return enableMailMembersAdded;
    }

    public void setEnableMailMembersAdded(boolean enableMailMembersAdded) {
        this.enableMailMembersAdded = enableMailMembersAdded;
    }

    public boolean isEnablePushMembersAdded() {
        return enablePushMembersAdded;
    }

    public void setEnablePushMembersAdded(boolean enablePushMembersAdded) {
        this.enablePushMembersAdded = enablePushMembersAdded;
    }

    public boolean isEnableMailMessages() {
        return enableMailMessages;
    }

    public void setEnableMailMessages(boolean enableMailMessages) {
        this.enableMailMessages = enableMailMessages;
    }

    public boolean isEnablePushMessages() {
        return enablePushMessages;
    }

    public void setEnablePushMessages(boolean enablePushMessages) {
        this.enablePushMessages = enablePushMessages;
    }

    public boolean isEnableMailClusterInvites() {
        return enableMailClusterInvites;
    }

    public void setEnableMailClusterInvites(boolean enableMailClusterInvites) {
        this.enableMailClusterInvites = enableMailClusterInvites;
    }

    public boolean isEnablePushClusterInvites() {
        return enablePushClusterInvites;
    }

    public void setEnablePushClusterInvites(boolean enablePushClusterInvites) {
        this.enablePushClusterInvites = enablePushClusterInvites;
    }

    public boolean isEnableMailNudges() {
        return enableMailNudges;
    }

    public void setEnableMailNudges(boolean enableMailNudges) {
        this.enableMailNudges = enableMailNudges;
    }

    public boolean isEnablePushNudges() {
        return enablePushNudges;
    }

    public void setEnablePushNudges(boolean enablePushNudges) {
        this.enablePushNudges = enablePushNudges;
    }

    public boolean isEnableMailPhotosAdded() {
        return enableMailPhotosAdded;
    }

    public void setEnableMailPhotosAdded(boolean enableMailPhotosAdded) {
        this.enableMailPhotosAdded = enableMailPhotosAdded;
    }

    public boolean isEnablePushPhotosAdded() {
        return enablePushPhotosAdded;
    }

    public void setEnablePushPhotosAdded(boolean enablePushPhotosAdded) {
        this.enablePushPhotosAdded = enablePushPhotosAdded;
    }
}
