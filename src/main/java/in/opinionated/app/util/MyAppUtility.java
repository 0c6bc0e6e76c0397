/*
 * An Application subclass that serves as the process-wide singleton holding device codes and
 * settings, with helpers for preferences, connectivity checks, cache clearing, text styling, URL
 * building, MD5 request signing, CA-pinned HTTPS connections and notifications. onCreate publishes
 * the instance before running AppInitializer, and getInstance throws until then, so static helpers
 * such as setMaintenanceMode work only after the application is created. Every URL builder takes
 * its host from the host_name resource through getHost. submitRequest and generateSignature map
 * the device code fields through paired resource arrays, hash them with an event type and
 * timestamp, and store the hash in the shared signature field.
 */
package in.opinionated.app.util;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import in.opinionated.app.LauncherActivity;
import in.opinionated.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;


public class MyAppUtility extends Application {

	/**
	 * Used by submitRequest as the map key for the timestamp parameter; if it is still null, the
	 * timestamp goes under a null key.
	 */
	public String timeParamName;
	/**
	 * Set only in onCreate; read by getInstance and by the static helpers.
	 */
	private static MyAppUtility instance=null;
	/**
	 * Appended to the profile and session URLs; while it is null, StringBuilder appends the text
	 * "null".
	 */
	public String appId;
	/**
	 * Overwritten by each call to submitRequest or generateSignature with the latest 32-character
	 * MD5 hex.
	 */
	private String signature = "";
	/**
	 * The country, language, model and brand codes are matched case-insensitively against the keys
	 * of their resource arrays when a signature is built.
	 */
	public String countryCode;
	public String langCode;
	public String modelCode;
	public String brandCode;

	private String urlPath = "";
	public String defaultText = "";
	private static Display display=null;
	private String host = "";
private boolean sslEnabled=true;
private boolean loggingEnabled=true;
public boolean debugMode=false;

private boolean cacheEnabled=false;
private boolean retryEnabled=false;
/**
 * Six hours expressed in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
 */
public int cacheTimeoutMs=6*60*60*1000;
/**
 * Fifteen seconds, in milliseconds.
 */
private int connectTimeoutMs=15000;
    /**
     * Throws rather than returning null, so callers that run before onCreate fail at once instead
     * of failing later.
     */
    public static MyAppUtility getInstance(){
        if(instance == null){
            throw new IllegalStateException("Application not created yet!");
        }
    return instance;
    }



    @Override public void onCreate() {
    super.onCreate();
        // Assigned before AppInitializer runs so the initializer can call getInstance.
        instance = this;

        AppInitializer.initialize(this);
}

/**
 * commit() writes synchronously on the calling thread; the file is private to the app and is
 * created on first use.
 */
public final void savePreference(String PrefFileName,String key,String value){
SharedPreferences prefs = getSharedPreferences(PrefFileName, Context.MODE_PRIVATE);
SharedPreferences.Editor editor  = prefs.edit();
editor.putString(key, value);
editor.commit();
}

/**
 * Removing a key that is absent leaves the file unchanged.
 */
public final void removePreference(String PrefFileName,String key){
SharedPreferences prefs = getSharedPreferences(PrefFileName, Context.MODE_PRIVATE);
SharedPreferences.Editor editor  = prefs.edit();
editor.remove(key);
editor.commit();
}

public final void saveLongPreference(String PrefFileName,String key,long value){
SharedPreferences prefs = getSharedPreferences(PrefFileName, Context.MODE_PRIVATE);
SharedPreferences.Editor editor = prefs.edit();
editor.putLong(key, value);
editor.commit();
}
/**
 * Returns null when the key has never been saved.
 */
public final String readString(String PrefFileName,String key){
SharedPreferences prefs = getSharedPreferences(PrefFileName, Context.MODE_PRIVATE);
return prefs.getString(key, null);
}

/**
 * Returns -1 when the key is absent, so -1 cannot be told apart from a stored -1.
 */
public final long readLong(String PrefFileName,String key){
SharedPreferences prefs = getSharedPreferences(PrefFileName, Context.MODE_PRIVATE);
return prefs.getLong(key, -1L);
}
// Server host name from resources
public final String getHost(){
  // Re-reads the resource on every call and overwrites the host field with it.
  host=getResources().getString(R.string.host_name);
  return host;
}

// Default server port
public static String getDefaultPort(){

  return "80";
}


/**
 * Returns true only when the active network is Wi-Fi or mobile; otherwise it shows a short toast
 * and returns false. Any exception, such as a missing service, is swallowed and leaves the result
 * false.
 */
public static boolean isNetworkAvailable(Context context){
        boolean val=false;
        try{

            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
            // check for connectivity
                int type = info.getType();
                int subType = info.getSubtype();
                boolean connected = (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE );
                val=connected;
                if (!connected){// we are missing network connection to connect
                    Toast.makeText(context, "We are missing Network connection to connect !", Toast.LENGTH_SHORT).show();
                    }
            	}
            else{
              val=false;
              Toast.makeText(context, "We are missing Network connection to connect !", Toast.LENGTH_SHORT).show();
            		}

        		}catch(Exception ep){ }
    return val;
    }

