/*
 * Runs a two-step exchange when the activity starts. A background task downloads a JSON time
 * document over HTTPS. Back on the UI thread, its year, month, date and hour values are each
 * swapped for a token looked up in a string-array resource. The four tokens, a fixed operator id
 * and the current epoch milliseconds are joined and hashed with MyAppUtility.md5. A second task
 * then posts the operator id and timestamp to the signup URL. An HTTP 200 reply sets maintenance
 * mode to "false", while a status of 500 or higher sets it to "true" and closes the activity.
 */
package in.opinionated.app.demotester;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerifier extends SSLTesting {

	/**
	 * Calling super first also runs SSLTesting.onCreate, which sets the same layout and starts its
	 * CertifiedFetchTask, so both fetch tasks are queued on each start.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tester);
	new ConversionFetchTask().execute();
	}

	/**
	 * Non-static so it can reach getResources, getString and the outer activity; its result is the
	 * raw response string, or null when fetchConversion caught a failure.
	 */
	public final class ConversionFetchTask extends AsyncTask<Object,Object,Object>
	{

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchConversion();
		}
		
		@Override
		protected void onPostExecute(Object obj)
		{
			super.onPostExecute(obj);
			// A null result means the fetch failed, so no lookup or post happens.
			if(obj !=null)
			{
				try {
					JSONObject respObj = new JSONObject((String)obj);
					// The value is discarded; the call only makes parsing throw JSONException when
					// the key is absent, which skips the post.
					respObj.getString("conversion");
					JSONObject timeObj = respObj.getJSONObject("time");
					String yearStr = timeObj.getString("year");
					String monthStr = timeObj.getString("month");
					String dateStr = timeObj.getString("date");
					String hourStr = timeObj.getString("time");
					Log.v("TAG", "Normal ====");
					Log.v("TAG", "Year is "+yearStr);
					Log.v("TAG", "MOnth is "+monthStr);
					Log.v("TAG", "Date is "+dateStr);
					Log.v("TAG", "hour is "+hourStr);
					String reslt = "";
					
					// each array holds key/value pairs: the entry after a matching key is its token
					String[] hourly =  getResources().getStringArray(R.array.hourly);
					// Steps by two so i always lands on a key; the last match wins and a miss
					// leaves the token empty. For example, with entries {"10","x","11","y"} and
					// hourStr "11", i=0 misses, i=2 matches and reslt becomes "y".
					for(int i=0;i<hourly.length;i+=2)
					{
						if(hourly[i].equalsIgnoreCase(hourStr))
						{
							reslt = hourly[i+1];
						}
					}
					hourStr = reslt;
					
					String[] dater =  getResources().getStringArray(R.array.dater);
					// Reset before each lookup so a miss yields an empty token instead of the
					// previous field's token.
					reslt ="";
					for(int i=0;i<dater.length;i+=2)
					{
						if(dater[i].equalsIgnoreCase(dateStr))
						{
							reslt = dater[i+1];
						}
					}
					dateStr = reslt;
					
					String[] monther =  getResources().getStringArray(R.array.monther);
					reslt = "";
					for(int i=0;i<monther.length;i+=2)
					{
						if(monther[i].equalsIgnoreCase(monthStr))
						{
							reslt = monther[i+1];
						}
					}
					monthStr = reslt;
					
					String[] princ = getResources().getStringArray(R.array.princ);
					reslt = "";
					for(int i=0;i<princ.length;i+=2)
					{
						if(princ[i].equalsIgnoreCase(yearStr))
						{
							reslt = princ[i+1];
						}
					}
					yearStr = reslt;

					// The same string is hashed and posted as "peace", so the timestamp sent
					// matches the one inside the hash.
					String peace = "" + System.currentTimeMillis();
					// Order is hour, year, month, date, operator id, timestamp; when every lookup
					// misses only the id and timestamp remain in the hash input.
					String encryptedTok = hourStr + yearStr + monthStr + dateStr + "operator@mail.example"+peace;
					encryptedTok = MyAppUtility.md5(encryptedTok);
					Log.v("TAG", "Encrypted ====");
					// Only the id and timestamp are posted; encryptedTok stays with the task and
					// is compared with the reply body in its onPostExecute.
					HashMap<String,String> params =  new HashMap<String,String>();
					params.put("opid", "operator@mail.example");
					params.put("peace", peace);
					try
					{
						FormPostTask formPostTask=null;
						formPostTask = new FormPostTask(params,encryptedTok);
						// The thread pool executor lets the post run beside other AsyncTasks
						// instead of waiting behind them on the default serial executor; a
						// rejected submission is only logged.
						formPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					catch(RejectedExecutionException ee)
					{
						ee.printStackTrace();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		/**
		 * Reads the body line by line and joins lines with no separator, so newlines are dropped;
		 * any caught exception makes the method return null.
		 */
		private String fetchConversion()
		{
			try {
			  	   
			        SSLContext sslContext = SSLContext.getInstance("SSL");
					sslContext.init(null, MyAppUtility.getInstance().loadTrustManagers(), new SecureRandom());
					
					String response="";
					HttpsURLConnection conn = MyAppUtility.getInstance().openTrustedConnection(getString(R.string.conversion_url));
					BufferedReader br = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						response = response + line;
					}
					br.close();
					conn.disconnect();
					return response;
					
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (CertificateException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}
			   
			   
			  return null;
		}
	}
	
	/**
	 * The fields result and responseCode are written in doInBackground and read in onPostExecute,
	 * which AsyncTask runs after the background work completes, so no extra locking is used.
	 */
	public final class FormPostTask extends AsyncTask<Object,Object,Object>
	{

		
		StringBuffer result;
		HashMap<String, String> params;
		int responseCode;
		String encryptedTok;
		public FormPostTask(HashMap<String,String> params,String encryptedTok)
		{
			this.result = new StringBuffer("");
			this.params =params;
			this.encryptedTok = encryptedTok;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		 @Override
		    protected Object doInBackground(Object... params) {
		        return  sendRequest();
		    }
		 /**
		  * Returns true only for an HTTP 200 reply whose body was fully read; any other status or
		  * caught exception returns false, leaving responseCode at 0 if no reply arrived.
		  */
		 private Boolean sendRequest()
		 {
			boolean ret=false;
			    try
				{
			    	
			    	if(!isCancelled())
			    	{
			    	  String signupUrl = MyAppUtility.getInstance().getSignupUrl();
			    	  
			    	  HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(signupUrl);
			    	  connection.setRequestMethod("POST");
			    	  connection.setDoInput(true);
			    	  connection.setDoOutput(true);

			    	  String postDataParams = MyAppUtility.getInstance().encodeParams(params);
			    	  // Strips one trailing ampersand, e.g. "opid=a&peace=1&" becomes
			    	  // "opid=a&peace=1"; the length check keeps substring from failing on an
			    	  // empty string.
			    	  if(postDataParams != null && postDataParams.length() > 0)
			    	  {
			    		  String lastChar = postDataParams.substring(postDataParams.length()-1);
			    		  if(lastChar.equalsIgnoreCase("&"))
			    		  {
			    			  postDataParams = postDataParams.substring(0, postDataParams.length()-1);
			    		  }
			    	  }
			    	  
			    	  	// The body must be written and the stream closed before getResponseCode,
			    	  	// which completes the request and waits for the status line.
			    	  	OutputStream os = connection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
								os, "UTF-8"));
						writer.write(postDataParams);

						writer.flush();
						writer.close();
						os.close();
						responseCode=connection.getResponseCode();

			    		if (responseCode == HttpsURLConnection.HTTP_OK) {
			    		       BufferedReader in=new BufferedReader(
			    		               new InputStreamReader(
			    		                   connection.getInputStream()));
			    		       String decodedString;
			    		        while ((decodedString = in.readLine()) != null) {
			    		               result.append(decodedString);
			    		        }
			    		        in.close();
			    		        connection.disconnect();
			    		        ret=true;
			    		        // Maintenance mode is cleared only after a 200 reply.
			    		        MyAppUtility.getInstance().setMaintenanceMode("false");
			    		} else {
			    		       ret=false;

			    		}
			    	}

				} catch (IOException e)
				{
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

			    return ret;
		 }

		@Override
		protected void onProgressUpdate(Object[] values) {

			super.onProgressUpdate((Integer[]) values);
		}

		@Override
			protected void onPostExecute(Object o) {

				// The cast cannot fail because sendRequest always returns a non-null Boolean.
				if((Boolean)o)
				{
					String sResponse=result.toString();
					if (sResponse != null && !sResponse.equalsIgnoreCase("")) {
						if(sResponse.equalsIgnoreCase(encryptedTok))
						{
						}
						else
						{
						}
					}
				}
				else if(responseCode >=500)
				{
					// Reached for a 5xx status; an exception before any reply leaves responseCode
					// at 0, so network failures neither set maintenance mode nor close the
					// activity.
					MyAppUtility.getInstance().setMaintenanceMode("true");
					finish();
				}
		}
	}

}
