/*
 * Lists help reports fetched from the server and opens a tapped report in SurveyWeboriginal.
 * onCreate reads opId and, when the network is up, starts ReportsFetchTask and attaches a
 * ResponseAdapter over the shared reports list; with no network it finishes at once. The task
 * POSTs the URL-encoded opid to the help_path endpoint. onPostExecute then turns the JSON array
 * reply into rows, or adds a placeholder row for an empty array, or on a 5xx with no body sets
 * maintenance mode and closes. A touch listener maps single taps to rows.
 */
package in.opinionated.app.ux;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.opinionated.app.pojo.SimpleItemBean;

public class HelpActivity extends AppCompatActivity{
	
	RecyclerView reportList;
	
	/**
	 * Shared by the adapter, the fetch task and the tap listener. Rows are only appended, on the
	 * main thread, in onPostExecute.
	 */
	ArrayList<SimpleItemBean> reports;
	
	ResponseAdapter adapter;
	
	private ProgressBar progressBar;
	
	private String opId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);		
		
		progressBar = (ProgressBar) findViewById(R.id.widget_progress);
		
		reportList = (RecyclerView) findViewById(R.id.recycler_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitle(R.string.help_title);
		setSupportActionBar(toolbar); 	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		Intent activityIntent = getIntent();
		opId = activityIntent.getStringExtra("opId");	      
		
    	String opIdentifier = opId;
    	reports = new ArrayList<SimpleItemBean>();
   		
   		// Without an opId nothing is fetched, and the list stays empty.
   		if(opIdentifier != null){
        		HashMap<String,String> params = new HashMap<String,String>();
        		params.put("opid", opIdentifier);       
        		
        		progressBar.setVisibility(View.VISIBLE);
				reportList.setVisibility(View.GONE);       
        		
				boolean isNetworkAvailable = MyAppUtility.getInstance()
						.isNetworkAvailable(this);
        		if(isNetworkAvailable){
        			ReportsFetchTask reportsFetchTask = new ReportsFetchTask(params);
            		// The adapter is assigned after execute, but onPostExecute runs on the main
            		// thread only after onCreate returns, so the adapter exists by the time rows
            		// arrive.
            		reportsFetchTask.execute();        		
            		
            		adapter = new ResponseAdapter(HelpActivity.this,reports,getSupportFragmentManager());        
            		
            		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
     				reportList.setLayoutManager(mLayoutManager);
            		reportList.setHasFixedSize(true);
            		reportList.setAdapter(adapter);// set adapter on recyclerview
        		}else{     			
        			finish();
        		}        		
        		
        }    	
        
        // onSingleTapUp returning true makes onTouchEvent report only completed single taps, so
        // scrolls pass through to the list.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
        	@Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        
        reportList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){

			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				View child = rv.findChildViewUnder(e.getX(), e.getY());
                if(child != null && gestureDetector.onTouchEvent(e)) {
                    // The adapter position indexes reports directly, because the adapter is built
                    // over this same list.
                    int position = rv.getChildAdapterPosition(child);
                    String reportName = HelpActivity.this.reports.get(position).mName;
                    String reportUrl = HelpActivity.this.reports.get(position).url;  
                    
                    // Rows with a null url, such as the empty-list placeholder, ignore taps.
                    if(reportUrl != null){
						Intent intent = new Intent(HelpActivity.this, SurveyWeboriginal.class);
						intent.putExtra("surveyName", reportName);
						intent.putExtra("surveyUrl", reportUrl);		    			
						startActivity(intent);
						overridePendingTransition(R.anim.enter_from_right, R.anim.enter_from_left);
                    }                  
                    return true;
                }
                return false;
			} 

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}
        	
        });
	}
	
	@Override
    protected void onResume() {
        super.onResume();     
    }
    
    @Override
    protected void onPause() {
        super.onPause();     
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			overridePendingTransition(0, R.anim.exit_to_right);
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}    
	
	public final class ReportsFetchTask extends AsyncTask<Void, Integer, Boolean>{

		HashMap<String, String> params;
		/**
		 * Filled only on a 200 reply and empty otherwise, which onPostExecute uses to tell a body
		 * from a failure.
		 */
		StringBuffer responseBody = new StringBuffer("");
		/**
		 * Kept for onPostExecute, which checks it for 5xx even when the fetch returned false. It
		 * stays 0 if no status was received.
		 */
		int responseCode;
		
		public ReportsFetchTask(HashMap<String, String> params) {
			this.params = params;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchReports();
		}

		private Boolean fetchReports() {
			
			String baseUrl;
			String path;
			String baseServiceUrl;
			try {
				MyAppUtility utility = MyAppUtility.getInstance();
				path = utility
						.getResources()
						.getString(R.string.help_path);
				baseUrl = "https://"
						+ utility.getHost();
				
				baseServiceUrl = baseUrl + path;

				// buildQueryString ends every pair with "&", so the last character is cut, e.g.
				// "opid=7&" becomes "opid=7". Here the query is sent in the POST body, and the URL
				// carries no parameters.
				String query = buildEncodedQuery(this.params);
				String lastChar = query.substring(query.length() - 1);

				if (lastChar.equalsIgnoreCase("&")) {
					query = query.substring(0, query.length() - 1);
				}
				
				URL serviceUrl = new URL(baseServiceUrl);
				HttpsURLConnection httpsConnection = 
						MyAppUtility.getInstance()
						.openTrustedConnection(baseServiceUrl);

				httpsConnection.setRequestMethod("POST");
				httpsConnection.setDoInput(true);
				httpsConnection.setDoOutput(true);
				// Sending data to the server
				OutputStream outputStream = httpsConnection
						.getOutputStream();
				BufferedWriter bufWriter = new BufferedWriter(
						new OutputStreamWriter(outputStream, "UTF-8"));
				bufWriter.write(query);
				bufWriter.flush();
				bufWriter.close();
				outputStream.close();
				// getResponseCode completes the request. Any status other than 200 falls through
				// to return false, with the code kept.
				responseCode = httpsConnection.getResponseCode();

				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream responseStream = httpsConnection
							.getInputStream();
					BufferedReader responseStreamReader = new BufferedReader(
							new InputStreamReader(responseStream));
					String line = "";
					while ((line = responseStreamReader.readLine()) != null) {
						responseBody.append(line);
					}
					
					responseStreamReader.close();
					httpsConnection.disconnect();
					return true;
				}
			} catch (IOException e) {
				Log.v("Message", String.valueOf(e.getMessage()));
				e.printStackTrace();
				return false;
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Boolean success) {
			
			progressBar.setVisibility(View.GONE);
			reportList.setVisibility(View.VISIBLE);
			
			
			// On failure the list is only revealed, and it stays empty. A server error (5xx) turns
			// maintenance on and closes the screen.
			if(success || responseCode >= 500){
				
				if(responseBody != null && !responseBody.toString().equalsIgnoreCase("")){
					
					try {
						JSONArray responseArray = new JSONArray(responseBody.toString());
						// Each element must have name and url. A missing key throws JSONException,
						// which ends the loop and keeps the rows added so far.
						for(int i = 0;i < responseArray.length();i ++){
							JSONObject reportObject = responseArray.getJSONObject(i);
							String reportName = reportObject.getString("name");
							String reportLabelUrl = reportObject.getString("url");
							
							// any report whose name contains "Demographics" is listed under that name
							if(reportName != null && reportName.contains("Demographics")){
								SimpleItemBean reportBean = new SimpleItemBean();
								reportBean.mName = "Demographics";					
								reportBean.flag = false;
								reportBean.url = reportLabelUrl;
								reports.add(reportBean);	
								adapter.notifyDataSetChanged();
							}else{
								SimpleItemBean reportBean = new SimpleItemBean();
								reportBean.mName = reportName;					
								reportBean.flag = false;
								reportBean.url = reportLabelUrl;
								reports.add(reportBean);	
								adapter.notifyDataSetChanged();
							}					
						}		
						
						// An empty array gets one placeholder row so the list is not blank.
						if(responseArray.length() == 0){
							SimpleItemBean reportBean = new SimpleItemBean();
							reportBean.mName = "No new reports as of now!";					
							reportBean.flag = false;
							reportBean.url = null;
							reports.add(reportBean);	
							adapter.notifyDataSetChanged();
						}
						
					} catch (JSONException e) {	
						e.printStackTrace();
					} 					
				}else{
					// A 200 with an empty body just shows an empty list; only a 5xx turns
					// maintenance on and closes the screen.
					if(responseCode >= 500){
						MyAppUtility.getInstance().setMaintenanceMode("true");
						finish();
					}
				} 				
			}
			
		}
		
	}	
	
	/**
	 * Joins the pairs as key=value in HashMap iteration order, so keys come in no fixed order.
	 * index <= size - 1 holds for every key, so each pair, the last one included, is followed by
	 * "&"; {opid=7} gives "opid=7&".
	 */
	private static String buildQueryString(HashMap<String,String> query){
		Set<String> keySet = query.keySet();
		int size = 0;
		if(keySet != null){
			size = keySet.size();
		}
		
		int index = 0;
		String params = "";
		
		for(String key : keySet){
			params = params + key + "=" + query.get(key);			
			if(index <= size - 1){
				params = params + "&";
			}			
			index ++ ;
		}
		return params;
	}
	
	/**
	 * URL-encodes each value as UTF-8, leaves the keys as they are, and then joins the pairs. For
	 * example, {opid="a b"} gives "opid=a+b&".
	 */
	public static String buildEncodedQuery(HashMap<String,String> query) throws UnsupportedEncodingException{
		Set<String> keySet = query.keySet();
		HashMap<String,String> encodedParams = new HashMap<String,String>();
		
		for(String key : keySet){
			String value = query.get(key);
			value = URLEncoder.encode(value,"UTF-8");
			encodedParams.put(key, value);
		}
		
		return buildQueryString(encodedParams);
	}
}
