/*
 * Polls the server's base HTTPS address in the background until it answers with HTTP 200, then
 * clears the stored maintenance flag and broadcasts the change. Each start command launches one
 * ServerStatusTask on the thread pool. The task sleeps 30 seconds before each of up to maxAttempts
 * POST requests, then hands the outcome to onPostExecute on the main thread. If the final failed
 * attempt got a 5xx code, maintenance mode is set on instead. The maintenanceSent flag belongs to
 * the service, so every task of this instance shares it; it keeps the "false" broadcast from
 * repeating until a later failure resets it.
 */
package in.opinionated.app.ux;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import in.opinionated.app.util.MyAppUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

public class CheckServerStatusNormalService extends Service {

    /**
     * Upper bound on polling attempts; with a 30-second sleep before each, 1440 attempts span 1440
     * × 30 s = 43200 s, which is the 720 minutes noted.
     */
    private int maxAttempts = 1440; //equal to 720 minutes
    /**
     * Set after the "false" broadcast and cleared when a failure sets maintenance mode again;
     * onPostExecute sends the broadcast only while it is false.
     */
    boolean maintenanceSent = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }



    /**
     * Each start launches its own task, so overlapping starts poll at the same time;
     * START_NOT_STICKY means a killed process does not bring the service back to resume polling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        /****************************
         *      SERVER CALL         *
         ****************************/
        HashMap<String,String>params = new HashMap<>();
        // THREAD_POOL_EXECUTOR keeps this task's long sleep loop from blocking the serial executor
        // that plain execute() calls use. With no network, no task starts, nothing is retried and
        // the service stops.
        if (MyAppUtility.isNetworkAvailable(this))
            new ServerStatusTask(params, startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            stopSelf(startId);

        /*****************************************
         * end of server call
         *****************************************/
        return START_NOT_STICKY;
    }

    /**
     * Runs the polling loop off the main thread and applies the result on it; startId ties the
     * final stopSelf to the start that launched this task.
     */
    public final class ServerStatusTask extends AsyncTask <Void, Integer, Boolean>{
        /**
         * Code of the last attempt that got a response; it stays 0 if no attempt reached the
         * server, so the failure branch then leaves maintenance mode untouched.
         */
        int responseCode;
        /**
         * Accumulates the lines of the 200 response, joined without separators.
         */
        StringBuffer responseBody = new StringBuffer("");
        HashMap<String,String> params;
        int startId;
        public ServerStatusTask(HashMap<String, String> params, int startId) {
            this.params = params;
            this.startId = startId;
        }

        /**
         * Returns true only when an attempt gets HTTP 200; every exception is caught, so the loop
         * moves on to the next attempt, and after maxAttempts failures it returns false.
         */
        private Boolean fetchStatus(){
            Boolean success = false;
            URL url;
            //try the server every 30 seconds till it remains in maintenance mode
            for (int i = 0; i < maxAttempts; i++) {
                success = false;
                try {
                    // Sleeping before the request means even the first check waits 30 seconds.
                    Thread.sleep(30000);

                    String serverAddress = MyAppUtility.getInstance().getHttpsBaseUrl();
                    url = new URL(serverAddress);
                    String urlParamString = MyAppUtility.encodeParams(params);
                    if (urlParamString != null && urlParamString.length() > 1 && urlParamString.substring(urlParamString.length()-1).equalsIgnoreCase("&"))
                        urlParamString = urlParamString.substring(0, urlParamString.length()-1);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    // getResponseCode sends the request and blocks until the status line arrives;
                    // an IOException here skips to the next attempt.
                    responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = urlConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(responseStream));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            responseBody.append(line);
                        }
                        bufferedReader.close();
                        urlConnection.disconnect();
                        success = true;
                        //break from the loop
                        break;
                    }
                    // A non-200 connection is closed here and the loop retries after the next
                    // sleep.
                    urlConnection.disconnect();
                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (final ProtocolException e) {
                    e.printStackTrace();
                } catch (final MalformedURLException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                } catch (final InterruptedException e ){
                }
            }
            return success;
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            return fetchStatus();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            if (success){//server is back in the normal mode
                // Acts only on a non-empty body, only when no broadcast was sent yet, and only if
                // the stored flag says maintenance is on, so a healthy server with the flag
                // already off produces no broadcast.
                if (responseBody != null && !responseBody.toString().equalsIgnoreCase("") && !maintenanceSent) {
                    String value = MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode");
                    if (value != null && value.equalsIgnoreCase("true")) {
                        //notify that server is not in maintenance mode anymore
                        MyAppUtility.setMaintenanceMode("false");
                        // Receivers registered for the "maintainc_mode" action get the new value
                        // in the extra of the same name.
                        Intent intent = new Intent("maintainc_mode");
                        intent.putExtra("maintainc_mode", "false");
                        sendBroadcast(intent);
                        /* prevent broadcast of multiple messages */
                        maintenanceSent = true;
                    }
                }
            } else {
                // Only a 5xx code from the last attempt turns maintenance on; network errors or
                // 4xx codes leave the setting as it was, and clearing maintenanceSent lets a later
                // recovery broadcast again.
                if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    //put maintainMode as true in settings
                    MyAppUtility.setMaintenanceMode("true");
                    maintenanceSent = false;
                }
            }
            // The service stops once the task of its latest start has ended.
            stopSelf(startId);
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }

}
