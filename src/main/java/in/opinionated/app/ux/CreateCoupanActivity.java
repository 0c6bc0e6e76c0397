/*
 * Lists the coupons available for the opId passed in the intent, along with the rewards amount
 * due. Each onResume replaces the coupon list, shows the progress bar and cancels any running
 * CouponFetchTask. It then starts a new task that POSTs the URL-encoded opid to the coupon path on
 * the app host. When the task ends, it parses the JSON reply on the main thread into CouponBean
 * items, adds them to the list the adapter was built from, and updates the rewards text. A 5xx
 * reply sets maintenance mode and closes the screen; without a network the screen closes at once.
 */
package in.opinionated.app.ux;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.TextView;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.opinionated.app.pojo.CouponBean;

public class CreateCoupanActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * Read from the launching intent; without it, onResume only replaces the coupon list with an
     * empty one and makes no request.
     */
    private String opId;
    RecyclerView couponList;
    /**
     * The task adds parsed coupons to this list, then notifies the adapter built from it.
     */
    ArrayList<CouponBean> coupons;
    CouponAdapter adapter;
    TextView rewardsView;
    /**
     * Kept so a later resume can cancel the previous fetch.
     */
    CouponFetchTask couponFetchTask;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_coupan);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        couponList = (RecyclerView)findViewById(R.id.coupon_list);
        rewardsView = (TextView)findViewById(R.id.rewards_due);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        toolbar.setTitle(R.string.butt_title_coupon);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        opId = getIntent().getStringExtra("opId");
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    //onResume resets the list and calls the server again
    @Override
    protected void onResume() {
        super.onResume();
        /************************************
         *            Server Call
         ************************************/
        String mOpId = this.opId;
        // A fresh list on each resume, so coupons are not duplicated when the screen returns from
        // the background.
        coupons = new ArrayList<>();
        if (mOpId != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("opid", mOpId);

            // First turn on the progress bar and hide the list.
            progressBar.setVisibility(View.VISIBLE);
            couponList.setVisibility(View.GONE);
            // Now check the connection and call the server
            if (MyAppUtility.isNetworkAvailable(this)) {
                // An earlier fetch still running would add its coupons to this new list too.
                if (couponFetchTask != null) couponFetchTask.cancel(true);
                couponFetchTask = new CouponFetchTask(params);
                couponFetchTask.execute();
                // The adapter is set up after execute(), but onPostExecute is delivered later on
                // this same main thread, so the adapter exists before any coupon is added.
                adapter = new CouponAdapter(this, coupons, getSupportFragmentManager());
                LinearLayoutManager couponListLayoutManager = new LinearLayoutManager(this);
                couponListLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                couponList.setLayoutManager(couponListLayoutManager);
                couponList.setHasFixedSize(true);
                couponList.setAdapter(adapter);
            } else {
                // With no connection the screen closes instead of showing an empty list.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                overridePendingTransition(0, R.anim.slide_down);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    /**
     * Joins key=value pairs with "&" in HashMap iteration order; counter never exceeds size - 1
     * inside the loop, so an "&" follows every pair, including the last. For {opid=42} it returns
     * "opid=42&", which fetchCoupons trims.
     */
    private static String toQueryString(HashMap<String,String> params) {
        Set<String> set = params.keySet();
        int size = 0;
        if(set != null){
            size = set.size();
        }

        int counter = 0;
        String requestParams = "";
        for (String key : set) {
            requestParams = requestParams +  key + "=" + params.get(key);

            if(counter<=size-1){
                requestParams = requestParams + "&";
            }
            counter++;
        }

        return requestParams;
    }

    // URL-encodes the values and builds the query string
    public static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Only values are encoded, as UTF-8; keys go into the string as given. A value such as "a
        // b" becomes "a+b".
        Set<String> set = params.keySet();
        HashMap<String, String> encodedParams = new HashMap<String, String>();
        for (String key : set) {
            encodedParams.put(key,
                    URLEncoder.encode(params.get(key), "UTF-8"));
        }
        return toQueryString(encodedParams);
    }

    //BACKGROUND TASK - FETCH COUPONS
    public final class CouponFetchTask extends AsyncTask <Void, Integer, Boolean> {
        /**
         * Collects the reply lines without separators; onPostExecute parses the whole buffer as
         * one JSON object.
         */
        StringBuffer responseBody = new StringBuffer("");
        HashMap<String,String> params;
        /**
         * Stays 0 when the request fails before a status code is read.
         */
        int responseCode;

        public CouponFetchTask(HashMap<String, String> params) {
            this.params = params;
        }

        /**
         * Returns true only for HTTP 200; any IOException, including encoding and network errors,
         * is logged and yields false.
         */
        private Boolean fetchCoupons(){
            try {
                Boolean success = false;
                URL url = null;
                //calling the coupon service
                MyAppUtility myAppUtility = MyAppUtility.getInstance();
                String path = myAppUtility.getResources().getString(R.string.path_coupon);
                String couponUrl = "https://" + myAppUtility.getHost() + path;
                String urlParamString = encodeParams(params);
                // Strips the trailing "&" that toQueryString always leaves, so "opid=42&" is sent
                // as "opid=42".
                if (urlParamString.substring(urlParamString.length()-1).equalsIgnoreCase("&"))
                    urlParamString = urlParamString.substring(0, urlParamString.length()-1);
                url = new URL(couponUrl);
                StringBuilder builder = new StringBuilder("Coupons Url ");
                builder.append(url.toString()).append(urlParamString);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                // setDoOutput allows the parameters to be written as the POST body; they are
                // written and the stream closed before getResponseCode reads the reply.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(urlParamString);
                writer.flush();
                writer.close();
                os.close();

                // Kept in a field so onPostExecute can tell a 5xx failure from other failures.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream response = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line);
                    }
                    reader.close();
                    success = true;
                }
                connection.disconnect();
                return success;
            } catch (java.io.IOException e) {
                Log.v("Message", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            return fetchCoupons();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            // The progress bar is hidden and the list shown whatever the outcome.
            progressBar.setVisibility(View.GONE);
            couponList.setVisibility(View.VISIBLE);
            // Continues on success or on a 5xx code; other failures leave the list empty. A 5xx
            // reply never reaches the body read, so its body is empty and maintenance mode is set.
            if (success || responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                if (responseBody == null || responseBody.toString().equalsIgnoreCase("")){
                    //something went wrong with the server
                    if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        //put maintainMode as true in settings
                        MyAppUtility.setMaintenanceMode("true");
                        finish();
                    }
                } else {
                    try {
                        // A JSONException from bad JSON or a missing key stops parsing; coupons
                        // added before it stay in the list.
                        JSONObject couponJson = new JSONObject(responseBody.toString());
                        String rewardsDue = couponJson.getString("rewards_due");
                        JSONArray couponArray = couponJson.getJSONArray("coupons");

                        //rewards are due
                        String rewards = couponJson.getString("rewards_due");
                        //Rewards due
                        MyAppUtility.getInstance().applyTypeface(rewardsView);
                        // The amount is shown prefixed with "Rs ".
                        rewardsView.setText("Rs " + rewards);
                        for (int index = 0; index < couponArray.length(); index++) {
                            JSONObject childObject = couponArray.getJSONObject(index);
                            String couponName = childObject.getString("name");
                            String imageUrl = childObject.getString("image");
                            String descriptionHtml = childObject.getString("description");
                            String detail = childObject.getString("howtouse");
                            String status = childObject.getString("denomination");
                            String enabledFlag = childObject.getString("enabled");
                            // getString throws if any of these keys is missing, so each coupon
                            // needs all seven fields.
                            String code = childObject.getString("id");

                            if (couponName != null) {
                                CouponBean bean = new CouponBean();
                                bean.code = code;
                                bean.mName = couponName;
                                bean.hasOption = false;
                                bean.imageUrl = imageUrl;
                                // The description, usage text and denomination arrive URL-encoded
                                // and are decoded as UTF-8; the name, image URL and id are used as
                                // received.
                                bean.descriptionHtml = URLDecoder.decode(descriptionHtml, "UTF-8");
                                bean.detail = URLDecoder.decode(detail, "UTF-8");
                                bean.status = URLDecoder.decode(status, "UTF-8");
                                //the enabled flag should be true only if the rewards are due
                                if (rewardsDue.equalsIgnoreCase("0")){
                                    // When the rewards value is exactly "0", every coupon is
                                    // stored with flag "0", whatever the server sent.
                                    enabledFlag = "0";
                                }
                                bean.enabledFlag = enabledFlag;
                                coupons.add(bean);
                                // Notifies after each added coupon, so the list refreshes once per
                                // item.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }}
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }
}