/**
 * Deletes the app cache directory and everything in it; failures and exceptions are ignored.
 */
public final void clearCache(Context context) {

    try { deleteRecursive(context.getCacheDir()); } catch (Exception ex) { }

}


 /**
  * Depth-first delete: children go first because File.delete fails on a non-empty directory. The
  * first child that cannot be deleted stops the walk and returns false, leaving the rest in place.
  * Null or nonexistent paths return false.
  */
 private boolean deleteRecursive(File fileOrDirectory) {

        boolean action=false;
        if (fileOrDirectory!=null && fileOrDirectory.isDirectory())
        {

            String[] list=fileOrDirectory.list();
            for(int i=0;i<list.length;i++){
                boolean succes=deleteRecursive(new File(fileOrDirectory, list[i]));
                if(!succes)
                {
                   return action;
                   }
               }

        return fileOrDirectory.delete();
    } else if(fileOrDirectory!=null && fileOrDirectory.isFile()) {
        action=fileOrDirectory.delete();
    	return action;
        }

    return action;
}

// Turns text matching the pattern into a link to the given target
public final void addLinkUrl(TextView textView,String matchString,String link){
// Initialize a new TransformFilter for match values transform
Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
// Anonymous inner class
 	@Override
 	public final String transformUrl(Matcher match, String url) {
  	// Every match gets the same target, whatever text it matched; the visible text itself is not
  	// changed.
  	return link;
	}
};
// Initialize new Pattern
Pattern pattern = Pattern.compile(matchString);						
// Add links to the TextView matching the pattern
Linkify.addLinks(textView,pattern,null,null,mTransform);
}

/**
 * The typeface is built from the font_path asset on every call. Null views and views that are not
 * TextViews (RadioButton, CheckBox and EditText are all TextViews) are left unchanged.
 */
public final void applyTypeface(View view) {
  String assetsPath = getResources().getString(R.string.font_path);
  Typeface typeface = Typeface.createFromAsset( getAssets(), assetsPath ); //Create a new font to apply at run-time
  if(view!=null)
     if(view instanceof TextView) {
       TextView row = (TextView)view;
       row.setTypeface(typeface);
     } else if (view instanceof RadioButton) {
               RadioButton radioButton = (RadioButton)view;
               radioButton.setTypeface(typeface);
             }  
     else if (view instanceof CheckBox) {
               CheckBox checkBox = (CheckBox)view;
               checkBox.setTypeface(typeface);
             } 
     else if (view instanceof EditText) {
               EditText editText = (EditText)view;
               editText.setTypeface(typeface);
             } 
}
// Joins the map into key=value pairs separated by '&'
private static String joinParams(HashMap<String, String> map){
// Iteration follows HashMap order, so the order of the pairs is unspecified.
StringBuilder params = new StringBuilder();
Set keys = map.keySet();
int numOfParams = keys != null ? keys.size() : 0;
int index = 0;
Iterator it = keys.iterator();
while (it.hasNext()) {
String key = (String) it.next();
String value = map.get(key);
params.append(key).append("=").append(value);
  if(index <=(numOfParams-1)){
  params.append("&");
  }
index++;
}
return params.toString();
}

/**
 * Skips entries whose value is null and URL-encodes only the values, as UTF-8; keys are used as
 * given. For example, a value of "a b" becomes "a+b". A null map yields an empty string.
 */
public static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
StringBuilder query = new StringBuilder("");
  if (params != null) {
      Set keys = params.keySet();
      HashMap<String,String> paramKeyValue = new HashMap<String,String>();
      Iterator it = keys.iterator();
      while (it.hasNext()) {
          String key = (String) it.next();
          String value = params.get(key);
          if (value == null) {
              continue;
            }
          String encodedParam = URLEncoder.encode(value, "UTF-8");
          paramKeyValue.put(key, encodedParam);
          }
      query.append(joinParams(paramKeyValue));
      }
  return query.toString();
  }


/**
 * Writes at debug level under the class tag, but only while loggingEnabled is true, which is its
 * starting value.
 */
public final void log(String message){
if(loggingEnabled){
Log.d("MyAppUtility", message);
}
}

