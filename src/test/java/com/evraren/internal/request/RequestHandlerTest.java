/*
 * Exercises RequestHandler.request against a HubServer. A request is a JSONObject that names an
 * API object or a full url, a method, an argument object, optional headers and whether to attach
 * the access token; the listener receives method, status and body. Tests cover how GET and POST
 * place arguments and token, how the response's Date header updates the server time offset, that
 * the token stays out of BaseRequest logging, and how failures are retried. setUp stores token-1
 * so each request can attach it.
 */
package com.evraren.internal.request;

import static com.evraren.EvraRenTestSupport.startHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evraren.api.Constants;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SharedUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    private static final String CRASH = "/statistics/v1/3/logs/crash";
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = startHub();
        SelvasUserInfoClass.getInstance().setAccessToken("token-1");
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /** Runs the request and gives what its listener got: method, status and body. */
    private static Object[] call(JSONObject request) throws Exception {
        // The listener runs on another thread; the latch makes the test wait up to 30 seconds, and
        // the array carries the three values back.
        final Object[] answer = new Object[3];
        final CountDownLatch done = new CountDownLatch(1);
        RequestHandler.getInstance().request(request, (elapsedTime, method, statusCode, body) -> {
            answer[0] = method;
            answer[1] = statusCode;
            answer[2] = body;
            done.countDown();
        });
        // A failure here means the listener was never called.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return answer;
    }

    private static JSONObject request(String method, JSONObject argument) throws Exception {
        // Every request targets the crash log URL with the token attached; tests redirect it by
        // adding a url key.
        return new JSONObject().put("object", Constants.ApiURL.CRASH_LOG_URL).put("method", method)
                .put("isAttachToken", true).put("argument", argument);
    }

    @Test
    public void aGetCarriesItsArgumentsAndTheTokenInTheQuery() throws Exception {
        Object[] answer = call(request("GET", new JSONObject().put("user", "u 1").put("n", 2)));
        assertEquals(200, answer[1]);
        HubServer.Received received = hub.received(CRASH).get(0);
        assertEquals("GET", received.method);
        // Arguments are form-encoded, with the space in 'u 1' becoming '+', and access_token is
        // appended last; a GET sends an empty body.
        assertEquals("user=u+1&n=2&access_token=token-1", received.query);
        assertEquals("", received.body);
    }

    @Test
    public void aPostCarriesItsJsonBodyWithTheTokenAndHeaders() throws Exception {
        JSONObject request = request("POST", new JSONObject().put("logs", new JSONArray().put(new JSONObject().put("a", 1))))
                .put("header", new JSONObject().put("x-profile", "v1n"));
        Object[] answer = call(request);
        assertEquals("POST", answer[0]);
        assertEquals(200, answer[1]);
        JSONObject body = new JSONObject((String) answer[2]);
        // The hub's crash collector answers error 1000 and reports one received log.
        assertEquals(1000, body.getInt("error"));
        assertEquals(1, body.getJSONObject("result").getInt("received"));
        HubServer.Received received = hub.received(CRASH).get(0);
        assertEquals("token-1", received.json().getString("access_token"));
        assertEquals("v1n", received.headers.getFirst("x-profile"));
        assertEquals("application/json; charset=UTF-8", received.headers.getFirst("Content-Type"));
    }

    @Test
    public void theResponsesDateHeaderSetsTheServerTimeOffset() throws Exception {
        // Starts from a ten-hour offset; the response's Date header then resets it to within five
        // seconds of zero, because the hub runs on this machine's clock.
        SharedUtil.getInstance().putServerTimeOffset(10 * 3600 * 1000L);
        call(request("GET", new JSONObject()));
        assertTrue(Math.abs(SharedUtil.getInstance().getServerTimeOffset()) < 5000);
    }

    @Test
    public void theLogLeavesTheAccessTokenOut() throws Exception {
        call(request("GET", new JSONObject()));
        call(request("POST", new JSONObject()));
        // Both methods are checked because a GET puts the token in the query and a POST puts it in
        // the body.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseRequest")) {
            assertFalse(item.msg, item.msg.contains("token-1"));
        }
    }

    @Test
    public void aServerErrorIsRetriedThenGivesThe600ErrorBody() throws Exception {
        // A constant 500 leads to four requests in all, the first try and three retries. The
        // listener then gets a body with error 600 and exception true.
        hub.fail(CRASH, 500);
        Object[] answer = call(request("POST", new JSONObject()));
        assertEquals(4, hub.received(CRASH).size());
        assertEquals(500, answer[1]);
        JSONObject body = new JSONObject((String) answer[2]);
        assertEquals(600, body.getInt("error"));
        assertTrue(body.getBoolean("exception"));
    }

    @Test
    public void aRetryThatSucceedsGivesItsOwnStatus() throws Exception {
        // The first request fails (the hub answers 400 to a handler's exception), the retry passes.
        HubServer.HANDLERS.put("/once", (server, received) -> {
            if (server.received("/once").size() == 1) {
                throw new IllegalStateException("first try");
            }
            return "ok";
        });
        try {
            // The given url replaces the object's URL, so the call reaches /once; the listener
            // gets the retry's 200, not the first failure.
            Object[] answer = call(request("POST", new JSONObject()).put("url", hub.url() + "/once"));
            assertEquals(2, hub.received("/once").size());
            assertEquals(200, answer[1]);
            assertEquals(1000, new JSONObject((String) answer[2]).getInt("error"));
        } finally {
            HubServer.HANDLERS.remove("/once");
        }
    }

    @Test
    public void aGivenUrlWinsOverTheObjectAndStatisticsAreNotRetried() throws Exception {
        hub.fail("/elsewhere", 500);
        // Setting not_statistics to false marks the request as statistics, which go out once with
        // no retry even on a 500.
        JSONObject request = request("POST", new JSONObject()).put("url", hub.url() + "/elsewhere").put("not_statistics", false);
        Object[] answer = call(request);
        assertEquals(500, answer[1]);
        assertEquals(1, hub.received("/elsewhere").size());
        assertEquals(0, hub.received(CRASH).size());
    }
}
