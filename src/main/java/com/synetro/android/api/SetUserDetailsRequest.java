/*
 * Builds the request that changes the signed-in user's name, avatar and notification settings, and
 * names UserDetailsResponse as the reply type. The one-argument constructor fills in only the
 * avatar id. getPostData always adds the two name fields and the avatar field, and adds the
 * enable_* flags only when a ClusterSettings object was given.
 */
package com.synetro.android.api;

import com.synetro.android.models.ClusterSettings;
import com.synetro.android.responses.UserDetailsResponse;

import java.util.Map;

/**
 * Changes the signed-in user: "user" with first_name, last_name, avatar_asset_id and the twelve
 * enable_* notification flags ("true"/"false"). Null arguments are left out, so only what is given
 * changes.
 */
public class SetUserDetailsRequest extends ApiRequest {
    private String firstName;
    private String lastName;
    private String avatarAssetId;
    private ClusterSettings settings;

    /**
     * Sets the uploaded asset as the user's avatar.
     */
    public SetUserDetailsRequest(String avatarAssetId) {
        // Passes null for both names and for settings, so getPostData adds no enable_* flags when
        // only the avatar changes.
        this(null, null, avatarAssetId, null);
    }

    public SetUserDetailsRequest(String firstName, String lastName, String avatarAssetId, ClusterSettings settings) {
        super("user", UserDetailsResponse.class);
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarAssetId = avatarAssetId;
        this.settings = settings;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        // These three keys are put even when their value is null, unlike the settings flags, which
        // are added only when settings is present.
        postData.put("first_name", firstName);
        postData.put("last_name", lastName);
        postData.put("avatar_asset_id", avatarAssetId);
        // Each flag is sent as String.valueOf of a boolean, so an enabled setting goes out as
        // "true" and a disabled one as "false". All twelve are taken from the same object, so a
        // caller changing one flag must pass the current values of the other eleven.
        if (settings != null) {
            postData.put("enable_mail_favorites", String.valueOf(settings.isEnableMailFavorites()));
            postData.put("enable_push_favorites", String.valueOf(settings.isEnablePushFavorites()));
            postData.put("enable_mail_members_added", String.valueOf(settings.isEnableMailMembersAdded()));
            postData.put("enable_push_members_added", String.valueOf(settings.isEnablePushMembersAdded()));
            postData.put("enable_mail_messages", String.valueOf(settings.isEnableMailMessages()));
            postData.put("enable_push_messages", String.valueOf(settings.isEnablePushMessages()));
            postData.put("enable_mail_cluster_invites", String.valueOf(settings.isEnableMailClusterInvites()));
            postData.put("enable_push_cluster_invites", String.valueOf(settings.isEnablePushClusterInvites()));
            postData.put("enable_mail_nudges", String.valueOf(settings.isEnableMailNudges()));
            postData.put("enable_push_nudges", String.valueOf(settings.isEnablePushNudges()));
            postData.put("enable_mail_photos_added", String.valueOf(settings.isEnableMailPhotosAdded()));
            postData.put("enable_push_photos_added", String.valueOf(settings.isEnablePushPhotosAdded()));
        }

        return postData;
    }
}
