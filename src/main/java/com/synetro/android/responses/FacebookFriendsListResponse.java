/*
 * Maps the Graph friends reply onto nested classes that follow the JSON shape: the list of
 * FBFriend under data, each friend's picture object, and that picture's inner data holding the
 * URL. A field whose key is absent keeps its Java default, so getPicture() or getPictureData() may
 * return null and the booleans read false.
 */
package com.synetro.android.responses;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Facebook Graph reply of me/friends?fields=id,name,installed,picture:
 * {"data":[{"id","name","installed","picture":{"data":{"url","is_silhouette"}}}],"paging":{...}}.
 */
public class FacebookFriendsListResponse {

    /**
     * Bound to the top-level data array; a reply without that key leaves friends null, while an
     * empty array yields an empty list.
     */
    @JsonProperty("data")
    ArrayList<FBFriend> friends;

    public ArrayList<FBFriend> getFriends() {
        return friends;
    }

    public void setFriends(ArrayList<FBFriend> friends) {
        this.friends = friends;
    }

    public static class FBFriend {

        /**
         * Graph sends the id as a string of digits.
         */
        @JsonProperty("id")
        long id;

        @JsonProperty("name")
        String name;

        /**
         * Only present (true) for friends who use the app.
         */
        @JsonProperty("installed")
        boolean installed;

        @JsonProperty("picture")
        FBPicture picture;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * False both for a friend who does not use the app and for any entry without the installed
         * key, since a missing boolean keeps Java's default.
         */
        public boolean isInstalled() {
            return installed;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public FBPicture getPicture() {
            return picture;
        }

        public void setPicture(FBPicture picture) {
            this.picture = picture;
        }
    }

    public static class FBPicture {

        /**
         * Graph nests the picture URL one level deeper under its own data key, which is why
         * FBPictureData is a separate class.
         */
        @JsonProperty("data")
        FBPictureData pictureData;

        public FBPictureData getPictureData() {
            return pictureData;
        }

        public void setPictureData(FBPictureData pictureData) {
            this.pictureData = pictureData;
        }
    }

    public static class FBPictureData {

        @JsonProperty("url")
        String url;

        /**
         * Kept under its JSON spelling, which yields the accessor names isIs_silhouette and
         * setIs_silhouette; the annotation on the field binds the key whatever the accessors are
         * called.
         */
        @JsonProperty("is_silhouette")
        boolean is_silhouette;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isIs_silhouette() {
            return is_silhouette;
        }

        public void setIs_silhouette(boolean is_silhouette) {
            this.is_silhouette = is_silhouette;
        }
    }
}
