package com.synetro.android.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Replaces the cluster's permission settings: "clusters/{clusterId}/permission_settings" with
 * permission_settings = the whole list, comma-separated (empty when none is on), values from
 * ClusterDetailResponse.ClusterPermissionSettings ("post", "edit_metadata", "manage_members").
 */
public class EditClusterPermissionSettingsRequest extends ApiRequest {
    private ArrayList<String> permissionSettings;

    public EditClusterPermissionSettingsRequest(String clusterId, ArrayList<String> permissionSettings) {
        super(EditClusterPermissionSettingsRequest.constructEndpoint(clusterId));
        this.permissionSettings = permissionSettings;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/permission_settings";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("permission_settings", TextUtils.join(",", permissionSettings));

        return postData;
    }
}
