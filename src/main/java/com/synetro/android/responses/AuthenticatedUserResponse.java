/*
 * Response carrying a ClusterUser under the JSON key user and an errors map under errors; each
 * field is null when its key is absent.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class AuthenticatedUserResponse {

    @JsonProperty("user")
    ClusterUser user;

    /**
     * Maps each error key to its list of messages, and LinkedHashMap keeps the keys in the order
     * they appear in the JSON.
     */
    @JsonProperty("errors")
    LinkedHashMap<String, ArrayList<String>> errorsMap;

    public ClusterUser getUser() {
        return user;
    }

    public void setUser(ClusterUser user) {
        this.user = user;
    }

    public LinkedHashMap<String, ArrayList<String>> getErrorsMap() {
        return errorsMap;
    }

    public void setErrorsMap(LinkedHashMap<String, ArrayList<String>> errorsMap) {
        this.errorsMap = errorsMap;
    }

}
