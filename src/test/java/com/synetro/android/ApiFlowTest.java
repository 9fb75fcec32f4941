/*
 * Runs the app's request classes against a live test server, from sign-up and log-in through
 * creating, listing, posting to and archiving clusters. Most calls go through send, which returns
 * a Result holding a success flag and the response with its status code and deserialized body. The
 * log-in token is stored with the static ApiRequest.setOauthToken, so later requests use it and a
 * log-in must come before any cluster call. The archive test calls ApiService directly with
 * callbacks and polls until both have filled their one-element arrays.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.services.ApiService;

import org.junit.Test;
import retrofit.client.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The request layer against the replacement server: sign up, log in, create and list clusters. */
public class ApiFlowTest extends ServerTestBase {

    @Test
    public void signUpLogInCreateTwoClustersAndListThem() {
        assertTrue(send(new SignUpUserRequest("Ann", "Lee", "ann@example.test", "secret12", null), true).success);
        Result login = send(new ApiLoginRequest("ann@example.test", "secret12"), true);
        assertTrue(login.success);
        // The access token comes out of the deserialized log-in body and becomes the static OAuth
        // token, so the two create requests and the list request after it run as this account.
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
        // Exactly two clusters must be listed, and both names are checked with contains, so the
        // server may return them in any order.
        assertEquals(2, names.size());
        assertTrue(names.contains("Summer") && names.contains("Winter"));
    }

    @Test
    public void theAssetClientListsAClustersPostsInASortOrderAndArchivesTheCluster() {
        signIn("Ann", "ann@example.test");
        String clusterId = ((CreateClusterResponse) send(new CreateClusterRequest("Summer"), true).response.getDeserializedResult())
                .getCluster().getId();
        assertTrue(send(new PostNoteRequest(clusterId, "hello", 1.0), true).success);
        // These two calls skip send and go straight to the ApiService with callbacks; waitFor then
        // polls until both one-element arrays are filled, however the two answers interleave.
        ApiService api = NewApiRequest.getInstance().getApiService();
        Object[] posts = new Object[1];
        Object[] archived = new Object[1];

        api.getFeedPosts(clusterId, GetClusterPostsRequest.SortAction.TIME_TAKEN, callback(posts));
        api.archiveCluster(clusterId, new HashMap<>(), callback(archived));
        waitFor(() -> posts[0] != null && archived[0] != null);
        assertEquals(1, ((ClusterPostsResponse) posts[0]).getPosts().size());
        // Archiving must yield a retrofit Response; the assertion message is whatever the callback
        // stored, so any other result is printed when the test fails.
        assertTrue(String.valueOf(archived[0]), archived[0] instanceof Response);
        // The archive is also expected to produce a message to the owner's address that mentions
        // "archive"; it is polled on its own because it may arrive after both callbacks.
        waitFor(() -> server.getMessages("ann@example.test").stream().anyMatch(m -> m.contains("archive")));
    }

    @Test
    public void wrongPasswordFailsWithTheServersDescription() {
        send(new SignUpUserRequest("Ann", "Lee", "ann@example.test", "secret12", null), true);
        Result login = send(new ApiLoginRequest("ann@example.test", "wrong"), true);
        assertFalse(login.success);
        // A wrong password gives success false and HTTP 400, and the error body still deserializes
        // as a LoginResponse that carries an error description.
        assertEquals(400, login.response.getResponseCode());
        LoginResponse body = (LoginResponse) login.response.getDeserializedResult();
        assertNotNull(body.getErrorDescription());
    }
}
