/*
 * Wraps the stored comment under the key comment; its author stays null after parsing because
 * Jackson does not map it.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Comment;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The comment as the server stored it.
 */
public class SendCommentResponse {

    @JsonProperty("comment")
    Comment comment;

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
