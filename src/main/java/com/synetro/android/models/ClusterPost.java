/*
 * Holds one post in a cluster as read from JSON by Jackson, whose @JsonProperty keys map the
 * server's names onto the fields, for example assetUrl onto originalAssetUrl and flaggedBy onto
 * flaggedUsers. The kind code selects photo, video or location, and compareTo orders posts newest
 * first by uploadTime. After parsing, decorateWithUserMap resolves the uploader and the comment
 * authors from a users map, falling back to the current user. setFavoritedBy also strips the
 * favoriting users out of viewedBy, so the two lists are kept apart only when viewedBy is already
 * set.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterPost implements Comparable<ClusterPost>, Serializable {

    private static final long serialVersionUID = 6199821052207599154L;
    /**
     * String names of the per-photo permissions; getValue returns the text stored at construction,
     * for example REMOVE gives "remove".
     */
    public enum ClusterPhotoPermissions {
        REMOVE("remove"),
        FLAG("flag"),
        DOWNLOAD("download"),
        COMMENT("comment"),
        FAVORITE("favorite"),
        SHARE("share");

        public String permission;
        ClusterPhotoPermissions(String permission) {
            this.permission = permission;
        }
        public String getValue() {
            return permission;
        }
    }

    /**
     * Tag strings a post can carry in its tags list; MILESTONE's value is "__milestone__".
     */
    public enum ClusterPostTags {
        MILESTONE("__milestone__");

        public String tag;
        ClusterPostTags(String tag) {
            this.tag = tag;
        }
        public String getValue() {
            return tag;
        }
    }

    @JsonProperty("permissions") private ArrayList<String> permissions;
    @JsonProperty("videoUrls") private VideoUrls videoUrls;
    @JsonProperty("overlay") private Overlay overlay;
    @JsonProperty("kind") private String kind;
    @JsonProperty("imageUrls") private ImageUrls imageUrls;
    @JsonProperty("assetUrl") private String originalAssetUrl;
    @JsonProperty("aspectRatio") private double aspectRatio;
    @JsonProperty("clusterId") private String clusterId;
    @JsonProperty("userId") private String userId;
    @JsonProperty("comments") private Comments comments;
    @JsonProperty("id") private String id;
    @JsonProperty("uploadTime") private long uploadTime;
    @JsonProperty("favoritesCount") private int favoritesCount;
    @JsonProperty("commentsCount") private int commentsCount;
    @JsonProperty("location") private Location location;
    @JsonProperty("viewedBy") private ArrayList<String> viewedBy;
    @JsonProperty("favoritedBy") private ArrayList<String> favoritedBy;
    @JsonProperty("notViewedBy") private ArrayList<String> notViewedBy;
    @JsonProperty("tags") private ArrayList<String> tags;
    @JsonProperty("flaggedBy") private ArrayList<String> flaggedUsers;

    /**
     * Not mapped from JSON: it stays null until decorateWithUserMap or setClusterUser fills it in.
     */
    private ClusterUser clusterUser;

    public ClusterPost() {
        setId(null);
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public VideoUrls getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(VideoUrls videoUrls) {
        this.videoUrls = videoUrls;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public ClusterUser getClusterUser() {
        return clusterUser;
    }
    public void setClusterUser(ClusterUser user) {
        this.clusterUser = user;
    }

    /**
     * The uploader attached by decorateWithUserMap or setClusterUser; the same value as
     * getClusterUser.
     */
    public ClusterUser getUploader() {
        return clusterUser;
    }

    /**
     * The literal is the receiver of equals, so a null kind gives false here and in isVideo and
     * isLocation instead of throwing.
     */
    public boolean isPhoto() {
        return "p".equals(kind);
    }

    public boolean isVideo() {
        return "v".equals(kind);
    }

    public boolean isLocation() {
        return "l".equals(kind);
    }

    /**
     * Attaches the uploader and the comment authors from a response's users map. A user missing
     * from the map is taken from currentUser when the ids match (the server may leave the viewer
     * out of the map), otherwise it stays null. Either argument may be null.
     */
    public void decorateWithUserMap(ClusterUser currentUser, Map<String, ClusterUser> users) {
        clusterUser = findUser(userId, currentUser, users);
        // With no comments, only the uploader is resolved.
        if (comments != null) {
            Comment firstComment = comments.getFirstComment();
            if (firstComment != null) {
                firstComment.setAuthor(findUser(firstComment.getUserId(), currentUser, users));
            }
            // The recent list may hold null entries; they are skipped rather than dereferenced.
            if (comments.getRecentComments() != null) {
                for (Comment comment : comments.getRecentComments()) {
                    if (comment != null) {
                        comment.setAuthor(findUser(comment.getUserId(), currentUser, users));
                    }
                }
            }
        }
    }

    /**
     * Looks the id up in the map first and falls back to currentUser only on a miss. For example,
     * with id "u1", a map without "u1" and a currentUser whose id is "u1", it returns currentUser.
     * A null id always gives null.
     */
    private static ClusterUser findUser(String id, ClusterUser currentUser, Map<String, ClusterUser> users) {
        ClusterUser user = (users != null && id != null) ? users.get(id) : null;
        if (user == null && currentUser != null && id != null && id.equals(currentUser.getId())) {
            user = currentUser;
        }
        return user;
    }

    public ImageUrls getImageUrls() {
        return imageUrls;
    }
    public void setImageUrls(ImageUrls imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getClusterId() {
        return clusterId;
    }
    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public long getUploadTime() {
        return uploadTime;
    }
    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Location getLocation() {
        return location;
    }
    public void setLocation(Location location) {
        this.location = location;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }
    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public ArrayList<String> getFlaggedUsers() {
        return flaggedUsers;
    }
    public void setFlaggedUsers(ArrayList<String> flaggedUsers) {
        this.flaggedUsers = flaggedUsers;
    }

    public String getOriginalAssetUrl() {
        return originalAssetUrl;
    }

    public void setOriginalAssetUrl(String originalAssetUrl) {
        this.originalAssetUrl = originalAssetUrl;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public Comments getComments() {
        return comments;
    }
    public void setComments(Comments comments) {
        this.comments = comments;
    }

    public ArrayList<String> getViewedBy() {
        return viewedBy;
    }
    public void setViewedBy(ArrayList<String> viewedBy) {
        this.viewedBy = viewedBy;
    }

    public ArrayList<String> getFavoritedBy() {
        return favoritedBy;
    }
    /**
     * Favoriting users are removed from viewedBy right away, so viewedBy has to be set before this
     * call for the removal to apply.
     */
    public void setFavoritedBy(ArrayList<String> favoritedBy) {
        this.favoritedBy = favoritedBy;
        this.removeFavoritedFromViewed();
    }

    public ArrayList<String> getNotViewedBy() {
        return notViewedBy;
    }
    public void setNotViewedBy(ArrayList<String> notViewedBy) {
        this.notViewedBy = notViewedBy;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    /**
     * Returns 0 for equal upload times or the same post; otherwise newer posts come first.
     */
    @Override
    public int compareTo(ClusterPost photo) {
        // Example: a post uploaded at 200 compared with one at 100 returns -1, so sorting puts the
        // newer post first.
        if (this.getUploadTime() == photo.getUploadTime()) {
            return 0;
        }
        return (this.getUploadTime() > photo.getUploadTime()) ? -1 : 1;
    }

    /**
     * Edits the viewedBy list in place, so any other holder of that same list sees the removal
     * too. removeAll drops every occurrence of each favoriting id, and the method does nothing
     * when either list is null or empty.
     */
    private void removeFavoritedFromViewed() {
        if (favoritedBy != null && favoritedBy.size() > 0) {
            if (viewedBy != null && viewedBy.size() > 0) {
                viewedBy.removeAll(favoritedBy);
            }
        }
    }
}
