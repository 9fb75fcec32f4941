package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One comment on a post. createTime is the server's Unix time in seconds, kept as text as the
 * server sends it (it may carry a fraction). The author is not mapped from JSON; it is attached
 * from the response's users map after parsing and is null until then.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 3963340871820571442L;

    @JsonProperty("id") private String id;
    @JsonProperty("userId") private String userId;
    @JsonProperty("body") private String body;
    @JsonProperty("createTime") private String createTime;

    private ClusterUser author;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public ClusterUser getAuthor() {
        return author;
    }

    public void setAuthor(ClusterUser author) {
        this.author = author;
    }
}
