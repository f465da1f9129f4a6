/*
 * Builds an HTTP GET or POST from host, port, path and query pairs or from a full URL string, runs
 * it on a gzip-enabled Apache HttpClient, and returns the body as a String, JSONObject or fully
 * buffered InputStream. Every request passes through createRequestBase, which picks GET or POST,
 * and then getResponse, which refuses to run without an active network, gets a client from
 * getZipClient and executes it with one of two response handlers. The static encoding field is
 * shared state used both to format query strings and to decode string responses.
 */
package dk.tallazo.android.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import dk.tallazo.coop.generic.core.rlz.TallazoException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.FileNameMap;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    private static final String LOG_TAG = HttpUtils.class.getSimpleName();

    /**
     * Milliseconds, applied by getZipClient as both connect and socket-read timeout, so 30000 is
     * 30 seconds each.
     */
    public static final int     TIMEOUT                 = 30000;
    public static final String  ENCODING_DEFAULT        = "utf-8";

    /**
     * Read at call time by stringHandler and createRequestBase, not captured per request, so a
     * change through setEncoding affects every later call.
     */
    protected static String                                encoding           = ENCODING_DEFAULT;
    protected static final HashMap<String, HttpClient>     key2httpClientMap  = new HashMap<String, HttpClient>();

    /**
     * Uses the holder's own port with the default timeout; the body must parse as a JSON object or
     * JSONException is thrown.
     */
    public static JSONObject getJSONObjectFromURLHolder(Context ctx, URLHolder holder) throws ClientProtocolException, JSONException, URISyntaxException, IOException, NoConnectionException, TallazoException {
        String host = holder.getHost();
        int port = holder.getPort();
        String path = holder.getPath();
        List<NameValuePair> nameValuePairList = holder.getNameValuePairList();
        return getJSONObjectFromUrl(ctx, host, port, path, nameValuePairList, TIMEOUT);
    }

    public static JSONObject getJSONObjectFromUrl(Context ctx, String host, String uripath, List<NameValuePair> qparams) throws ClientProtocolException, JSONException, URISyntaxException, IOException, NoConnectionException, TallazoException {
        return getJSONObjectFromUrl(ctx, host, uripath, qparams, TIMEOUT);
    }

    public static JSONObject getJSONObjectFromUrl(Context ctx, String host, String uripath, List<NameValuePair> qparams, int timeOut) throws ClientProtocolException, JSONException, URISyntaxException, IOException, NoConnectionException, TallazoException {
        return new JSONObject(getUrlResponse(ctx, host, uripath, qparams, timeOut));
    }

    public static JSONObject getJSONObjectFromUrl(Context ctx, String host, int port, String uripath, List<NameValuePair> qparams, int timeOut) throws ClientProtocolException, JSONException, URISyntaxException, IOException, NoConnectionException, TallazoException {
        return new JSONObject(getUrlResponse(ctx, host, port, uripath, qparams, timeOut));
    }

    public static String getUrlResponseByURLHolder(Context ctx, URLHolder holder) throws ClientProtocolException, URISyntaxException, IOException, NoConnectionException, TallazoException {
        String host = holder.getHost();
        int port = holder.getPort();
        String path = holder.getPath();
        List<NameValuePair> nameValuePairList = holder.getNameValuePairList();
        return getUrlResponse(ctx, host, port, path, nameValuePairList, TIMEOUT);
    }

    public static String getUrlResponse(Context ctx, String host, String uripath, List<NameValuePair> qparams, int timeout) throws URISyntaxException, ClientProtocolException, IOException, NoConnectionException, TallazoException {
        // A port of -1 makes createRequestBase leave the port out of the URI, so the http default
        // applies.
        return getUrlResponse(ctx, host, -1, uripath, qparams, timeout);
    }

    public static String getUrlResponse(Context ctx, String host, int port, String uripath, List<NameValuePair> qparams, int timeout) throws URISyntaxException, ClientProtocolException, IOException, NoConnectionException, TallazoException {
        // The empty post map forces a GET.
        return getUrlResponse(ctx, host, port, uripath, qparams, Collections.<String, Object>emptyMap(), timeout, ENCODING_DEFAULT);
    }

    public static String getUrlResponse(Context ctx, String host, int port, String uripath, List<NameValuePair> qparams, Map<String, Object> postParams, int timeout, String encoding) throws URISyntaxException, ClientProtocolException, IOException, NoConnectionException, TallazoException {
        HttpRequestBase method = createRequestBase(host, port, uripath, qparams, postParams);

        // The handler reads the static field, so the charset is swapped in for this call; query
        // pairs were already formatted with the previous value inside createRequestBase above, so
        // only response decoding uses the argument.
        HttpUtils.encoding = encoding;
        String response;
        try {
            response = getResponse(ctx, method, timeout, stringHandler, false);
        } finally {
            // Resets to ENCODING_DEFAULT even if the field held a different value from setEncoding
            // before the call.
            HttpUtils.encoding = ENCODING_DEFAULT;
        }

        return response;
    }

    /**
     * Leaves the shared encoding untouched and logs the whole body; building that log string can
     * exhaust memory on a huge response, which is caught so the already-read body is still
     * returned.
     */
    public static String getUrlResponse(Context ctx, String host, int port, String uripath, List<NameValuePair> qparams, Map<String, Object> postParams, int timeout, boolean resetClient) throws URISyntaxException, ClientProtocolException, IOException, NoConnectionException, TallazoException {
        HttpRequestBase method = createRequestBase(host, port, uripath, qparams, postParams);

        String response = getResponse(ctx, method, timeout, stringHandler, resetClient);
        try{
            LogWrapper.d(LOG_TAG, "Response: " + response);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return response;
    }

    public static InputStream getResponseStream(Context ctx, String host, int port, String path, List<NameValuePair> paramList, Map<String, Object> postParams, int timeout) throws URISyntaxException, TallazoException, ClientProtocolException, NoConnectionException, IOException {
        return getResponseStream(ctx, host, port, path, paramList, postParams, timeout, false);
    }

    public static InputStream getResponseStream(Context ctx, String host, int port, String path, List<NameValuePair> paramList, Map<String, Object> postParams, int timeout, boolean resetClient) throws URISyntaxException, TallazoException, ClientProtocolException, NoConnectionException, IOException {
        HttpRequestBase method = createRequestBase(host, port, path, paramList, postParams);
        return getResponse(ctx, method, timeout, streamHandler, resetClient);
    }

    public static InputStream getResponseStream(Context ctx, String urlString, Map<String, Object> postParams, int timeout) throws TallazoException, ClientProtocolException, NoConnectionException, IOException {
        return getResponseStream(ctx, urlString, postParams, timeout, false);
    }

    public static InputStream getResponseStream(Context ctx, String urlString, Map<String, Object> postParams, int timeout, boolean resetClient) throws TallazoException, ClientProtocolException, NoConnectionException, IOException {
        // Expects a complete URI; URI.create throws IllegalArgumentException on malformed input
        // instead of the URISyntaxException of the host and path variants.
        HttpRequestBase method = createRequestBase(urlString, postParams);
        return getResponse(ctx, method, timeout, streamHandler, resetClient);
    }



    /**
     * Reads the whole entity into memory and decodes it with the encoding current at that moment;
     * the status code is not checked, so an error body is returned like any other, and a response
     * with no entity yields null.
     */
    static final ResponseHandler<String> stringHandler = new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            String json = null;
            if(entity != null)
            {
                final byte[] bytes = EntityUtils.toByteArray(entity);
                json = new String(bytes, encoding);
                LogWrapper.d(LOG_TAG, "Response size: [" + json.length() + "]");
            }
            return json;
        }
    };

    /**
     * Copies the entire body into memory so the stream stays readable after the client has
     * released the connection; null when there is no entity.
     */
    static final ResponseHandler<InputStream> streamHandler = new ResponseHandler<InputStream>() {
        @Override
        public InputStream handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            return (entity != null) ? new ByteArrayInputStream(EntityUtils.toByteArray(entity)) : null;
        }
    };

    protected static HttpRequestBase createRequestBase(String host, int port, String uripath, List<NameValuePair> qparams, Map<String, Object> postParams) throws URISyntaxException, TallazoException {
        final URI uri;
        // With no pairs no query string is built at all. Otherwise pairs a=1 and b=2 become the
        // query a=1&b=2, URL-encoded with the shared encoding, so a space becomes +.
        if (qparams.size() == 0) {
            // The scheme is always http; URIUtils.createURI appends the port only when it is
            // positive.
            uri = URIUtils.createURI("http", host, port, uripath, null, null);
        } else {
            uri = URIUtils.createURI("http", host, port, uripath, URLEncodedUtils.format(qparams, encoding), null);
        }

        return createRequestBase(uri, postParams);
    }

    protected static HttpRequestBase createRequestBase(String uriString, Map<String, Object> postParams) throws TallazoException {
        final URI uri = URI.create(uriString);
        return createRequestBase(uri, postParams);
    }

    protected static HttpRequestBase createRequestBase(URI uri, Map<String, Object> postParams) throws TallazoException {
        final HttpUriRequest request;

        // Null or empty means GET; a single entry turns the request into a POST.
        if (postParams == null || postParams.isEmpty()) {
            request = new HttpGet(uri);
        } else {
            final HttpPost post = new HttpPost(uri);

            // Each attachToPost call replaces the whole request entity, so the body is the file of
            // the last key iterated; a non-File value aborts with TallazoException.
            for (String paramName : postParams.keySet()) {
                Object value = postParams.get(paramName);
                attachToPost(post, paramName, value);
            }

            request = post;
        }
        // HttpGet and HttpPost both extend HttpRequestBase, so the cast holds for both branches.
        return (HttpRequestBase) request;
    }

    protected static <T> T getResponse(Context ctx, HttpRequestBase method, int timeout, ResponseHandler<T> handler, boolean resetClient) throws NoConnectionException, ClientProtocolException, IOException {
        long timeStart = System.currentTimeMillis();
        LogWrapper.d(LOG_TAG, "URI: [" + method.getURI() + "]");

        // Checked before any client is built: with no active network, or one not yet connected,
        // NoConnectionException is thrown without a request being sent.
        ConnectivityManager cManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        if(info == null || !info.isConnected())
        {
            throw new NoConnectionException();
        }

        HttpClient client = getZipClient(timeout, method, resetClient);

        // Takes precedence over the user agent set in getZipClient, since HttpClient adds its
        // default only when the request lacks this header; shape is
        // package/SDK/model/device/product.
        method.setHeader("User-Agent", ctx.getPackageName() + "/" + Build.VERSION.SDK + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.PRODUCT);

        T toReturn;
        // A SocketTimeoutException becomes NoConnectionException so callers treat it like a
        // missing network; other I/O and protocol errors propagate unchanged.
        synchronized (client) {
            try {
                toReturn = client.execute(method, handler);
            } catch (SocketTimeoutException e){
                LogWrapper.e(LOG_TAG, "SOCKET TIME OUT: [" + method.getURI() + "]");
                throw new NoConnectionException();
            }
        }

        // Covers the connectivity check, client setup and the handler's full body read, since the
        // handler runs inside execute.
        long connectionEnded = System.currentTimeMillis();
        LogWrapper.d(LOG_TAG, "ExecutionTime: [" + (connectionEnded -timeStart) + "]");
        return toReturn;
    }

    /**
     * For label App, version 1.2 and release 4.0 the result is App/1.2 Android/4.0; if the package
     * lookup fails, label and version stay empty.
     */
    protected static String getUserAgentString() {
        StringBuilder userAgentString = new StringBuilder();
        String versionName = "";
        String label = "";
        try {
            PackageInfo packageInfo = MpxApplication.ctx.getPackageManager().getPackageInfo(MpxApplication.ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
            int labelRes = packageInfo.applicationInfo.labelRes;
            label = MpxApplication.ctx.getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        userAgentString.append(label);
        userAgentString.append("/");
        userAgentString.append(versionName);
        userAgentString.append(" ");
        userAgentString.append("Android");
        userAgentString.append("/");
        userAgentString.append(Build.VERSION.RELEASE);
        return userAgentString.toString();
    }

    /**
     * Dispatches on runtime type: null is dropped with a warning, arrays and collections add one
     * pair per element, maps add bracketed keys, and anything else adds a single pair from
     * toString.
     */
    public static void putObjectIntoHttpParams(ArrayList<NameValuePair> theList, String paramName, Object paramValue){
        if(paramValue == null) {
            LogWrapper.w(LOG_TAG, "Skipping parameter because of null value: " + paramName);
        } else if(paramValue.getClass().isArray()){
            putArrayIntoHttpParams(theList, paramValue, paramName);
        } else if(paramValue instanceof Collection){
            putCollectionIntoHttpParams(theList, (Collection<?>) paramValue, paramName);
        } else if(paramValue instanceof Map){
            putMapIntoHttpParams(theList, (Map<?, ?>) paramValue, paramName);
        } else {
            theList.add(new BasicNameValuePair(paramName, paramValue.toString()));
        }

    }

    /**
     * Each non-null entry becomes key[mapKey]=value, so key f with map {a=1} adds f[a]=1; null
     * values are skipped and order follows the map's iteration.
     */
    public static void putMapIntoHttpParams(List<NameValuePair> list, Map<?, ?> theMap, String key) {
        if(theMap!=null) {
            for(Object item: theMap.keySet()) {
                if(theMap.get(item) == null) {
                    continue;
                }
                String newkey = key +"[" + item + "]";
                list.add(new BasicNameValuePair(newkey, theMap.get(item).toString()));
            }
        }
    }

    /**
     * Reflection lets primitive arrays work too; key id with {3, 5} adds id=3 and id=5 under the
     * same name, and a non-array object adds nothing.
     */
    public static void putArrayIntoHttpParams(List<NameValuePair> list, Object theArray, String key) {
        if(theArray !=null) {
            if(theArray.getClass().isArray()) {
                int arrLength = Array.getLength(theArray);
                for (int i = 0; i < arrLength; i++) {
                    list.add(new BasicNameValuePair(key, Array.get(theArray, i).toString()));
                }
            }
        }
    }

    /**
     * Same repeated-key form as arrays, in the collection's iteration order.
     */
    public static void putCollectionIntoHttpParams(List<NameValuePair> list, Collection<?> theCollection, String key) {
        if(theCollection != null) {
            for(Object item: theCollection) {
                list.add(new BasicNameValuePair(key, item.toString()));
            }
        }
    }




    /**
     * Lets handlers read decompressed bytes from a gzip-encoded response; the decoding stream is
     * created lazily on the first getContent call.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        private InputStream content;

        /**
         * The same stream each time: HttpClient 4.5 asks again for the content to close it after the
         * handler has read it, and a second GZIPInputStream would read the closed stream.
         */
        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            if (content == null) {
                content = new GZIPInputStream(wrappedEntity.getContent());
            }
            return content;
        }

        @Override
        public long getContentLength() {
            // The decompressed size is unknown until the stream is read, so -1 is reported instead
            // of the compressed length.
            return -1;
        }

    }

    /**
     * Builds a new DefaultHttpClient on every call; the key is computed only for the log line.
     * Class-level synchronization serialises client construction, not the requests themselves.
     */
    protected static synchronized HttpClient getZipClient (int timeout, HttpRequestBase method, boolean resetClient) {
        String key = getKeyForMethod(method);
        LogWrapper.d(LOG_TAG, "Getting HttpClient for " + key);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
        HttpParams httpParams = httpClient.getParams();
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgentString());
        httpClient.setParams(httpParams);

        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(
                    final HttpRequest request,
                    final HttpContext context) throws HttpException, IOException {
                // A caller-supplied Accept-Encoding header is kept; otherwise gzip is requested.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }

        });

        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(
                    final HttpResponse response,
                    final HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                // Only entities whose Content-Encoding lists gzip are wrapped, stopping at the
                // first match; responses without an entity or header pass through unchanged.
                Header ceheader = (entity != null) ? entity.getContentEncoding() : null;
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(
                                    new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });



        return httpClient;
    }

    /**
     * Port is -1 when the URI names none, so host h without a port gives h:-1.
     */
    protected static String getKeyForMethod(HttpRequestBase method) {
        URI uri = method.getURI();
        return uri.getHost() + ":" + uri.getPort();
    }



    /**
     * Only File values are accepted: the file becomes the entire body, with a content type guessed
     * from its name by the platform file-name map. The parameter name is not sent.
     */
    protected static void attachToPost(HttpPost post, String paramName, Object value) throws TallazoException {
        final FileEntity entity;
        if (value instanceof File) {
            final File file = (File) value;
            final String fileName = file.getName();
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            String contentType = fileNameMap.getContentTypeFor(fileName);
            entity = new FileEntity(file, contentType);
        } else {
            String msg = "Unsupported post attachment: " + value.getClass() + ", " + value;
            LogWrapper.e(LOG_TAG, msg);
            throw new TallazoException(msg);
        }
        post.setEntity(entity);
    }

    public static String getEncoding() {
        return encoding;
    }

    /**
     * Persists until the encoding-taking getUrlResponse overload resets the field after its call.
     */
    public static void setEncoding(String encoding) {
        HttpUtils.encoding = encoding;
    }
}
