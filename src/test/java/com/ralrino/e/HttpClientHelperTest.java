/*
 * A local server on a free port answers /ok with success and every other path with failure, /err
 * with status 500. It always sets two cookies and records the Cookie header it received. Before
 * each test, the "info" preferences get a page cookie under rCookie and an old session under
 * cookie, so each test can see which cookie a call sent and whether the stored session changed.
 */
package com.ralrino.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** Each public call's cookie rules and answers, against a small server that echoes the Cookie it got. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
    private HttpServer server;
    private String base;
    private volatile String cookieSent;
    private SharedPreferences info;
    private final List<NameValuePair> form = Collections.singletonList(new BasicNameValuePair("a", "1"));

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/ok") ? "{\"status\":\"success\"}" : "{\"status\":\"failure\"}").getBytes(StandardCharsets.UTF_8);
            // The two cookies carry attributes, so the tests can check that only the name=value
            // pairs are kept and joined, as in sid=a1;uid=7;.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=a1; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "uid=7; HttpOnly");
            exchange.sendResponseHeaders(path.equals("/err") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // An instance is made with the application before any of the static calls below.
        new HttpClientHelper(RuntimeEnvironment.getApplication());
        info = RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
        info.edit().putString("rCookie", "page=p").putString("cookie", "sid=old;").commit();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postsSendThePageCookieAndStoreTheSessionOnlyOnSuccess() {
        // A 200 answer with failure status returns the body, sends the page cookie and leaves the
        // stored session unchanged.
        assertEquals("{\"status\":\"failure\"}", HttpClientHelper.postWithTimeoutAndStoreCookie(base + "/no", form));
        assertEquals("page=p", cookieSent);
        assertEquals("sid=old;", info.getString("cookie", ""));
        // From this call, a 500 answer gives an empty string, and the session is still kept.
        assertEquals("", HttpClientHelper.postFormAndStoreCookie(base + "/err", form));
        assertEquals("sid=old;", info.getString("cookie", ""));
        assertEquals("{\"status\":\"success\"}", HttpClientHelper.postAndStoreCookie(base + "/ok", form));
        assertEquals("page=p", cookieSent);
        // Only a success body stores the new cookies, each as name=value; with its attributes
        // dropped.
        assertEquals("sid=a1;uid=7;", info.getString("cookie", ""));
        // With nothing answering at that address, the call gives null.
        assertNull(HttpClientHelper.postWithTimeoutAndStoreCookie("http://localhost:9/", form));
    }

    @Test
    public void plainCallsSendNoCookieAndAnswerNullWhenRefused() {
        assertEquals("{\"status\":\"success\"}", HttpClientHelper.postForm(base + "/ok", form));
        // These calls send no Cookie header at all, and a 500 answer gives null rather than an
        // empty string.
        assertNull(cookieSent);
        assertNull(HttpClientHelper.postFormPlain(base + "/err", form));
        assertNull(HttpClientHelper.getPlain(base + "/err"));
        assertNull(cookieSent);
        assertEquals("sid=old;", info.getString("cookie", ""));
    }

    @Test
    public void getsSendTheirCookieAndKeepOrClearTheSession() {
        assertEquals("", HttpClientHelper.getBody(base + "/err"));
        // getBody sends the stored session, not the page cookie, and answers an empty string on
        // 500.
        assertEquals("sid=old;", cookieSent);
        assertNull(HttpClientHelper.getAndStoreCookie(base + "/err"));
        assertEquals("sid=old;", info.getString("cookie", ""));
        // Sends the page cookie and stores the session from a success answer, which the next
        // getAndStoreCookie then sends.
        assertEquals("{\"status\":\"success\"}", HttpClientHelper.getWithWebCookieAndStoreCookie(base + "/ok"));
        assertEquals("page=p", cookieSent);
        assertEquals("sid=a1;uid=7;", info.getString("cookie", ""));
        assertEquals("{\"status\":\"success\"}", HttpClientHelper.getAndStoreCookie(base + "/ok"));
        assertEquals("sid=a1;uid=7;", cookieSent);
        assertNull(HttpClientHelper.getAndClearSession(base + "/err"));
        assertEquals("sid=a1;uid=7;", info.getString("cookie", ""));
        // A 500 leaves the session alone, but any 200 answer clears both stored cookies, even one
        // with failure status.
        assertEquals("{\"status\":\"failure\"}", HttpClientHelper.getAndClearSession(base + "/no"));
        assertEquals("", info.getString("cookie", "x"));
        assertEquals("", info.getString("rCookie", "x"));
    }
}
