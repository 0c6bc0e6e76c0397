/*
 * Polls the server for one pending notification and posts it with a downloaded picture. Each
 * intent runs on the IntentService worker thread. It sends opId, plus the stored hash key when one
 * is set, as a query on a POST to /notification.php, and reads the body as one string. A non-empty
 * body is parsed as JSON with heading, sub and image, and NotificationImageTask then fetches the
 * image and builds the notification on that same thread. An empty body after a 5xx response writes
 * the maintainc_mode preference instead.
 */
package in.opinionated.app.ux;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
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
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnhancedNotificationCheckIntentService extends IntentService {

	private String hashKey;

	public EnhancedNotificationCheckIntentService() {
		super("UpdateCheckIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays -1 when the request fails before a status arrives, so the 5xx branch below is
		// skipped.
		int responseCode = -1;
		StringBuffer responseString = new StringBuffer();
		String opId = intent.getStringExtra("opId");
		// The stored long is turned into a string, so 42 gives "42". A stored -1 keeps hashkey out
		// of the query, which then carries only opid.
		hashKey = MyAppUtility.getInstance()
				.readLong("DBPerfsFile", "hash_key") + "";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("opid", opId);
		if(hashKey != null && !hashKey.equalsIgnoreCase("-1")){
			params.put("hashkey", hashKey);
		}		

		try {
			String host = MyAppUtility.getInstance().getHost();
			String path = "/notification.php";
			String baseUrl = "https://" + host + path;
			String query = MyAppUtility.getInstance()
					.encodeParams(params);
			// Drops one trailing "&" so the URL ends with the last value, e.g. "opid=7&" becomes
			// "opid=7".
			String lastChar = query.substring(query.length() - 1);
			if (lastChar.equalsIgnoreCase("&")) {
				query = query.substring(0, query.length() - 1);
			}
			String baseServiceUrl = baseUrl + "?" + query;

			HttpURLConnection httpConn = MyAppUtility.getInstance()
					.openTrustedConnection(baseServiceUrl);

			// The parameters travel only in the URL; this POST writes no body.
			httpConn.setRequestMethod("POST");
			httpConn.setDoInput(true);
			responseCode = httpConn.getResponseCode();


			// Any status other than 200 leaves responseString empty, and the code below treats
			// that as no notification.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream responseStream = httpConn.getInputStream();
				BufferedReader responseStreamReader = new BufferedReader(
						new InputStreamReader(responseStream));
				String line = "";
				while ((line = responseStreamReader.readLine()) != null) {
					responseString.append(line);
				}
				responseStreamReader.close();
			}
			httpConn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		if (!responseString.toString().equalsIgnoreCase("")) {
			try {
				JSONObject responseObject = new JSONObject(
						responseString.toString());
				// All three keys must be present. A missing one throws JSONException, and nothing
				// is posted.
				String heading = responseObject.getString("heading");
				String sub = responseObject.getString("sub");
				String imageUrl = responseObject.getString("image");
				NotificationImageTask notificationImageTask = new NotificationImageTask(
						heading, sub);
				// The image download and the notification run on this service's worker thread,
				// so the service does not stop before the notification is posted.
				notificationImageTask.onPostExecute(notificationImageTask.doInBackground(imageUrl));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// empty response with a server error resets the stored maintenance flag
			if(responseCode >= 500){
				MyAppUtility.getInstance().savePreference("DBPerfsFile", 
						"maintainc_mode", "false");
			}
		}

	}

  
    /**
     * Holds the heading and sub-text while loadImage runs, so the notification can be built from
     * them afterwards. The image field keeps the last decoded bitmap.
     */
    public final class NotificationImageTask extends AsyncTask<String, Void, Bitmap> {
    	
    	Bitmap image = null;
    	String subText;
    	String heading;
    	
    	public NotificationImageTask(String heading,String subText) {
    		this.heading = heading;
			this.subText = subText;
		}

		@Override
        protected final Bitmap doInBackground(String... params) {
			return loadImage(params);  
        }
        
		@Override
		protected final void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null bitmap, from an image value of "no" or a failed download or decode, means no
			// notification is shown.
			if(result != null){
				NotificationManager notificationManager = (NotificationManager) EnhancedNotificationCheckIntentService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder( 
				EnhancedNotificationCheckIntentService.this.getApplicationContext());
				// Marshmallow and later get the status icon with an accent color, and older
				// versions use the launcher icon. Both branches show the picture expanded, with
				// subText as its summary.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					NotificationCompat.Builder iconBuilder = builder.setSmallIcon(R.mipmap.art_stat_icon);
					iconBuilder.setColor(Color.parseColor("#9BA947"));
					NotificationCompat.Builder textBuilder = iconBuilder
		          	.setContentTitle(heading)
		          	.setContentText(subText);
					NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
					pictureStyle.bigPicture(result);
					textBuilder.setStyle(pictureStyle.setSummaryText(subText));
				}else{
					NotificationCompat.Builder textBuilder = builder.setSmallIcon(R.mipmap.ic_launcher)
		          	.setContentTitle(heading)
		          	.setContentText(subText);
					NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
					pictureStyle.bigPicture(result);
					textBuilder.setStyle(pictureStyle.setSummaryText(subText));
				}
				
				builder.setAutoCancel(true);
				Intent destinationIntent = new Intent(EnhancedNotificationCheckIntentService.this.getApplicationContext(), 
		          	UserDashboardApr.class);
				// The opId for the tap target is read from stored preferences, not from the intent
				// this service handled.
				String opId = MyAppUtility.getInstance().readString("DBPerfsFile", "opId");
				destinationIntent.putExtra("opId", opId);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(EnhancedNotificationCheckIntentService.this.getApplicationContext());
				// LauncherActivity's parent stack sits under the destination, so Back from it
				// stays inside the app.
				stackBuilder.addParentStack(LauncherActivity.class);
				stackBuilder.addNextIntent(destinationIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its extras with the latest opId.
				builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
				
				// The fixed id makes each new notification replace the previous one instead of
				// stacking.
				notificationManager.notify(300, builder.build());
			} 	
		}

		private Bitmap loadImage(String... urls){
			InputStream content;
			URL url;
			String strUrl = urls[0];			
			try {
				// The string "no" marks a notification without a picture.
				if(strUrl.equalsIgnoreCase("no")){
					return null;
				}else{
					url = new URL(strUrl);	
					content = (InputStream)url.getContent();
					// decodeStream returns null for data it cannot decode, which also suppresses
					// the notification.
					image = BitmapFactory.decodeStream(content);
					content.close();
				}	       
			} catch (IOException e) {
				e.printStackTrace();
			}    
			return image;
		}
    
    }

}
