/*
 * Background job that sends the user's opId to the profile URL and reads the reply as JSON. Each
 * intent runs on the IntentService worker thread: the "opId" extra is encoded as "opid", appended
 * to the profile URL, and the full body of an HTTP 200 reply is joined into one string. A
 * non-empty body is parsed and its "question" field read. Network and JSON errors are only
 * printed, so the job ends quietly on any failure.
 */
package in.opinionated.app.ux;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import in.opinionated.app.LauncherActivity;
import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckIntentService extends IntentService {

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public UpdateCheckIntentService() {
        super("UpdateCheckIntentService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // readLine drops line breaks, so the lines are joined without separators; that is harmless
        // for JSON, where newlines only matter inside strings.
        StringBuffer stringBuffer = new StringBuffer(); // Used to read data from the server

        HashMap<String, String> inputParamHashMap = new HashMap<String, String>();

        String opId = null;


        opId = intent.getStringExtra("opId");


        // The query key is lowercase "opid", while the intent extra is read as "opId".
        inputParamHashMap.put("opid", opId);


        try {
            String profilePageUrl = MyAppUtility.getInstance().getProfileUrl();
            // A trailing "&" from the encoder is dropped, e.g. "opid=42&" becomes "opid=42"; the
            // length check keeps substring from running on an empty string.
            String inputParams = MyAppUtility.getInstance().encodeParams(inputParamHashMap);
            // drop a trailing "&" from the parameter string
            if (inputParams.length() > 0 && inputParams.substring(inputParams.length() - 1).equalsIgnoreCase("&")) {
                inputParams = inputParams.substring(0, inputParams.length() - 1);
            }
            // Parameters are joined with "&" rather than "?", so they extend whatever query string
            // the profile URL already carries.
            profilePageUrl = profilePageUrl + "&" + inputParams;
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(profilePageUrl).openConnection();
            // No request body is written; the opid travels only in the URL even though the method
            // is POST.
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);

            int responseCode = httpConnection.getResponseCode();
            // Any status other than 200 leaves the buffer empty, which makes the JSON step below
            // skip entirely.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = httpConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));

                String line;
                while ((line = rd.readLine()) != null) {
                    stringBuffer.append(line);
                }
                rd.close();
            }
            httpConnection.disconnect();

        } catch (IOException ioException) {
            //Error with server connection.
            ioException.printStackTrace();
        }



        // An empty body, from a failed connection, a non-200 reply or an empty response, ends the
        // job here.
        if (!stringBuffer.toString().equalsIgnoreCase("")) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(stringBuffer.toString());
                // getString throws JSONException when "question" is missing; that exception is
                // caught below and only printed.
                String response = jsonObject.getString("question");
                String cnt = "";
                if (!cnt.equalsIgnoreCase("0")) {
                    String webpush = "no";
                    if (webpush.equalsIgnoreCase("yes")) {
                        NotificationCompat.Builder builder = null;

                        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        builder = new NotificationCompat.Builder(getApplicationContext());
                        String[] notificationText = null;
                        notificationText = response.split(".");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder.setSmallIcon(R.mipmap.art_stat_icon);
                            builder.setColor(Color.parseColor("#9BA947"));
                            builder.setContentTitle("We want your opinion!")
                                    .setContentText(response)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(response));
                        } else {
                            builder.setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("We want your opinion!")
                                    .setContentText(response)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(response));
                        }
                        builder.setAutoCancel(true);
                        Intent resultIntent = new Intent(getApplicationContext(), UserDashboardApr.class);
                        resultIntent.putExtra("opId", MyAppUtility.getInstance().readString("DBPerfsFile", "opId"));
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                        stackBuilder.addParentStack(LauncherActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                        mNotificationManager.notify(1, builder.build());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
