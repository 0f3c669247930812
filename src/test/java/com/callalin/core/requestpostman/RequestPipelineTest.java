/*
 * Drives the request pipeline end to end against StubPlatformServer. A small echo request checks
 * the headers a Bolt request builds, parsed delivery on the main thread, server-side failures and
 * an unreachable server. setUp starts the server and the SDK, then routes /echo to answer with the
 * word it was sent. tearDown stops the server after each test.
 */
package com.callalin.core.requestpostman;

import android.os.Looper;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyResult;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RequestPipelineTest {
    private StubPlatformServer server;

    /**
     * Result class the pipeline parses the echo answer into; its nested result matches the route's
     * payload, which holds the word under "echoed".
     */
    public static class EchoResult extends NXToyResult {
        public ResultSet result;

        public static class ResultSet {
            public String echoed;
        }
    }

    /**
     * Minimal request with a fixed path, result class and tag 77, default headers and a one-entry
     * body, so each test can check exactly these values coming back.
     */
    static class EchoRequest extends NXToyBoltRequest {
        EchoRequest(String word) {
            setPath("/echo");
            setResultClass(EchoResult.class);
            setRequestTag(77);
            setRequestHeader();
            setMessageBody(Collections.<String, Object>singletonMap("word", word));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        server.route("/echo", request -> Collections.singletonMap("echoed", request.json().get("word").getAsString()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void boltHeaderCarriesSessionDeviceAndHashedGaid() throws Exception {
        NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
        preferences.setAdvertisingId("gaid-1");
        preferences.setLocale("ko_KR");
        preferences.setCountry("KR");
        // Building the request is enough to fill its headers; nothing is sent in this test.
        NXToyBoltRequest request = new EchoRequest("hi");
        Map<String, String> headers = request.getMessageHeader();

        // Before any login the session's npsn is 0, and the language and country headers come from
        // the preferences just set.
        assertEquals("0", headers.get("npsn"));
        assertEquals("ko_KR", headers.get("acceptLanguage"));
        assertEquals("KR", headers.get("acceptCountry"));
        assertEquals(preferences.getUUID(), headers.get("uuid"));
        // The gaid header carries the advertising id as HMAC-SHA256 in hex: 32 bytes, hence 64
        // characters.
        assertEquals(NXCrypto.encodeHmacSha256ToHexString("GAID_HMAC_KEY_PLACEHOLDER", "gaid-1"), headers.get("gaid"));
        assertEquals(64, headers.get("gaid").length());

        // npparams is hex-encoded UTF-8 JSON, so each pair of hex digits becomes one byte and the
        // array is half the string's length; a 10-character header gives 5 bytes.
        byte[] npparams = new byte[headers.get("npparams").length() / 2];
        for (int i = 0; i < npparams.length; i++) {
            npparams[i] = (byte) Integer.parseInt(headers.get("npparams").substring(2 * i, 2 * i + 2), 16);
        }
        JsonObject params = JsonParser.parseString(new String(npparams, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("1.5.6", params.get("sdkVer").getAsString());
        assertEquals("2003", params.get("svcID").getAsString());
        assertEquals("A", params.get("os").getAsString());
        assertEquals("gaid-1", params.get("adid").getAsString());

        // An empty advertising id gives an empty gaid header, with no hashing.
        preferences.setAdvertisingId("");
        assertEquals("", new EchoRequest("x").getMessageHeader().get("gaid"));
    }

    @Test
    public void postmanDeliversParsedResultsOnTheMainThread() throws Exception {
        final List<NXToyResult> results = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        NXToyRequest request = new EchoRequest("hello");
        // Records each result and the thread it arrived on, so the test can check delivery on the
        // main looper.
        request.setListener(result -> {
            results.add(result);
            threads.add(Thread.currentThread());
        });
        request.execAsync();
        // await idles the main looper, which is where the listener runs, until the result is
        // recorded.
        TestSdk.await(() -> results.size() == 1);

        EchoResult echo = (EchoResult) results.get(0);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), echo.errorCode);
        assertEquals("hello", echo.result.echoed);
        // The parsed result carries the success code and the request's tag 77 back.
        assertEquals(77, echo.requestTag);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        // The server records what it received: a POST whose JSON body holds the word and whose
        // npsn header matches the current session.
        StubPlatformServer.Request sent = server.getRequests().get(0);
        assertEquals("POST", sent.method);
        assertEquals("hello", sent.json().get("word").getAsString());
        assertEquals(String.valueOf(NXToySessionManager.getInstance().getSession().getNpsn()), sent.header("npsn"));

        // The route now throws a Failure, and its code and text reach the listener as the result's
        // errorCode and errorText.
        server.route("/echo", r -> {
            throw new StubPlatformServer.Failure(5001, "no echo today");
        });
        // postRequest takes the listener directly, instead of setListener followed by execAsync.
        NXToyRequestPostman.getInstance().postRequest(new EchoRequest("again"), results::add);
        TestSdk.await(() -> results.size() == 2);
        assertEquals(5001, results.get(1).errorCode);
        assertEquals("no echo today", results.get(1).errorText);
    }

    @Test
    public void postmanTurnsAServerThatIsDownIntoAnErrorResult() throws Exception {
        // With the server stopped the connection fails. The postman still answers with an instance
        // of the request's result class, carrying NETWORK_ERROR and tag 77.
        server.stop();
        final List<NXToyResult> results = new ArrayList<>();
        NXToyRequestPostman.getInstance().postRequest(new EchoRequest("lost"), results::add);
        TestSdk.await(() -> results.size() == 1);
        assertTrue(results.get(0) instanceof EchoResult);
        assertEquals(NXToyErrorCode.NETWORK_ERROR.getCode(), results.get(0).errorCode);
        assertEquals(77, results.get(0).requestTag);
    }
}
