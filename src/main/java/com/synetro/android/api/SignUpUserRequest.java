/*
 * Holds the five sign-up fields given to the constructor and adds them to the POST data under the
 * server's snake_case keys, with AuthenticatedUserResponse named as the reply type.
 */
package com.synetro.android.api;

import com.synetro.android.responses.AuthenticatedUserResponse;

import java.util.Map;

/**
 * Creates an account: "users" with first_name, last_name, email, password, profile_photo_url.
 * Rejected fields come back as {"errors":{"field":["message"]}} (422).
 */
public class SignUpUserRequest extends ApiRequest {
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String profilePhotoUrl;

    public SignUpUserRequest(String firstName, String lastName, String email, String password, String profilePhotoUrl) {
        super("users", AuthenticatedUserResponse.class);
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.profilePhotoUrl = profilePhotoUrl;
    }

    @Override
    Map<String, String> getPostData() {
        // Every field is put as given, null included; the password goes in unchanged, with no
        // hashing or trimming in this class.
        Map<String, String> postData = super.getPostData();
        postData.put("first_name", firstName);
        postData.put("last_name", lastName);
        postData.put("email", email);
        postData.put("password", password);
        postData.put("profile_photo_url", profilePhotoUrl);

        return postData;
    }
}
