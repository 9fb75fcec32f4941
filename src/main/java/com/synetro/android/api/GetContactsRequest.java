package com.synetro.android.api;

import com.synetro.android.responses.ContactsResponse;

/**
 * People the user already shares clusters with (recent members and friends).
 * Endpoint "user/contacts".
 */
public class GetContactsRequest extends ApiRequest {
    public GetContactsRequest() {
        super("user/contacts", ContactsResponse.class);
    }
}
