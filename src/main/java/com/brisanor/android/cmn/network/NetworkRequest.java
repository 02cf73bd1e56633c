/*
 * Builds and sends one HTTP request with HttpURLConnection, either synchronously through run() or
 * on a worker thread through runWithCompletionHandler(), whose results come back on the main
 * looper. Callers set headers and parameters first. executeRequest() then puts GET and DELETE
 * parameters in the query string, and writes POST and PUT parameters as a raw body, a form-encoded
 * body, a multipart body or a streamed file. The response is either read into responseString for
 * the response serializer or appended to a download file, and any status outside 100..299 becomes
 * a NetworkResponseException. The worker thread and the main-thread handler share the error, the
 * byte counters and the cancel flag, and progress and completion are delivered as Handler
 * messages.
 */
package com.brisanor.android.cmn.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisanor.android.cmn.network.serializer.JSONResponseSerializer;
import com.brisanor.android.cmn.network.serializer.NetworkRequestResponseSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NetworkRequest implements INetworkRequest {

    // Type

    public  enum NetworkRequestMethod {
        GET, POST, PUT, DELETE
    }

    // Constants

    private static final int PROGRESS_DISPATCH_INTERVAL = 500;
    /**
     * In milliseconds, and passed to HttpURLConnection.setConnectTimeout, so it limits only how
     * long connecting may take, not reading.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    // Variables

    protected NetworkRequestMethod method;
    protected String baseURL;
    /**
     * Created lazily on the first setRequestHeader call and copied onto the connection before the
     * method is set; null means no extra headers.
     */
    protected HashMap<String,String> headers;
    /**
     * A HashMap, so a repeated name replaces the earlier value, and iteration order, not insertion
     * order, decides the order of query pairs and multipart parts.
     */
    protected HashMap<String,String> params;
    /**
     * Set as soon as any File parameter is added and never cleared, so every later POST or PUT
     * body goes through writeOutputStream with chunked streaming, plain string parameters
     * included.
     */
    protected boolean customOutputStream;

    /**
     * Filled from the connection after the body is sent; if the request fails earlier it keeps its
     * previous value.
     */
    protected int responseStatusCode;
    protected String responseMessage;
    protected String errorString;

    protected Exception error;
    /**
     * Set only on a successful response that is not a download; downloads leave it untouched, so
     * run() returns null for them.
     */
    protected String responseString;
    protected NetworkRequestResponseSerializer responseSerializer;
    protected CompletionHandler completionHandler;
    private ProgressHandler progressHandler;
    /**
     * When set, a successful body is appended to this path instead of being kept in memory, and no
     * default serializer is installed.
     */
    protected String downloadDestination;
    protected int connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
    /**
     * Used only when a POST or PUT has exactly one parameter and no file, as the type of that raw
     * body.
     */
    protected String contentType = "application/json";
    protected SSLSocketFactory sslSocketFactory = null;
    /**
     * Written by the worker thread and read on the main thread in onProgressUpdate; bytesTotal is
     * the reported content length, -1 when unknown, plus any bytes already in the download file.
     */
    protected int bytesRead, bytesTotal;
    /**
     * Multipart delimiter; it must not occur inside the content of any part.
     */
    private static String BOUNDARY = "Boundary_4_1912464105_1432329372359";
    private static String HYPHENS="--";
    /**
     * DataOutputStream.writeShort writes the high byte first, so this emits CR then LF.
     */
    private static short CRLF=(short)0x0D0A;

    /**
     * Bound to the main looper and created only by runWithCompletionHandler, so run() on its own
     * posts no progress messages.
     */
    private Handler mainThreadHandler;
    /**
     * Set by cancel(); after the request ends, the worker thread reads it to choose between
     * posting the completion message and dropping the handler.
     */
    protected boolean isCanceled;
    private Thread thread;
    /**
     * Message codes that the worker posts to mainThreadHandler and that mainThreadCallback
     * dispatches.
     */
    private static final int REQUEST_COMPLETE_WHAT = 101;
    private static final int REQUEST_PROGRESS_WHAT = 102;

    // Constructors & Initializers

    public  NetworkRequest (String baseURL, NetworkRequestMethod method) {
        this.baseURL = baseURL;
        this.method = method;
    }

    // Getters

    public boolean wasCanceled () { return this.isCanceled;  }

    public String getResponseString() {
        return this.responseString;
    }

    public Exception getError() {
        return this.error;
    }

    public NetworkRequestResponseSerializer getResponseSerializer () {
        return this.responseSerializer;
    }

    // Setters

    public void setResponseSerializer(NetworkRequestResponseSerializer serializer) {
        this.responseSerializer = serializer;
    }

    public void setProgressHandler (ProgressHandler handler) {
        this.progressHandler = handler;
    }

    public void setDownloadDestination (String path) { this.downloadDestination = path; }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public void setConnectTimeout(int value) {
        this.connectTimeout = value;
    }

    public SSLSocketFactory getSSLSocketFactory () {
        return this.sslSocketFactory;
    }

    public void setSSLSocketFactory (SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    // Public API

    @Override
    public void setRequestParameter(String name, String value) {
        this.createParamsIfNeeded();
        this.params.put(name,value);
    }

    @Override
    public void setRequestParameter(String name, int value) {
        this.setRequestParameter(name,Integer.toString(value));
    }

    @Override
    public void setRequestParameter(String name, File file) {
        // Stores the absolute path as the parameter value; writeOutputStream later turns values
        // that name existing files back into file parts.
        String path = file.getAbsolutePath();
        this.setRequestParameter(name,path);
        this.customOutputStream = true;
    }

    @Override
    public void setRequestHeader(String name, String value) {
        this.createHeadersIfNeeded();
        this.headers.put(name,value);
    }

    /**
     * Runs on the calling thread, so it must not be called on the Android main thread, where
     * network I/O is forbidden. Failures, including NetworkResponseException for error statuses,
     * are thrown to the caller; the return value is the serialized body, or null for an empty body
     * or a download.
     */
    @Override
    public Object run() throws Exception {

        // With neither a serializer nor a download path, the body is parsed as JSON; a download
        // with no serializer keeps the serializer null.
        if( this.responseSerializer == null && downloadDestination == null) {
            this.setResponseSerializer(new JSONResponseSerializer());
        }

        this.executeRequest();

        Object response = null;

        if( this.responseString != null && this.responseString.length() > 0 ) {
            this.responseSerializer.processResponse(this.responseString);
            response = this.responseSerializer.getSerializedResponse();
        }

        return response;
    }

    /**
     * Starts a worker thread and returns at once; the handler's onSuccess or onError then runs on
     * the main thread through mainThreadCallback, unless cancel() is called first.
     */
    @Override
    public void runWithCompletionHandler(CompletionHandler handler) {
        this.completionHandler = handler;
        // Created once and reused for later runs of this instance.
        if( this.mainThreadHandler == null ) {
            this.mainThreadHandler = new Handler(Looper.getMainLooper(),mainThreadCallback);
        }

        if( this.responseSerializer == null && downloadDestination == null) {
            this.setResponseSerializer(new JSONResponseSerializer());
        }

        thread = new Thread () {

            @Override
            public void run () {
                try {
                    executeRequest();

                    // Only parses here; onRequestCompleted reads the serialized result later, on
                    // the main thread.
                    if( responseString != null && responseString.length() > 0 ) {
                        getResponseSerializer().processResponse(responseString);
                    }

                    // isInterrupted does not clear the flag, so an interrupt that arrives after
                    // the read still ends up in the catch below.
                    if( isInterrupted() ) {
                        throw new InterruptedException();
                    }

                }
                catch (InterruptedException e) {

                }
                catch (Exception other) {
                    // Any other failure, NetworkResponseException included, is stored for
                    // onRequestCompleted to pass to onError; an interruption stores nothing.
                    NetworkRequest.this.error = other;
                }

                // Removes any pending progress message, so no progress callback arrives after
                // completion.
                NetworkRequest.this.mainThreadHandler.removeMessages(REQUEST_PROGRESS_WHAT);

                // A canceled request never calls the completion handler; its reference is cleared
                // instead.
                if( !isCanceled ) {
                    NetworkRequest.this.mainThreadHandler.sendEmptyMessage(REQUEST_COMPLETE_WHAT);
                }
                else {
                    NetworkRequest.this.completionHandler = null;
                }
            }
        };
        thread.start();
    }

    /**
     * Has an effect only while a worker thread started by runWithCompletionHandler is referenced.
     * It sets the flag before interrupting so the worker sees it when deciding whether to report,
     * and the request stops at its next Thread.interrupted check.
     */
    @Override
    public void cancel () {
        if( this.thread != null) {
            this.isCanceled = true;
            this.thread.interrupt();
            this.thread = null;
        }
    }

    // Helpers

    protected void createParamsIfNeeded() {
        if( params == null) {
            params = new HashMap<String,String>();
        }
    }

    protected void createHeadersIfNeeded() {
        if( headers == null) {
            headers = new HashMap<String,String>();
        }
    }

    /**
     * Runs one request end to end on the current thread and leaves the outcome in responseString,
     * in the download file or in a thrown exception; each Thread.interrupted check clears the
     * flag, so one interrupt is seen by only one check.
     */
    private void executeRequest () throws Exception {

        HttpURLConnection connection = null;

        try {

            String url = this.baseURL;

            String appendParamsSymbol = url.indexOf("?")==-1?"?":"&";

            // GET and DELETE carry parameters only in the URL and never get a request body.
            if( this.method == NetworkRequestMethod.GET || method == NetworkRequestMethod.DELETE ) {
                String query = getQuery(this.params);
                if( query != null && query.length() > 0) {
                    url = url + appendParamsSymbol + query;
                }
            }

            // This first check returns without an exception, so run() returns null and
            // responseString keeps its old value; the later checks throw.
            if( Thread.interrupted() ) {
                return;
            }

            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(this.connectTimeout);
            // A custom socket factory applies only to HTTPS URLs; plain HTTP ignores it.
            if( this.sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                 HttpsURLConnection sslConnection = ((HttpsURLConnection)connection);
                sslConnection.setSSLSocketFactory(this.sslSocketFactory);
            }

            if( Thread.interrupted() ) {
                throw new InterruptedException();
            }

            // Headers are set before the body is written, because the connection rejects request
            // properties once it is connected.
            if( headers != null && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while(it.hasNext()) {
                    String key = it.next();
                    connection.setRequestProperty(key,headers.get(key));
                }
            }


            switch (method) {
                case POST:
                    connection.setRequestMethod("POST");
                    break;

                case PUT:
                    connection.setRequestMethod("PUT");
                    break;

                case DELETE:
                    connection.setRequestMethod("DELETE");
                    break;

                default:
                    connection.setRequestMethod("GET");
            }


            // POST and PUT send their parameters in the request body
            if (( method == NetworkRequestMethod.POST || method == NetworkRequestMethod.PUT) && params != null && params.size() > 0) {

                connection.setDoOutput(true);

                if( Thread.interrupted() ) {
                    throw new InterruptedException();
                }

                // A chunk length of 0 asks for the default chunk size, which lets the body stream
                // without a known length, as file contents need.
                if( customOutputStream ) {
                    connection.setChunkedStreamingMode(0);
                    writeOutputStream(connection);

                }
                else if( params.size() == 1) {

                    // With a single parameter, its value alone becomes the body, for example a
                    // JSON string, and its name is not sent.
                    connection.setRequestProperty("Content-Type", this.contentType);
                    OutputStream os = connection.getOutputStream();
                    String param = params.get(params.keySet().iterator().next());
                    byte[] input = param.getBytes("UTF-8");
                    os.write(input);

                    // need to close outputstream
                    os.close();

                }
                else {

                    // Example: for {a: "1", b: "x y"} the body is a=1&b=x+y, in HashMap order.
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    String query = getQuery(params);

                    // Send post data
                    OutputStream out = connection.getOutputStream();
                    BufferedOutputStream bout = new BufferedOutputStream(out);
                    bout.write(query.getBytes("UTF-8"));

                    // need to close outputstream
                    bout.close();

                }
            }


            if( Thread.interrupted() ) {
                throw new InterruptedException();
            }

            // getResponseCode sends the request if it has not been sent and blocks until the
            // status line arrives; -1 means no valid HTTP status, and the checks below treat it as
            // an error.
            this.responseStatusCode  = connection.getResponseCode();
            this.responseMessage     = connection.getResponseMessage();

            // -1 when the server gives no length.
            bytesTotal = connection.getContentLength();

            // Any status outside 100..299 reads the error stream, which is null when there is no
            // body; an empty body is read then.
            InputStream is = responseStatusCode >= 300 || responseStatusCode < 100 ? connection.getErrorStream() : connection.getInputStream();
            if( is == null ) {
                is = new ByteArrayInputStream(new byte[0]);
            }

            if( Thread.interrupted() ) {
                throw new InterruptedException();
            }

            StringBuilder sb = null;
            // Only statuses 101 to 299 with a download path stream to the file; error bodies are
            // always read as text so they can be put in the exception.
            if (downloadDestination != null && responseStatusCode < 300 && responseStatusCode > 100) {

                File destinationFile = getDownloadDestinationFile();

                // The file is opened in append mode, and bytes already on disk count as read.
                // Example: 400 bytes on disk and a content length of 1000 give bytesRead 400 and
                // bytesTotal 1400.
                if( destinationFile != null && destinationFile.exists() ) {
                    bytesRead = (int)getDownloadDestinationFile().length();
                    bytesTotal+=bytesRead;
                }

                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(downloadDestination, true));
                // One-megabyte buffer per read.
                byte[] buf = new byte[1024 * 1024];
                int r;
                while ((r = is.read(buf)) > -1) {
                    fos.write(buf, 0, r);
                    bytesRead += r;

                    // An interrupted download deletes the whole file, including bytes left from
                    // earlier runs.
                    if( Thread.interrupted() ) {
                        fos.flush();
                        fos.close();
                        deleteDestinationFileWithInterruptedDownload();
                        throw new InterruptedException();
                    }

                    // At most one progress message is pending at a time, so updates come no more
                    // often than every PROGRESS_DISPATCH_INTERVAL ms and show the counters as they
                    // are at delivery.
                    if( this.progressHandler != null && this.mainThreadHandler != null) {
                        if( !this.mainThreadHandler.hasMessages(REQUEST_PROGRESS_WHAT)) {
                            this.mainThreadHandler.sendEmptyMessageDelayed(REQUEST_PROGRESS_WHAT,PROGRESS_DISPATCH_INTERVAL);
                        }

                    }
                }
                fos.flush();
                fos.close();

            } else {

                // Decodes with the platform default charset, which is UTF-8 on Android, so here
                // bytesRead counts chars, not bytes.
                InputStreamReader isr = new InputStreamReader(is);
                sb = new StringBuilder();

                int cp;
                char[] b = new char[1024];
                while ((cp = isr.read(b)) > -1) {
                    sb.append(b, 0, cp);

                    bytesRead += cp;

                    if( Thread.interrupted() ) {
                        throw new InterruptedException();
                    }

                    if( this.progressHandler != null && this.mainThreadHandler != null) {
                        if( !this.mainThreadHandler.hasMessages(REQUEST_PROGRESS_WHAT)) {
                            this.mainThreadHandler.sendEmptyMessageDelayed(REQUEST_PROGRESS_WHAT,PROGRESS_DISPATCH_INTERVAL);
                        }

                    }
                }
            }


            // sb is always set here, because error statuses skip the download branch.
            if (responseStatusCode >= 300 || responseStatusCode < 100) {

                this.errorString = sb.toString();

                // Falls back to the raw text when the body is empty or the serializer throws while
                // processing it.
                Object response = this.errorString;
                if( this.errorString != null && this.errorString.length() > 0 ) {
                    try {
                        this.getResponseSerializer().processResponse(this.errorString);
                        response = this.getResponseSerializer().getSerializedResponse();
                    }
                    catch (Exception e) {
                        // Ignore parsing error
                        response = this.errorString;
                    }
                }

                throw new NetworkResponseException(responseStatusCode, responseMessage,response);
            }

            if (sb != null) {
                this.responseString = sb.toString();
            }

        }  finally {
            // Releases the connection on every exit, including interrupts and thrown errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected File getDownloadDestinationFile () {
        return this.downloadDestination == null ? null : new File(this.downloadDestination);
    }

    protected void deleteDestinationFileWithInterruptedDownload() {
        File file = this.getDownloadDestinationFile();
        if( file.exists()) {
            file.delete();
        }
    }

    /**
     * A null map gives null and an empty map gives an empty string; names and values are
     * URL-encoded as UTF-8 with spaces as +, so {q: "a b"} gives q=a+b.
     */
    protected String getQuery(HashMap<String,String> params) throws UnsupportedEncodingException {

        String result = null;

        if( params != null ) {

            StringBuilder result_ = new StringBuilder();
            boolean first = true;

            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                if (first)
                    first = false;
                else
                    result_.append("&");

                String name = it.next();
                String val = params.get(name);
                result_.append(URLEncoder.encode(name, "UTF-8"));
                result_.append("=");
                result_.append(URLEncoder.encode(val, "UTF-8"));

            }

            result = result_.toString();

        }

        return result;
    }

    /**
     * A PUT with exactly one parameter sends that file's bytes as the whole body, with no
     * multipart wrapping; every other case builds a multipart/form-data body with one part per
     * parameter.
     */
    protected void writeOutputStream(HttpURLConnection connection) throws IOException, InterruptedException {

        if( method == NetworkRequestMethod.PUT && params.size() == 1 ) {
            // The single value is taken as a file path.
            String fpath = params.get(params.keySet().iterator().next());
            File f = new File(fpath);
            OutputStream os = connection.getOutputStream();
            writeFileContent(f,os);
        }
        else {

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            OutputStream os = connection.getOutputStream();

            // writeBytes emits only the low byte of each char of the names, filenames and text
            // values.
            DataOutputStream writer = new DataOutputStream(os);

            String firstBoundary = HYPHENS + BOUNDARY;

            for(Iterator<String> it = params.keySet().iterator();it.hasNext();) {

                String name = it.next();
                String fpath = params.get(name);

                writer.writeBytes(firstBoundary);
                writer.writeShort(CRLF);


                File f = new File(fpath);

                // A value that names an existing file becomes a file part with its filename; any
                // other value is sent as a text field, and a null name, which HashMap allows, gets
                // a part with no headers.
                if( f != null && f.exists() ) {
                    writer.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + f.getName() + "\"");
                    writer.writeShort(CRLF);
                    writer.writeShort(CRLF);
                    this.writeFileContent(f, writer);
                    writer.writeShort(CRLF);
                }
                else if(name != null) {
                    writer.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"");
                    writer.writeShort(CRLF);
                    writer.writeShort(CRLF);
                    writer.writeBytes(fpath);
                    writer.writeShort(CRLF);
                }
                else {
                    writer.writeShort(CRLF);
                    writer.writeShort(CRLF);
                    writer.writeBytes(fpath);
                    writer.writeShort(CRLF);
                }

                // Checked between parts; writeFileContent also checks between chunks.
                if( Thread.interrupted() ) {
                    throw new InterruptedException();
                }
            }

            // The closing delimiter is the boundary followed by "--"; each part ends with its own
            // CRLF.
            writer.writeBytes(firstBoundary + HYPHENS);
        }

    }

    /**
     * Copies the file in 1024-byte chunks and checks for interruption after each one; it closes
     * its own input streams but leaves os open for the caller.
     */
    protected void writeFileContent (File f, OutputStream os) throws IOException, InterruptedException {


        FileInputStream is = new FileInputStream(f);
        BufferedInputStream bis = new BufferedInputStream(is);

        byte[] buff = new byte[1024];

        while( bis.available() > 0 ) {

            int read = bis.read(buff);
            os.write(buff,0,read);

            if( Thread.interrupted() ) {
                throw new InterruptedException();
            }
        }

        is.close();
        bis.close();

    }

    protected String getContentType(File f) {

        if( f.isDirectory() ) {
            throw new InvalidParameterException("File reference for network request can not be a directory.");
        }

        String contentType;
        String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
        if ("jpg".equals(extension) || "jpeg".equals(extension)) {
            contentType = "image/jpeg";
        } else if ("png".equals(extension)) {
            contentType = "image/png";
        } else if ("mp4".equals(extension)) {
            contentType = "video/mp4";
        } else if ("m4a".equals(extension)) {
            contentType = "audio/mp4";
        } else if ("txt".equals(extension)) {
            contentType = "text/plain";
        } else {
            contentType = "application/*";
        }

        return contentType;
    }

    // Callbacks

    private Handler.Callback mainThreadCallback = new Handler.Callback() {
        // Runs on the main looper; returning false for other codes lets the Handler's own
        // handleMessage receive them.
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            switch ( msg.what ){

                case REQUEST_COMPLETE_WHAT:
                    onRequestCompleted();
                    break;

                case REQUEST_PROGRESS_WHAT:
                    onProgressUpdate();
                    break;

                default:
                    result = false;
            }

            return result;
        }
    };

    /**
     * Calls exactly one of onError or onSuccess and then releases the handler; a stored error wins
     * over any serialized response.
     */
    protected void onRequestCompleted () {
        if( this.error != null ) {
            this.completionHandler.onError(this.error);
        }
        else if( this.responseSerializer != null ) {
            this.completionHandler.onSuccess(this.responseSerializer.getSerializedResponse());
        }
        else {
           this.dispatchSuccessWithoutResponseSerializer();
        }


        this.completionHandler = null;
    }

    /**
     * Hook for runs without a serializer, such as a download; by default it reports success with
     * null.
     */
    protected void dispatchSuccessWithoutResponseSerializer () {
        this.completionHandler.onSuccess(null);
    }

    /**
     * Reports the counters as they stand when the delayed message is handled.
     */
    protected void onProgressUpdate () {
        this.progressHandler.onProgress(this.bytesRead,this.bytesTotal);
    }

}
