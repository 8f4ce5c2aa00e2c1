/*
 * Runs RequestHelper against a local HTTP server that echoes each request body as a JSON string
 * under "body", or answers /text with HTML. JsonCallback records either the JSON and the params it
 * came back with or the failure text. The tests wait on those fields because the requests finish
 * asynchronously. RequestHelper keeps its progress dialog in a static field, which setUp clears so
 * that each test sees only its own dialog. The upload test also uses the app's test server through
 * TestSupport.startServer.
 */
package com.support.libs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.net.request.UploadCallback;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    private HttpServer server;
    private String base;
    private Activity activity;
    private JSONObject response;
    private Map<String, String> responseParams;
    private String failure;
    private boolean failed;

    private final JsonCallback callback = new JsonCallback() {
        @Override
        public void onResponse(JSONObject json, Map<String, String> params) {
            response = json;
            responseParams = params;
        }

        @Override
        public void onFail(String error) {
            failed = true;
            failure = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        RequestHelper.progressDialog = null;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Echoing the raw body lets a test read exactly what was posted.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // JSONObject.quote turns the body into a valid JSON string.
            byte[] out = (ex.getRequestURI().getPath().equals("/text") ? "<html>not json</html>"
                    : "{\"result\":{\"code\":0},\"body\":" + JSONObject.quote(body) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Asserts that the dialog created by the call is on screen. It is read right after request,
     * while the reply is still pending.
     */
    private Dialog shownDialog() {
        Dialog dialog = RequestHelper.progressDialog;
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void postsParamsAndHandsBackJsonWithTheRequestParams() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("page", "2");
        params.put("nickname", "小明");
        RequestHelper.request(activity, base + "/list", params, callback, true);
        Dialog dialog = shownDialog();
        TestSupport.waitFor("response", () -> response != null);
        String body = response.getString("body");
        // The params arrive form-encoded with UTF-8 percent escapes, so the Chinese nickname
        // appears as its encoded bytes.
        assertTrue(body, body.contains("page=2") && body.contains("nickname=%E5%B0%8F%E6%98%8E"));
        assertEquals(0, response.getJSONObject("result").getInt("code"));
        // The callback gets back the same params that were sent.
        assertEquals(params, responseParams);
        // The dialog is dismissed once the response is delivered.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void networkErrorAndNonJsonReplyReachOnFailWithToast() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with no listener, so the connect
        // fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        RequestHelper.request(activity, "http://localhost:" + closedPort + "/x", new HashMap<String, String>(), callback, true);
        Dialog dialog = shownDialog();
        TestSupport.waitFor("network error", () -> failed);
        // A connection failure and a reply that is not JSON give different toasts. Both reach
        // onFail and close the dialog.
        assertEquals("无法连接到服务器", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        failed = false;
        RequestHelper.request(activity, base + "/text", new HashMap<String, String>(), callback, true);
        dialog = shownDialog();
        TestSupport.waitFor("parse error", () -> failed);
        assertEquals("服务器错误", ShadowToast.getTextOfLatestToast());
        // The failure text comes from the JSON parse error.
        assertTrue(failure.contains("JSON"));
        assertFalse(dialog.isShowing());
        // onResponse is never called for the bad reply.
        assertEquals(null, response);
    }

    private String[] uploaded;

    /**
     * Uploads one file with RequestHelper.uploadImage. It waits until a callback fills uploaded
     * with "ok" or "fail", then the URL or message, then the file path.
     */
    private void upload(String url, File file) {
        uploaded = null;
        UploadCallback cb = new UploadCallback() {
            @Override
            public void onSuccess(String url, String path) {
                uploaded = new String[]{"ok", url, path};
            }

            @Override
            public void onFailure(String message, String path) {
                uploaded = new String[]{"fail", message, path};
            }
        };
        RequestHelper.uploadImage(activity, url, null, "2", file.getPath(), cb);
        TestSupport.waitFor("upload", () -> uploaded != null);
        // Upload shows no progress dialog: the static field is still null, as setUp left it.
        assertTrue(cb != null && RequestHelper.progressDialog == null);
    }

    @Test
    public void uploadGivesOriginUrlOrFailure() throws Exception {
        TestSupport.startServer();
        File png = new File(activity.getCacheDir(), "head.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        try (OutputStream out = new FileOutputStream(png)) {
            out.write(bytes);
        }
        upload(ApiClient.uploadFileUrl, png);
        assertEquals("ok", uploaded[0]);
        // The returned link is the upload server's files path ending in .png, and the same file
        // path is passed back.
        assertTrue(uploaded[1], uploaded[1].matches("http://api\\.example/showyu/files/upload/.+\\.png"));
        assertEquals(png.getPath(), uploaded[2]);
        // Fetching the link returns the uploaded bytes. ISO-8859-1 maps each byte to one char, so
        // the comparison is byte for byte.
        try (java.io.InputStream in = new java.net.URL(uploaded[1]).openStream()) {
            assertEquals(new String(bytes, StandardCharsets.ISO_8859_1), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }

        File empty = new File(activity.getCacheDir(), "empty.png");
        empty.createNewFile();
        // An empty file fails with a message, and its path still comes back.
        upload(ApiClient.uploadFileUrl, empty);
        assertEquals("fail", uploaded[0]);
        assertEquals("没有收到图片", uploaded[1]);
        assertEquals(empty.getPath(), uploaded[2]);

        upload(base + "/up", png); // code 0 without data.urls
        assertEquals("fail", uploaded[0]);
    }
}
