/*
 * Shows a list of reports fetched from the app's HTTP endpoint and opens a tapped one in
 * SurveyWeboriginal. onCreateView finds the progress bar and RecyclerView; onActivityCreated, when
 * an "opId" argument is present, shows the progress bar, starts FetchReportsTask and attaches a
 * ResponseAdapter over the reports list. The task POSTs a form-encoded method=getReports body on a
 * background thread, then on the main thread parses the JSON array reply into SimpleItemBean
 * entries appended to that same list. A touch listener maps single taps on a row back to its entry
 * and passes its name and url as extras.
 */
package in.opinionated.app.ux;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import in.opinionated.app.R;
import in.opinionated.app.pojo.SimpleItemBean;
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

public final class ReportsFragment extends Fragment {

    RecyclerView recyclerView;
    ResponseAdapter reportAdapter;
    private ProgressBar progressBar;

    @SuppressWarnings("UnusedParameters")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain root_progressBar and recycler_view_fragment_response; both
        // fields are used later in onActivityCreated and in onPostExecute.
        View view = inflater.inflate(R.layout.activity_help, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.root_progressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_fragment_response);
        return view;
    }

    /**
     * Read from the "opId" argument; it only decides whether the request is made and is not sent
     * as a parameter.
     */
    private String operationId;
    /**
     * Backing list shared by the adapter, the task and the touch listener: the task appends to it
     * and the listener indexes it by adapter position.
     */
    ArrayList<SimpleItemBean> reports;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must have been given an arguments Bundle; a missing "opId" key gives null,
        // which skips the request.
        this.operationId = getArguments().getString("opId");

        this.reports = new ArrayList<>();
        // The request and the adapter setup happen only when getActivity() is non-null and "opId" was
        // present.
        if (getActivity() != null && operationId != null) {

            HashMap<String, String> params = new HashMap<>();
            params.put("method", "getReports");

            // The progress bar stays visible and the list hidden until onPostExecute swaps them
            // back, whatever the outcome.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            new FetchReportsTask(params).execute();

            // The adapter is attached after execute() is called yet before any result is applied:
            // onPostExecute runs on the main thread, which is busy in this method until it
            // returns, so reportAdapter is set when notifyDataSetChanged is called.
            this.reportAdapter = new ResponseAdapter(getActivity(), reports, getActivity().getSupportFragmentManager());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(reportAdapter);
        }

        // Because onSingleTapUp returns true, onTouchEvent reports true for the release of a
        // single tap, while presses and drags return false and keep scrolling normal.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        // Opens the tapped report in the survey web view
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                // Intercepts only when a single tap is released over a row, and returning true
                // consumes that tap.
                if (childView != null && gestureDetector.onTouchEvent(motionEvent)) {
                    // The adapter position is used directly as an index into reports.
                    final int itemIndex = recyclerView.getChildAdapterPosition(childView);

                    String reportName = reports.get(itemIndex).mName;
                    String reportUrl = reports.get(itemIndex).url;

                    // The "No new reports" placeholder carries a null url, so tapping it starts
                    // nothing, though the tap is still consumed below.
                    if (reportUrl != null) {
                        Intent intent = new Intent(getActivity(), SurveyWeboriginal.class);
                        intent.putExtra("surveyName", reportName);
                        intent.putExtra("surveyUrl", reportUrl);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.enter_from_left);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Joins key=value pairs in the HashMap's iteration order, which is unspecified, so with
     * several keys the pair order can vary; nothing is encoded here.
     */
    private static String joinParams(HashMap<String,String> params) {
        Set<String> keys = params.keySet();
        String paramString = "";
        int keyIndex = 0;
        int size = keys != null ? keys.size(): 0;
        for (String key: keys) {
            String keyValue = key + "=" + params.get(key);
            paramString += keyValue;
            // keyIndex runs from 0 to size-1, so this test holds on every pass and an & follows
            // each pair, the last included: {method=getReports} becomes "method=getReports&".
            if(keyIndex <= size - 1 ){
                paramString += "&";
            }
            keyIndex++;
        }
        return paramString;
    }

    /**
     * URL-encodes each value as UTF-8 into a fresh map, leaving keys and the caller's map
     * unchanged, then joins it; a value "a b&c" becomes "a+b%26c", so & and = inside values cannot
     * split pairs.
     */
    public static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        Set<String> keys = params.keySet();
        HashMap<String, String> resultMap = new HashMap<>();
        for (String key: keys) {
            String encodedValue = URLEncoder.encode(params.get(key), "UTF-8");
            resultMap.put(key, encodedValue);
        }

        return joinParams(resultMap);
    }

    /**
     * Raw AsyncTask: doInBackground returns the Boolean from requestReports, which onPostExecute
     * casts back. The response code and body live in fields so the background step can fill them
     * and the main-thread step read them; an instance runs once, as AsyncTask allows a single
     * execute.
     */
    public final class FetchReportsTask extends AsyncTask {

        int responseCode;
        StringBuffer responseBody = new StringBuffer("");
        HashMap<String, String> params;

        public FetchReportsTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return this.requestReports();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean success = (Boolean) value;
            // The progress bar is hidden and the list shown on every outcome; after a failure the
            // list stays empty.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            if ((success != null && success)) {
                // Rows are added only after HTTP 200 and a non-empty body; otherwise not even the
                // placeholder appears.
                if((responseBody != null) && !responseBody.toString().equalsIgnoreCase("")) {
                    try {
                        // The body must be a JSON array of objects each with "name" and "url";
                        // malformed text or a missing key throws JSONException, which is printed
                        // and ends the loop, keeping rows already added.
                        JSONArray jsonArray = new JSONArray(responseBody.toString());
                        int jsonObjCount = jsonArray.length();
                        for (int i = 0; i < jsonObjCount; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String reportName = jsonObject.getString("name");
                            String reportUrl  = jsonObject.getString("url");
                            // Any name containing "Demographics", such as "Demographics 2", is
                            // shown as just "Demographics"; other names are kept as sent, and
                            // every row's flag is false.
                            if((reportName != null) && reportName.contains("Demographics")){
                                SimpleItemBean newItem = new SimpleItemBean();
                                newItem.mName="Demographics";
                                newItem.flag=false;
                                newItem.url = reportUrl;
                                reports.add(newItem);
                                reportAdapter.notifyDataSetChanged();
                            }else {
                                SimpleItemBean newItem = new SimpleItemBean();
                                newItem.mName = reportName;
                                newItem.flag = false;
                                newItem.url = reportUrl;
                                reports.add(newItem);
                                reportAdapter.notifyDataSetChanged();
                            }
                        }
                        // An empty array, text "[]", yields one placeholder row with a null url,
                        // which the touch listener ignores.
                        if(jsonArray.length() == 0) {
                            SimpleItemBean newItem = new SimpleItemBean();
                            newItem.mName = "No new reports as of now!";
                            newItem.flag = false;
                            newItem.url = null;
                            reports.add(newItem);
                            reportAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs on the background thread: POSTs the encoded parameters to the base URL from
         * MyAppUtility and collects the reply. Returns true only after a 200 reply was fully read;
         * any IOException, a malformed URL or failed connection included, is logged and yields
         * false.
         */
        private Boolean requestReports() {
            Boolean success = false;
            try {
                HttpURLConnection urlConnection = null;
                String baseHttpUrl = MyAppUtility.getInstance().getHttpBaseUrl();
                URL httpUrl = new URL(baseHttpUrl);
                urlConnection = (HttpURLConnection) httpUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // For the map built in onActivityCreated this gives "method=getReports&", which
                // the next step trims to "method=getReports".
                String params = encodeParams(this.params);
                // Drop the trailing separator left by joinParams
                String requestBody = params.substring(params.length() - 1).equalsIgnoreCase("&") ? params.substring(0, params.length() - 1): params;
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestBody);
                writer.flush();
                writer.close();
                os.close();
                this.responseCode = urlConnection.getResponseCode();
                // Any status other than 200 leaves success false and the body empty, so
                // onPostExecute adds no rows.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    while(true){
                        // readLine strips line endings, so a multi-line reply is appended as one
                        // line; the JSON still parses, since newlines between tokens are only
                        // whitespace.
                        String responseLine = reader.readLine();
                        if(responseLine == null) break;
                        responseBody.append(responseLine);
                    }
                    reader.close();
                    success = true;
                }
                urlConnection.disconnect();
            } catch (IOException e) {
                Log.v("Message", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return success;
        }
    }
}
