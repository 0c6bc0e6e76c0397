/*
 * Shows the reports for one operation: the id from the launching intent is sent as a form-encoded
 * POST, and the JSON array that comes back fills a RecyclerView. onCreate builds the parameters,
 * shows the progress bar, starts ReportsLoadTask and wires the adapter to the shared reports list.
 * The task fetches on a background thread, and its onPostExecute, on the main thread, turns each
 * JSON row into a SimpleItemBean. A touch listener maps a tap on a row back to that list and, when
 * the row has a url, launches another activity with the row's name and url.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.opinionated.app.pojo.SimpleItemBean;

public class ReportsActivity extends AppCompatActivity {

    /**
     * Operation whose reports are requested; it is sent as the "opid" form value.
     */
    private String operationId;
    private ProgressBar progressBar;
    RecyclerView recyclerView;
    ResponseAdapter adapter;
    /**
     * Backing list shared by the adapter, by the load task that appends to it and by the tap
     * handler that reads rows by adapter position.
     */
    ArrayList<SimpleItemBean> reports;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        progressBar = (ProgressBar) findViewById(R.id.progressBarReports);
        recyclerView = (RecyclerView) findViewById(R.id.responses_list);

        Toolbar toolbarInner = (Toolbar) findViewById(R.id.toolbar);
        toolbarInner.setTitle(R.string.title_reports);
        setSupportActionBar(toolbarInner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        operationId = getIntent().getStringExtra("opId");

        reports = new ArrayList<>();
        // Without an operation id no request is sent, and the list never gets an adapter or a
        // layout manager.
        if (this.operationId != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("method", "getReports");
            params.put("opid", this.operationId);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The task starts before the adapter exists. This works because onPostExecute runs on
            // the main thread only after onCreate returns, and by then the adapter below is
            // assigned.
            new ReportsLoadTask(params).execute();
            adapter = new ResponseAdapter(this, reports,getSupportFragmentManager());
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }

        // Only a single tap up makes onTouchEvent return true, so scrolls and long presses are not
        // treated as row taps.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });


        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                View view = rv.findChildViewUnder(e.getX(), e.getY());
                if (view != null && gestureDetector.onTouchEvent(e)) {

                    // The adapter position indexes reports directly because the adapter was built
                    // on that same list.
                    int position = rv.getChildAdapterPosition(view);

                    String surveyName = reports.get(position).mName;
                    String surveyUrl = reports.get(position).url;

                    // Rows with a null url, such as the "No new reports" placeholder, are not
                    // tappable targets.
                    if (surveyUrl != null) {
                        // The next activity receives the row's display name and url as the
                        // "surveyName" and "surveyUrl" extras.
                        Intent intent = new Intent(ReportsActivity.this, SurveyWeboriginal.class);
                        intent.putExtra("surveyName", surveyName);
                        intent.putExtra("surveyUrl", surveyUrl);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.enter_from_left);
                    }
                    return true;

                }

                // Touches outside any row, or touches that are not a single tap, are left to the
                // RecyclerView.
                return false;
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            // Passing 0 as the enter animation keeps the returning screen still while this one
            // slides out to the right.
            overridePendingTransition(0, R.anim.exit_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins entries as key=value pairs in the map's iteration order. Inside the loop idx is at
     * most size-1, so every pair, the last included, is followed by "&". For {a=1, b=2} the result
     * is "a=1&b=2&" in some order, and performRequest drops the final "&".
     */
    private static String joinParams(HashMap<String, String> params) {
        Set<String> set = params.keySet();
        int size = 0;
        if (set != null) {
            size = set.size();
        }
        int idx = 0;

        String requestParams = "";
        for (String key : set) {
            requestParams += key + "=" + params.get(key);
            if (idx <= size - 1) {
                requestParams += "&";
            }
            idx++;
        }

        return requestParams;
    }


    /**
     * Percent-encodes only the values as UTF-8, leaves the keys as given, then joins the pairs.
     * For example, the value "a b&c" becomes "a+b%26c".
     */
    public static String buildEncodedQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        Set<String> keys = params.keySet();
        HashMap<String, String> encodedMap = new HashMap<String, String>();
        for (String key : keys) {
            String encodedValue = URLEncoder.encode(params.get(key), "UTF-8");
            encodedMap.put(key, encodedValue);
        }
        return joinParams(encodedMap);
    }

    /**
     * Inner, non-static class so that onPostExecute can reach the activity's progress bar, list
     * and adapter. It yields true only when the server answered HTTP 200 and the body was read.
     */
    public final class ReportsLoadTask extends AsyncTask<Void, Integer, Boolean> {

        int responseCode;
        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        StringBuffer responseBody = new StringBuffer("");
        HashMap<String, String> params;

        public ReportsLoadTask(HashMap<String, String> params) {

            this.params = params;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner is hidden and the list shown even on failure, which leaves an empty list
            // when the request or parsing fails.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);


            // A failed request, or a 200 with an empty body, adds no rows, not even the
            // placeholder.
            if (result && responseBody != null && !responseBody.toString().equalsIgnoreCase("")) {
                try {
                    JSONArray reportArray = new JSONArray(responseBody.toString());

                    for (int i = 0; i < reportArray.length(); i++) {
                        JSONObject row = reportArray.getJSONObject(i);
                        // getString throws JSONException when a key is absent, which ends the
                        // loop; rows added before that point stay in the list.
                        String name = row.getString("name");
                        String url = row.getString("url");

                        // Any name containing "Demographics" is displayed simply as
                        // "Demographics", so "Survey Demographics" shows as "Demographics" but
                        // keeps its own url.
                        if(name!=null && name.contains("Demographics")) {
                            SimpleItemBean responseItem = new SimpleItemBean();
                            responseItem.mName = "Demographics";
                            responseItem.flag = false;
                            responseItem.url = url;
                            reports.add(responseItem);
                            adapter.notifyDataSetChanged();
                        }else {
                        SimpleItemBean responseItem = new SimpleItemBean();
                        responseItem.mName = name;
                        responseItem.flag = false;
                        responseItem.url = url;
                        reports.add(responseItem);
                        adapter.notifyDataSetChanged();

                    }
                    }

                    // The placeholder appears only for an empty JSON array such as "[]". Its null
                    // url keeps taps on it from opening anything.
                    if (reportArray.length() == 0) {
                        SimpleItemBean responseItem = new SimpleItemBean();
                        responseItem.mName = "No new reports as of now!";
                        responseItem.flag = false;
                        responseItem.url = null;
                        reports.add(responseItem);
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return performRequest();
        }

        private Boolean performRequest() {

            try {

                // The request goes to the base URL from MyAppUtility; the method name travels in
                // the form body, not in the path.
                String baseUrl = MyAppUtility.getInstance().getHttpBaseUrl();
                URL url = new URL(baseUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                String requestParams = buildEncodedQuery(this.params);

                // Strips the trailing "&" that joinParams always leaves, so that, for example,
                // "method=getReports&opid=7&" is sent as "method=getReports&opid=7".
                if( requestParams.substring( requestParams.length() - 1 ).equalsIgnoreCase("&") )
                {
                    // remove the last character, which is by definition a &
                    requestParams = requestParams.substring( 0, requestParams.length() - 1 );
                }

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestParams);

                writer.flush();
                // Closing the writer ends the request body; getResponseCode then sends the request
                // and waits for the status line.
                writer.close();
                os.close();

                responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String inputLine;

                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // string, which still parses as JSON.
                    while ((inputLine = in.readLine()) != null) {
                        responseBody.append(inputLine);
                    }
                    in.close();
                    conn.disconnect();
                    return true;
                }


            } catch (IOException e) {
               Log.v("Message", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

            // Any status other than 200, and any IOException, ends here with false.
            return false;
        }


    }



}
