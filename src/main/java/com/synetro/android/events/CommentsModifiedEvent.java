/*
 * Mutable holder describing a change to the comments of a photo; the constructor used decides the
 * value of commentAdded.
 */
package com.synetro.android.events;

public class CommentsModifiedEvent {

    private String photoId;

    private String commentText;

    private boolean commentAdded;

    private String commentId;

    /**
     * Three-argument form records a commentId and sets commentAdded to false.
     */
    public CommentsModifiedEvent(String photoId, String commentId, String commentText) {
        this.photoId = photoId;
        this.commentId = commentId;
        this.commentText = commentText;
        commentAdded = false;
    }

    /**
     * Two-argument form sets commentAdded to true and leaves commentId null, so getCommentId only
     * holds a value when isCommentAdded is false unless a setter changed either field afterward.
     */
    public CommentsModifiedEvent(String photoId, String commentText) {
        this.photoId = photoId;
        this.commentText = commentText;
        this.commentAdded = true;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public boolean isCommentAdded() {
        return commentAdded;
    }

    public void setCommentAdded(boolean commentAdded) {
        this.commentAdded = commentAdded;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

}
