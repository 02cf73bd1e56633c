package com.brisanor.android.cmn.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisanor.android.lcmn.LibraryTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The backend requests against a small HTTP server on 127.0.0.1 whose answers are computed from
 * what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private HttpServer server;

    /**
     * Written on the server's handler thread and polled from the test thread, hence volatile; they
     * mark the start and the end of the slow answer.
     */
    private volatile boolean slowStarted, slowAnswered;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/backend", this::answer);
        server.createContext("/upload", exchange -> {
            // the multipart body as received, and its boundary
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject json = new JSONObject();
            try {
                // The boundary is everything after "boundary=", whose 9 characters are skipped, in
                // the Content-Type header.
                json.put("boundary", type.substring(type.indexOf("boundary=") + 9));
                json.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Handlers may only throw IOException, so JSON errors are wrapped in one.
                throw new IOException(e);
            }
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The request classes in this test build their URLs from this static field, so it must
        // point at this server before any request runs.
        BaseCoverpageNetworkRequest.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/backend";
    }

    @After
    public void stopServer() {
        // Reset to null and the server stopped, so nothing keeps the address of a stopped server.
        BaseCoverpageNetworkRequest.BASE_URL = null;
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A GET carries its parameters in the raw query, any other method in the body; for example
        // "action=Sync&app=Reader" splits into two pairs.
        String encoded = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery() : body;
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            // Splitting at the first '=' only keeps any '=' inside a value; a pair without '='
            // maps to an empty value.
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String action = params.get("action");
        int status = 200;
        String reply;
        if ("Sync".equals(action)) {
            // Echoes every received parameter plus the method and the Accept header, so the test
            // reads from the parsed answer what the request sent.
            JSONObject json = new JSONObject(params);
            try {
                json.put("method", exchange.getRequestMethod());
                json.put("accept", exchange.getRequestHeaders().getFirst("accept"));
            } catch (Exception e) {
                throw new IOException(e);
            }
            reply = json.toString();
        } else if ("Register_For_Gcm_Notifications".equals(action)) {
            String id = params.get("registration_id");
            // An empty id gets an XML error element, which the request must turn into onError;
            // otherwise '&' in the id is escaped so the attribute stays well-formed XML.
            reply = id.isEmpty()
                    ? "<response><error>empty registration id</error></response>"
                    : "<response method=\"" + exchange.getRequestMethod() + "\" type=\""
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "\"><registered id=\"" + id.replace("&", "&amp;") + "\"/></response>";
        } else if ("Empty".equals(action)) {
            // A length of -1 sends the 503 with no body at all.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        } else if ("Slow".equals(action)) {
            slowStarted = true;
            try {
                // Holds the answer for half a second, so the test can cancel while the request is
                // in flight.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply = "<response/>";
            // Set only after the sleep, just before the reply is written, so the test knows the
            // answer is on its way.
            slowAnswered = true;
        } else {
            // Any other action gets a 404 whose body names it, which errorsReachOnError reads back
            // from the exception.
            status = 404;
            reply = "unknown action " + action;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Result implements INetworkRequest.CompletionHandler {
        Object response;
        Exception error;
        boolean done;

        @Override
        public void onSuccess(Object response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onError(Exception error) {
            this.error = error;
            done = true;
        }
    }

    /**
     * Starts the request and blocks until one of the two callbacks has set done.
     */
    private Result runToEnd(NetworkRequest request) throws Exception {
        Result result = new Result();
        request.runWithCompletionHandler(result);
        LibraryTestSupport.waitFor(() -> result.done);
        return result;
    }

    @Test
    public void syncIsAGetWhoseJsonAnswerIsParsed() throws Exception {
        // 1700000000123 ms must arrive as "1700000000", whole seconds with the milliseconds
        // dropped.
        SyncNetworkRequest request = new SyncNetworkRequest(new Date(1700000000123L));

        Result result = runToEnd(request);

        assertNull(result.error);
        JSONObject json = request.getJSONResponse();
        // onSuccess is handed the parsed object that getJSONResponse also returns.
        assertEquals(json, result.response);
        assertEquals("GET", json.getString("method"));
        assertEquals("Sync", json.getString("action"));
        assertEquals("Reader", json.getString("app"));
        assertEquals("1700000000", json.getString("date"));
        assertEquals("application/json", json.getString("accept"));
    }

    @Test
    public void formPostGetsItsXmlAnswerParsed() throws Exception {
        // The space and the '&' in the id must survive form encoding and the server's decoding.
        Result result = runToEnd(new RegisterForGCMNotificationsNetworkRequest("token 1&2"));

        assertNull(result.error);
        Element root = ((Document) result.response).getDocumentElement();
        assertEquals("POST", root.getAttribute("method"));
        assertEquals("application/x-www-form-urlencoded", root.getAttribute("type"));
        assertEquals("token 1&2", ((Element) root.getElementsByTagName("registered").item(0)).getAttribute("id"));
    }

    @Test
    public void errorsReachOnError() throws Exception {
        Result xmlError = runToEnd(new RegisterForGCMNotificationsNetworkRequest(""));
        assertEquals("empty registration id", xmlError.error.getMessage());

        // A 404 with a text body arrives as a NetworkResponseException carrying the status and the
        // body, and no response is delivered.
        Result httpError = runToEnd(new BaseCoverpageNetworkRequest(NetworkRequest.NetworkRequestMethod.GET, "Missing"));
        NetworkResponseException exception = (NetworkResponseException) httpError.error;
        assertEquals(404, exception.getStatusCode());
        assertEquals("unknown action Missing", exception.getResponse());
        assertNull(httpError.response);

        // an error status without a body
        Result emptyError = runToEnd(new BaseCoverpageNetworkRequest(NetworkRequest.NetworkRequestMethod.GET, "Empty"));
        assertEquals(503, ((NetworkResponseException) emptyError.error).getStatusCode());
    }

    @Test
    public void aCanceledRequestReportsNothing() throws Exception {
        NetworkRequest request = new BaseCoverpageNetworkRequest(NetworkRequest.NetworkRequestMethod.GET, "Slow");
        Result result = new Result();
        request.runWithCompletionHandler(result);
        // Cancels only once the server is inside its sleep, then waits until it has answered, so
        // any delivery would already be under way.
        LibraryTestSupport.waitFor(() -> slowStarted);
        request.cancel();
        LibraryTestSupport.waitFor(() -> slowAnswered);
        // Gives a late callback ten chances over about half a second to run on the main looper
        // before checking that none did.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(result.done);
        assertTrue(request.wasCanceled());
    }

    @Test
    public void aFileIsPostedAsAMultipartPartEndedByItsCrlf() throws Exception {
        // A five-byte text file; its part must carry the file name and the raw content.
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        NetworkRequest request = new NetworkRequest(BaseCoverpageNetworkRequest.BASE_URL.replace("/backend", "/upload"),
                NetworkRequest.NetworkRequestMethod.POST);
        request.setRequestParameter("note", file);

        JSONObject json = (JSONObject) runToEnd(request).response;
        // Each delimiter line is the header's boundary prefixed with two dashes; the closing one
        // also ends with two dashes.
        String boundary = "--" + json.getString("boundary");
        // The CRLF after the content comes before the closing delimiter, so "hello" is followed by
        // nothing else inside the part.
        assertEquals(boundary + "\r\nContent-Disposition: form-data; name=\"note\"; filename=\"" + file.getName()
                + "\"\r\n\r\nhello\r\n" + boundary + "--", json.getString("body"));
    }
}
