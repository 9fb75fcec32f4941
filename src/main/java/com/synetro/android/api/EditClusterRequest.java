/*
 * Edits a cluster's name and invitation-code settings: the constructor stores them and builds the
 * endpoint from the cluster id, and getPostData adds all three as strings to ApiRequest's post
 * data.
 */
package com.synetro.android.api;

import java.util.Map;

/**
 * Changes a cluster: "clusters/{clusterId}" with name, invitation_code_enabled ("true"/"false")
 * and invitation_code_id when given.
 */
public class EditClusterRequest extends ApiRequest {
    private String name;
    private boolean invitationCodeEnabled;
    private String invitationCodeId;

    public EditClusterRequest(String clusterId, String name, boolean invitationCodeEnabled, String invitationCodeId) {
        super(EditClusterRequest.constructEndpoint(clusterId));
        this.name = name;
        this.invitationCodeEnabled = invitationCodeEnabled;
        this.invitationCodeId = invitationCodeId;
    }

    /**
     * Static, since it runs inside the super() call; cluster "c7" gives "clusters/c7".
     */
    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("name", name);
        // The boolean goes out as the text "true" or "false".
        postData.put("invitation_code_enabled", String.valueOf(invitationCodeEnabled));
        postData.put("invitation_code_id", invitationCodeId);

        return postData;
    }
}
