package com.synetro.android.api;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Invites people to a cluster: "clusters/{clusterId}/members" with members = JSON array of
 * {"name","phone","email","user_id","facebook_id"} (null keys left out), message and pending
 * ("true" queues the invitations until AddPendingMembersRequest sends them). A contact with only a
 * user id lets in a user who asked to join.
 */
public class AddMembersToClusterRequest extends ApiRequest {
    private ArrayList<Contact> contacts;
    private String message;
    private boolean pending;

    /**
     * Members added while a cluster is created: pending, no message.
     */
    public AddMembersToClusterRequest(String clusterId, ArrayList<Contact> contacts) {
        this(clusterId, contacts, null, true);
    }

    public AddMembersToClusterRequest(String clusterId, ArrayList<Contact> contacts, String message, boolean pending) {
        super(AddMembersToClusterRequest.constructEndpoint(clusterId));
        this.contacts = contacts;
        this.message = message;
        this.pending = pending;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/members";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("members", membersJson());
        postData.put("message", message);
        postData.put("pending", String.valueOf(pending));

        return postData;
    }

    private String membersJson() {
        List<Map<String, String>> members = new ArrayList<Map<String, String>>();
        for (Contact contact : contacts) {
            Map<String, String> member = new LinkedHashMap<String, String>();
            putIfPresent(member, "name", contact.getName());
            putIfPresent(member, "phone", contact.getPhoneNumber());
            putIfPresent(member, "email", contact.getEmailAddress());
            putIfPresent(member, "user_id", contact.getClusterUserId());
            putIfPresent(member, "facebook_id", contact.getFacebookId());
            members.add(member);
        }
        try {
            return ClusterApplication.getInstance().getMapper().writeValueAsString(members);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putIfPresent(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
