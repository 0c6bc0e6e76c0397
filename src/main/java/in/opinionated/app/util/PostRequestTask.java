/*
 * Sends one HTTPS POST off the UI thread to the signup URL that the MyAppUtility singleton
 * supplies, over the connection that singleton opens. The constructor stores the parameters and
 * the expected body. doInBackground runs sendRequest, which encodes and writes the parameters,
 * reads the body into responseBuffer on HTTP 200, and returns a Boolean. onPostExecute then runs
 * on the UI thread, unboxes that result and compares the buffered body with the expected text.
 * Like any AsyncTask, an instance can be executed only once.
 */
package in.opinionated.app.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

// Posts form-encoded parameters and compares the response body with an expected value.
public final class PostRequestTask extends AsyncTask {
    /**
     * sendRequest reads this field, not doInBackground's varargs argument of the same name, so
     * request data must come through the constructor.
     */
    HashMap<String, String> params;
    String expectedResponse;
    public PostRequestTask(final HashMap<String, String> params, final String expectedResponse) {
        this.params = params;
        this.expectedResponse = expectedResponse;
    }

    /**
     * Written only by sendRequest; it holds the status of the last response, including non-200
     * codes.
     */
    int responseCode;

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        return sendRequest();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // Every return path of sendRequest yields a literal true or false, so the result unboxes
        // to a value.
        final boolean success = ((Boolean) result).booleanValue();
        // A failed request or an empty body ends here, before any comparison.
        if (!success || responseBuffer == null || responseBuffer.toString().equalsIgnoreCase("")) {
            return;
        } else {
            // The match ignores case, so a body "OK" equals an expected "ok".
            if (responseBuffer.toString().equalsIgnoreCase(expectedResponse)) {
            } else {
            }
        }
    }

    @Override
    protected final void onProgressUpdate(final Object[] values) {
        super.onProgressUpdate((Integer[]) values);
    }

    /**
     * Lines are appended without separators, because readLine strips them; a body "a\nb" is stored
     * as "ab".
     */
    StringBuffer responseBuffer = new StringBuffer("");

    private Boolean sendRequest() {
        try {
            // A task cancelled before it starts skips the request and falls through to return
            // false.
            if (!isCancelled()) {
                final String signupUrl = MyAppUtility.getInstance().getSignupUrl();
                final HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(signupUrl);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                String postParams = MyAppUtility.encodeParams(params);
                // Drops one trailing ampersand left by the encoder, so "a=1&b=2&" becomes
                // "a=1&b=2".
                if (postParams != null && postParams.length() > 0 && postParams.substring(postParams.length() - 1).equalsIgnoreCase("&")) {
                    postParams = postParams.substring(0, postParams.length() - 1);
                }
                final OutputStream outputStream = connection.getOutputStream();
                // Writes the body as UTF-8. The writer and stream are closed before
                // getResponseCode, so the whole body is sent before the response is read.
                final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                out.write(postParams);
                out.flush();
                out.close();
                outputStream.close();
                responseCode = connection.getResponseCode();
                // Any status other than 200 skips reading the body and ends in the final return
                // false.
                if (responseCode==HttpsURLConnection.HTTP_OK) {
                    final InputStream inputStream = connection.getInputStream();
                    // The reader uses the platform default charset, while the request body was
                    // written as UTF-8.
                    final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    for(String s  ; (s = in.readLine()) != null ; ) {
                        responseBuffer.append(s);
                    }
                    in.close();
                    connection.disconnect();
                    // Only a successful 200 response clears maintenance mode.
                    MyAppUtility.setMaintenanceMode("false");
                    return true;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } catch (CertificateException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (KeyManagementException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
