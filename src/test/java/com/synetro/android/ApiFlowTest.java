package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.LoginResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The request layer against the replacement server: sign up, log in, create and list clusters. */
public class ApiFlowTest extends ServerTestBase {

    @Test
    public void signUpLogInCreateTwoClustersAndListThem() {
        assertTrue(send(new SignUpUserRequest("Ann", "Lee", "ann@example.test", "secret12", null), true).success);
        Result login = send(new ApiLoginRequest("ann@example.test", "secret12"), true);
        assertTrue(login.success);
        String token = ((LoginResponse) login.response.getDeserializedResult()).getAccessToken();
        assertNotNull(token);
        ApiRequest.setOauthToken(token);

        assertTrue(send(new CreateClusterRequest("Summer"), true).success);
        assertTrue(send(new CreateClusterRequest("Winter"), true).success);
        Result list = send(new GetClusterListRequest(), false);
        assertTrue(list.success);
        List<String> names = new ArrayList<>();
        for (Cluster cluster : ((ClusterListReponse) list.response.getDeserializedResult()).getClusters()) {
            names.add(cluster.getName());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Summer") && names.contains("Winter"));
    }

    @Test
    public void wrongPasswordFailsWithTheServersDescription() {
        send(new SignUpUserRequest("Ann", "Lee", "ann@example.test", "secret12", null), true);
        Result login = send(new ApiLoginRequest("ann@example.test", "wrong"), true);
        assertFalse(login.success);
        assertEquals(400, login.response.getResponseCode());
        LoginResponse body = (LoginResponse) login.response.getDeserializedResult();
        assertNotNull(body.getErrorDescription());
    }
}
