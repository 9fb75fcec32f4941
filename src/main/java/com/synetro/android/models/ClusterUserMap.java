/*
 * Collects a JSON object of ClusterUser entries keyed by property name. Jackson passes each
 * property to add, and the any-getter writes the map back out as top-level properties.
 */
package com.synetro.android.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

public class ClusterUserMap {

    private HashMap<String, ClusterUser> clusterUsersMap = new HashMap<String, ClusterUser>();

    @JsonAnySetter
    public void add(String key, ClusterUser value) {
        clusterUsersMap.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, ClusterUser> getClusterUsersMap() {
        return clusterUsersMap;
    }
}
