/*
 * Fetches one JSON object over HTTP through a single client that is built once, when the class
 * loads. fetchJson asks openResponse for a buffered body. openResponse adds "http" to a URL that
 * has no scheme. It sends a GET when params is null and otherwise a POST of UTF-8 form fields, and
 * it returns a body only for status 200. fetchJson joins the body's lines into one string, parses
 * it and closes the response. I/O, URL and parse failures are logged and give a null result.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.util.Log;

import com.dravovio.eva.sipphone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonProvider {
    /**
     * Every request uses this client. The thread-safe connection manager in the static block lets
     * several threads call fetchJson at once.
     */
    private static org.apache.http.client.HttpClient httpClient;

    static {
        // The application context must already exist when this class first loads, because the user
        // agent is read from its string resources.
        final Context context = SipApplication.getAppContext();

        org.apache.http.params.HttpParams params = new org.apache.http.params.BasicHttpParams();
        org.apache.http.params.HttpProtocolParams.setVersion(params, org.apache.http.HttpVersion.HTTP_1_1);
        org.apache.http.params.HttpProtocolParams.setContentCharset(params, "UTF-8");
        org.apache.http.util.Args.notNull(params, "HTTP parameters");
        params.setBooleanParameter("http.connection.stalecheck", false);
        org.apache.http.util.Args.notNull(params, "HTTP parameters");
        // 15 * 1000 ms = 15 seconds to open a connection, and the same limit below for each wait
        // on socket data.
        params.setIntParameter("http.connection.timeout", 15 * 1000);
        org.apache.http.util.Args.notNull(params, "HTTP parameters");
        params.setIntParameter("http.socket.timeout", 15 * 1000);
        org.apache.http.params.HttpConnectionParams.setSocketBufferSize(params, 8192);
        // The agent is the app's user_agent string, a slash, then "1.0".
        org.apache.http.params.HttpProtocolParams.setUserAgent(params, String.format("%s/%s",
                context.getString(R.string.user_agent), "1.0"));

        org.apache.http.conn.scheme.SchemeRegistry schemeRegistry = new org.apache.http.conn.scheme.SchemeRegistry();
        // These ports are used when a URL names no port of its own.
        schemeRegistry.register(new org.apache.http.conn.scheme.Scheme("http", new org.apache.http.conn.scheme.PlainSocketFactory(), 80));
        schemeRegistry.register(new org.apache.http.conn.scheme.Scheme("https",
                org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

        org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager cm = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager(params, schemeRegistry);

        httpClient = new org.apache.http.impl.client.DefaultHttpClient(cm, params);
    }

    /**
     * Get JSON from URL.
     */
    public static JSONObject fetchJson(final String url, final List<org.apache.http.NameValuePair> params) {
        // A null response means openResponse has already logged the reason.
        ResponseSource response = openResponse(url, params);
        if (response != null) {
            try {
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(response.getStream()));
                StringBuilder builder = new StringBuilder();
                try {
                    // readLine drops the line breaks, so lines are joined directly. Breaks between
                    // JSON tokens are only whitespace, so this does not change the parsed value.
                    for (String line; (line = reader.readLine()) != null; ) {
                        builder.append(line);
                    }
                    return new JSONObject(builder.toString());
                } catch (JSONException e) {
                    Log.e("Provider", String.format("Could not create JSON object from: %s", builder), e);
                } finally {
                    // Runs after a successful parse and after a parse error, so the stream is
                    // closed either way. The return value is built before this runs.
                    response.close();
                }
            } catch (IOException e) {
                // Catches failures from reading the lines or from closing the response.
                Log.e("Provider", String.format("Could not load JSON from: %s", url), e);
            }
        }

        return null;
    }

    private static ResponseSource openResponse(final String url, final List<org.apache.http.NameValuePair> params) {
        String errorMessage;
        try {
            // A null or zero-length URL skips the request and is logged as "Empty URL" below.
            errorMessage = (url != null && url.length() > 0) ? null : "Empty URL";

            if (errorMessage == null) {
                URI uri = new URI(url);
                if (uri.getScheme() == null) {
                    uri = new URI("http", "//" + url, null);
                }

                org.apache.http.client.methods.HttpUriRequest request;
                // Only a null list selects GET. An empty but non-null list still sends a POST with
                // an empty form body.
                if (params == null) {
                    request = new org.apache.http.client.methods.HttpGet(uri);
                } else {
                    org.apache.http.client.methods.HttpEntityEnclosingRequestBase postRequest = new org.apache.http.client.methods.HttpPost(uri);
                    postRequest.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, "UTF-8"));

                    request = postRequest;
                }

                org.apache.http.HttpResponse response = httpClient.execute(request);
                // Only 200 counts as success. Any other code, including other 2xx codes, takes the
                // bad-response branch.
                if (response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        return new ResponseStream(entity);
                    } else {
                        errorMessage = String.format("Missing response entity: %s", url);
                    }
                } else {
                    // Reads and discards the unwanted body so the connection can go back to the
                    // manager before the error is logged.
                    org.apache.http.util.EntityUtils.consume(response.getEntity());
                    errorMessage = String.format("%s Bad response: %s", response.getStatusLine(), url);
                }
            }

            // Reached only when one of the branches above has set errorMessage.
            Log.e("Provider", errorMessage);
            return null;
        } catch (IOException e) {
            errorMessage = String.format("Could not get content from URL: %s", url);
            Log.e("Provider", errorMessage, e);
        } catch (URISyntaxException e) {
            errorMessage = String.format("Invalid URL: %s", url);
            Log.e("Provider", errorMessage, e);
        }

        return null;
    }

    /**
     * The body handed back to fetchJson, which reads it through getStream and must then call
     * close.
     */
    interface ResponseSource {
        void close() throws IOException;

        InputStream getStream();
    }

    static final class ResponseStream implements ResponseSource {
        final org.apache.http.entity.BufferedHttpEntity wrapper;
        final InputStream stream;

        public ResponseStream(HttpEntity entity) throws IOException {
            // BufferedHttpEntity reads the content into memory when the entity cannot be read
            // again or has no known length, so the stream below does not depend on the live
            // connection.
            wrapper = new org.apache.http.entity.BufferedHttpEntity(entity);
            stream = wrapper.getContent();
        }

        @Override
        public final InputStream getStream() {
            return stream;
        }

        @Override
        public final void close() throws IOException {
            // The stream is closed first, then consumeContent releases whatever is left of the
            // wrapped entity.
            stream.close();
            wrapper.consumeContent();
        }
    }
}