/**
 * Stored as a string in the same "DBPerfsFile" preferences file that showNotification reads opId
 * from.
 */
public static void setMaintenanceMode(String data){
getInstance().savePreference("DBPerfsFile", "maintainc_mode", data);
}
/**
 * Builds the plain-HTTP base URL as scheme, host and server_base_path; the path is held in a local
 * variable, so the urlPath field is untouched.
 */
public final String getHttpBaseUrl(){
String http = "http://";
String urlPath=getResources().getString(R.string.server_base_path);
 StringBuilder sb=new StringBuilder();
 sb.append(http).append(getHost()).append(urlPath);
return sb.toString();
}

public final String getHttpsBaseUrl(){
String http = "https://";
// Unlike the HTTP version, this overwrites the urlPath field with the HTTPS path.
urlPath=getResources().getString(R.string.default_https_path);
StringBuilder sb=new StringBuilder();
sb.append(http).append(getHost()).append(urlPath);
return sb.toString();
}

/**
 * Builds the HTTPS profile URL as host, then profile_url_path, then the current appId.
 */
public final String getProfileUrl(){
String appId = this.appId;
String http = "https://";
String urlPath = getResources().getString(R.string.profile_url_path);
StringBuilder sb=new StringBuilder();
sb.append(http).append(getHost()).append(urlPath).append(appId);
return sb.toString();
}

public final String getSessionUrl(){
String appId = this.appId;
String http = "https://";
String urlPath=getResources().getString(R.string.session_url_path);
StringBuilder sb=new StringBuilder();
sb.append(http).append(getHost()).append(urlPath);
sb.append(appId);
return sb.toString();
}

public final String getSignupUrl(){
  String http = "https://";
  String urlPath=getResources().getString(R.string.user_url_path);
  StringBuilder sb=new StringBuilder();
  sb.append(http).append(getHost());
  sb.append(urlPath);
  return sb.toString();
  }

/**
 * Uses plain HTTP, unlike the signup, profile and session URLs.
 */
public final String getHttpSupportUrl(){
  String http = "http://";
  String urlPath=getResources().getString(R.string.support_url_path);
  StringBuilder sb=new StringBuilder();
  sb.append(http).append(getHost()).append(urlPath);
  return sb.toString();
  }

/**
 * Returns the MD5 digest as lower-case hex. BigInteger drops leading zero nibbles, so a digest
 * whose first byte is 0x0a prints as 31 characters and gets one "0" prepended to reach 32. Returns
 * null only if MD5 is unavailable.
 */
public static String md5(String seed) {
  String signature = null;
  try {
    MessageDigest messageDigst = MessageDigest.getInstance("MD5");
    messageDigst.update(seed.getBytes(), 0, seed.length());
    signature = new BigInteger(1, messageDigst.digest()).toString(16);
    while (signature.length() < 32) {
      signature = "0" + signature;
    }
  } catch (NoSuchAlgorithmException e) {
    e.printStackTrace();
  }
  return signature;
}

/**
 * Builds trust managers from an in-memory KeyStore whose only entry is the CA read from the
 * pri_o.crt asset, so server chains must lead to that CA. The stream is closed even if parsing
 * fails.
 */
public final TrustManager[] loadTrustManagers() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Load the CA from the bundled asset
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = new BufferedInputStream(getAssets().open("pri_o.crt"));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            } 
            finally {
                      caInput.close();
                      }

        // Create a KeyStore containing our trusted CAs   
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null arguments creates an empty keystore rather than reading one from
        // storage.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore   
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        return tmf.getTrustManagers();
        }

/**
 * The connection is only opened, not connected, so callers can still set the method, headers and
 * timeouts. Its socket factory uses the asset CA's trust managers, and host names are still
 * checked by the platform's default verifier.
 */
public final HttpsURLConnection openTrustedConnection(String url) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLContext ctx = SSLContext.getInstance("SSL");
        TrustManager[] trustManagers = loadTrustManagers();
        SecureRandom secureRandom = new SecureRandom();
        ctx.init(null, trustManagers, secureRandom);

        URL requestURL = new URL(url);
        HttpsURLConnection con = (HttpsURLConnection) requestURL.openConnection();
        con.setSSLSocketFactory(ctx.getSocketFactory());
        con.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostName, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
                        }
                        });
        return con;
}

/**
 * Each code field is looked up in an array laid out as key, value, key, value; a match at index k
 * takes the value at k + 1, and no match leaves an empty string. The current time in milliseconds
 * is both signed and sent, so the server can rebuild the same hash.
 */
