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

import org.apache.a.k_2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches JSON through one HTTP client, built once in the static block.
 */
public final class JsonProvider {
    private static org.apache.a.b.j httpClient;

    static {
        final Context context = SipApplication.getAppContext();

        org.apache.a.k.d_2 params = new org.apache.a.k.b_2();
        org.apache.a.k.e.a(params, org.apache.a.v.c);
        org.apache.a.k.e.a(params, "UTF-8");
        org.apache.a.n.a_2.a(params, "HTTP parameters");
        // Stale checks are off. Connect and read timeouts are each 15 * 1000 = 15000 ms.
        params.b("http.connection.stalecheck", false);
        org.apache.a.n.a_2.a(params, "HTTP parameters");
        params.b("http.connection.timeout", 15 * 1000);
        org.apache.a.n.a_2.a(params, "HTTP parameters");
        params.b("http.socket.timeout", 15 * 1000);
        org.apache.a.k.c_2.c(params);
        // The result is the user_agent string followed by "/1.0".
        org.apache.a.k.e.b(params, String.format("%s/%s",
                context.getString(R.string.user_agent), "1.0"));

        org.apache.a.e.c.i schemeRegistry = new org.apache.a.e.c.i();
        schemeRegistry.a(new org.apache.a.e.c.e("http", new org.apache.a.e.c.d_2(), 80));
        schemeRegistry.a(new org.apache.a.e.c.e("https",
                org.apache.a.e.d.g.b(), 443));

        org.apache.a.h.c.a.g cm = new org.apache.a.h.c.a.g(params, schemeRegistry);

        httpClient = new org.apache.a.h.b.k(cm, params);
    }

    /**
     * Get JSON from URL.
     */
    public static JSONObject fetchJson(final String url, final List<org.apache.a.y> params) {
        // Returns null for an empty or invalid URL, a non-200 status, a missing body, an I/O error
        // or unparsable JSON.
        ResponseSource response = openResponse(url, params);
        if (response != null) {
            try {
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(response.getStream()));
                StringBuilder builder = new StringBuilder();
                try {
                    // Lines are joined without separators. JSON does not need the line breaks.
                    for (String line; (line = reader.readLine()) != null; ) {
                        builder.append(line);
                    }
                    return new JSONObject(builder.toString());
                } catch (JSONException e) {
                    Log.e("Provider", String.format("Could not create JSON object from: %s", builder), e);
                } finally {
                    // The response is closed whether or not parsing succeeds.
                    response.close();
                }
            } catch (IOException e) {
                Log.e("Provider", String.format("Could not load JSON from: %s", url), e);
            }
        }

        return null;
    }

    private static ResponseSource openResponse(final String url, final List<org.apache.a.y> params) {
        String errorMessage;
        try {
            errorMessage = (url != null && url.length() > 0) ? null : "Empty URL";

            if (errorMessage == null) {
                URI uri = new URI(url);
                // A URL without a scheme is rebuilt with "http" as its scheme.
                if (uri.getScheme() == null) {
                    uri = new URI("http", url, null);
                }

                org.apache.a.b.c.i request;
                // Null params send a GET request. Any list, even an empty one, sends a UTF-8 form
                // POST.
                if (params == null) {
                    request = new org.apache.a.b.c.f(uri);
                } else {
                    org.apache.a.b.c.e postRequest = new org.apache.a.b.c.h(uri);
                    postRequest.a = new org.apache.a.b.b.a_2(params, "UTF-8");

                    request = postRequest;
                }

                org.apache.a.s response = httpClient.a(request);
                // Only status 200 is accepted. Any other status is logged with its status line.
                if (response.a().b() == 200) {
                    k_2 entity = response.b();
                    if (entity != null) {
                        return new ResponseStream(entity);
                    } else {
                        errorMessage = String.format("Missing response entity: %s", url);
                    }
                } else {
                    response.b().h();
                    errorMessage = String.format("%s Bad response: %s", response.a(), url);
                }
            }

            // This point is reached only after errorMessage has been set above.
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

    interface ResponseSource {
        void close() throws IOException;

        InputStream getStream();
    }

    static final class ResponseStream implements ResponseSource {
        final org.apache.a.g.c_2 wrapper;
        final InputStream stream;

        public ResponseStream(k_2 entity) throws IOException {
            wrapper = new org.apache.a.g.c_2(entity);
            stream = wrapper.f();
        }

        @Override
        public final InputStream getStream() {
            return stream;
        }

        /**
         * Closes the stream first, then the wrapper it came from.
         */
        @Override
        public final void close() throws IOException {
            stream.close();
            wrapper.h();
        }
    }
}
