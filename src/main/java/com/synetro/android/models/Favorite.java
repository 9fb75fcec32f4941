package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One user's favorite of a photo; the user is looked up in the response's users map.
 */
public class Favorite {

    @JsonProperty("userId") private String userId;
    @JsonProperty("createTime") private String createTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