public final void submitRequest(Context context,String eventType){
//Device countryCode
		 String cntCode="";
           String countryList[] = context.getResources().getStringArray(R.array.country_code_list);
		for (int k=0; k<countryList.length; k++){
			if(countryList[k].equalsIgnoreCase(countryCode)){
		 	cntCode=countryList[k+1];
			}
			}
String lngCode="";
           String langList[] = context.getResources().getStringArray(R.array.language_list);
			for (int k=0; k<langList.length; k++){
			if(langList[k].equalsIgnoreCase(langCode)){
		 	lngCode=langList[k+1];

			}
			}
//Device ModelCode
           String modCode="";
           String modelList[] = context.getResources().getStringArray(R.array.model_list);
			for (int k=0; k<modelList.length; k++){
			if(modelList[k].equalsIgnoreCase(modelCode)){
		 	modCode=modelList[k+1];

			}
			}

//Device BrandCode
String brdCode="";
           String brandList[] = context.getResources().getStringArray(R.array.brand_code_list);
				for (int k=0; k<brandList.length; k++){
				if(brandList[k].equalsIgnoreCase(brandCode)){
			 	brdCode=brandList[k+1];
				}
			}
			
String toSign=""+System.currentTimeMillis();
// The order of the parts is the signing contract: country, brand, model, language, event type,
// timestamp. It must match generateSignature.
String beforeSign=cntCode+brdCode+modCode+lngCode+eventType+toSign;
String Signature=md5(beforeSign);
// Stored on the singleton before the request starts.
getInstance().signature=Signature;

HashMap<String,String> data = new HashMap<String,String>();
String timeParam = timeParamName;
data.put("opid", eventType);
data.put(timeParam,toSign);
if(toSign != null) {
try {
PostRequestTask postRequestTask = new  PostRequestTask(data,toSign);
                            // Runs on the shared thread pool, so several requests can be in flight
                            // at once; a rejected task is only logged.
                            postRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
                           
catch(RejectedExecutionException e) {
e.printStackTrace();
				}
		}
	}

/**
 * Applies the same lookup and concatenation as submitRequest but with a timestamp supplied by the
 * caller, so the same inputs always give the same hash. It sends nothing.
 */
public final String generateSignature(Context context,String eventType,String timestamp){
//Device countryCode
	 String cntCode="";
           String countryList[] = context.getResources().getStringArray(R.array.country_code_list);
		for (int k=0; k<countryList.length; k++){
			if(countryList[k].equalsIgnoreCase(countryCode)){
		 	cntCode=countryList[k+1];
			}
			}
String lngCode="";
           String langList[] = context.getResources().getStringArray(R.array.language_list);
			for (int k=0; k<langList.length; k++){
			if(langList[k].equalsIgnoreCase(langCode)){
		 	lngCode=langList[k+1];

			}
			}
//Device ModelCode
           String modCode="";
           String modelList[] = context.getResources().getStringArray(R.array.model_list);
			for (int k=0; k<modelList.length; k++){
			if(modelList[k].equalsIgnoreCase(modelCode)){
		 	modCode=modelList[k+1];

			}
			}

//DeviceBrandCode
	String brdCode="";
           String brandList[] = context.getResources().getStringArray(R.array.brand_code_list);
				for (int k=0; k<brandList.length; k++){
				if(brandList[k].equalsIgnoreCase(brandCode)){
			 	brdCode=brandList[k+1];
				}
				}

String beforeSign=cntCode+brdCode+modCode+lngCode+eventType+timestamp;

String Signature=md5(beforeSign);

getInstance().signature=Signature;

return Signature;
}

public final int showNotification(String title,String message ) {
		// Use NotificationManager to show the message
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Build the notification
		  NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		  // On API 23 and above it uses the dedicated notification icon with an accent color;
		  // older versions fall back to the launcher icon. Both show the full message as
		  // expandable text.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		      builder.setSmallIcon(R.drawable.logo_for_notification).setColor(Color.parseColor("#9BA947"));
		      builder.setContentTitle(title).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		  } else {
		      builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		  }
		  builder.setAutoCancel(true);
		Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
		// Carries the stored opId to LauncherActivity; it is null if none has been saved.
		String opId = MyAppUtility.getInstance().readString("DBPerfsFile", "opId");
		intent.putExtra("opId", opId);

		// Adds LauncherActivity's declared parent activities to the back stack, so pressing Back
		// after tapping the notification goes through them.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

		stackBuilder.addParentStack(LauncherActivity.class);
		stackBuilder.addNextIntent(intent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap always delivers the latest opId.
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		// The fixed id 1 makes each new notification replace the previous one; the same id is
		// returned to the caller.
		nm.notify(1, builder.build());
		return 1;
		}

	}
