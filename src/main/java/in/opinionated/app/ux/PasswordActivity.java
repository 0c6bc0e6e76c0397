/*
 * Lets the user set or change the password of the account named by the "opId" intent extra,
 * talking to the server's index.php over HTTPS POST. Each time the screen resumes it sends a
 * "pwStatus" request, and CheckPasswordStatusTask then shows either the existing-password panel or
 * the set-password panel, depending on the reply's "status" field. The change button switches
 * locally to the update panel, while the set and update buttons post "pwSet" or "pwUpdate" with
 * the typed text. All three tasks build their body through encodeParams and buildQuery and use the
 * same POST-and-read code. The set and update tasks close the activity with a slide-out animation
 * when the server reports success, and with no network every request path closes the screen
 * instead.
 */
package in.opinionated.app.ux;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides opId, the only state is which panels are visible; the tasks are inner classes so they
 * can toggle those panels and finish this activity.
 */
public class PasswordActivity extends AppCompatActivity {

    /**
     * Sent as "op_id" with every request, so it must be read before onResume fires the status
     * check.
     */
    String opId;
    RelativeLayout rootLayout;
    RecyclerView recyclerView;
    /**
     * The existing and set panels are toggled by each status reply, but only the change button
     * makes the update panel visible.
     */
    LinearLayout existingPasswordLayout, setPasswordLayout, updatePasswordLayout;
    Button changePasswordButton, setPasswordButton, updatePasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        existingPasswordLayout = (LinearLayout) findViewById(R.id.existing_password_layout);
        setPasswordLayout = (LinearLayout) findViewById(R.id.set_password_layout);
        updatePasswordLayout = (LinearLayout) findViewById(R.id.update_password_layout);

        changePasswordButton = (Button) findViewById(R.id.change_password_button);
        setPasswordButton = (Button) findViewById(R.id.set_password_button);
        updatePasswordButton = (Button) findViewById(R.id.update_password_button);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Password Settings");
        toolbar.setTitleTextColor(Color.BLACK);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_back));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // onCreate always runs before the first onResume, so the status request there already has
        // this value.
        opId = getIntent().getStringExtra("opId");

        // Hiding the set panel here matters because a later status reply checks the update panel's
        // visibility to decide whether to bring the set panel back.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                existingPasswordLayout.setVisibility(View.GONE);
                setPasswordLayout.setVisibility(View.GONE);
                updatePasswordLayout.setVisibility(View.VISIBLE);
            }
        });

        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is read at click time, so an empty input is sent as an empty string;
                // SetPasswordTask encodes this map into the POST body.
                HashMap<String, String> params = new HashMap<>();
                params.put("method", "pwSet");
                params.put("op_id", opId);
                params.put("password", ((EditText) findViewById(R.id.password_input)).getText().toString());

                if (MyAppUtility.getInstance().isNetworkAvailable(PasswordActivity.this)) {
                    SetPasswordTask setPasswordTask = new SetPasswordTask(params);
                    // The task runs on the shared thread pool rather than AsyncTask's default
                    // serial executor, so it does not queue behind a status task that is still
                    // running.
                    setPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    // With no network the screen simply closes, sliding out to the right, and the
                    // typed password is dropped.
                    PasswordActivity.this.finish();
                    overridePendingTransition(0, R.anim.right_out);
                }
            }
        });

        updatePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This follows the same flow as the set button, but sends both the old and the new
                // text; UpdatePasswordTask judges the reply.
                HashMap<String, String> params = new HashMap<>();
                params.put("method", "pwUpdate");
                params.put("op_id", opId);
                params.put("old_password", ((EditText) findViewById(R.id.old_password_input)).getText().toString());
                params.put("new_password", ((EditText) findViewById(R.id.new_password_input)).getText().toString());

                if (MyAppUtility.getInstance().isNetworkAvailable(PasswordActivity.this)) {
                    UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask(params);
                    updatePasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    PasswordActivity.this.finish();
                    overridePendingTransition(0, R.anim.right_out);
                }
            }
        });
    }

    /**
     * This runs on every return to the screen, not only the first, so the panels are refreshed
     * from the server each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "pwStatus");
        params.put("op_id", opId);

        if (MyAppUtility.getInstance().isNetworkAvailable(this)) {
            CheckPasswordStatusTask checkPasswordStatusTask = new CheckPasswordStatusTask(params);
            // Plain execute() uses AsyncTask's default serial executor, unlike the two button
            // tasks.
            checkPasswordStatusTask.execute(new Void[0]);
        } else {
            PasswordActivity.this.finish();
            overridePendingTransition(0, R.anim.right_out);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow set up in onCreate arrives as android.R.id.home; it closes the
        // screen with the same slide-out used elsewhere.
        if (item.getItemId() == android.R.id.home) {

            PasswordActivity.this.finish();
            overridePendingTransition(0, R.anim.right_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Joins the parameters as key=value pairs; every pair is followed by "&"
    private static String buildQuery(HashMap<String, String> parameters){
        Set<String> keys =  parameters.keySet();
        int iVal = 0;
        int iLen = keys!=null ? keys.size() : 0;
        String query = "";
        // Pair order is whatever the HashMap iterates in, not insertion order, so the server
        // receives the keys in no fixed order.
        for(String key : keys){
            // Values are joined as given; escaping happens in encodeParams beforehand, so raw
            // values passed straight in would keep any "&" or "=" unescaped.
            query += key + "=" + parameters.get(key);
            // With two keys, iVal is 0 and then 1 while iLen - 1 is 1, so both pairs get "&", as
            // in "method=pwStatus&op_id=7&".
            if(iVal <= iLen -1)
                query += "&";
            iVal++;
        }
        return query;
    }

    /**
     * Encodes each value, not each key, with URLEncoder in UTF-8 form style, then joins the pairs
     * through buildQuery. Keys go in unencoded, so they must already be URL-safe, as the fixed
     * names used here are. For example, the password "a b&c" becomes "password=a+b%26c&".
     */
    public static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException{
        HashMap<String, String> paramValues = new HashMap<>();
        Set<String> paramNames = params.keySet();
        for(String name : paramNames)
            paramValues.put(name, URLEncoder.encode(params.get(name), "UTF-8"));
        return buildQuery(paramValues);
    }

    /**
     * Posts the pwSet request off the main thread. doInBackground returns true only for an HTTP
     * 200 whose body was read into response, and onPostExecute then parses that body on the UI
     * thread.
     */
    public final class SetPasswordTask extends AsyncTask<Void, Integer, Boolean> {
        HashMap<String, String> params;
        /**
         * Filled on the background thread and read in onPostExecute; AsyncTask makes the writes
         * from doInBackground visible there.
         */
        StringBuffer response = new StringBuffer("");
        int responseCode;

        public SetPasswordTask(HashMap<String, String> passedParams) {
            params = passedParams;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            return sendRequest();
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
        }

        /**
         * Returns false both for a non-200 reply and for any IOException, which here includes a
         * malformed URL or an unsupported encoding, since both are IOException subclasses. Callers
         * cannot tell these cases apart.
         */
        private Boolean sendRequest() {
            try {
                String host = MyAppUtility.getInstance().getHost();
                // The host is fetched at call time; every action goes to this same endpoint, and
                // the "method" parameter selects which one.
                URL url = new URL("https://" + host + "/index.php");

                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("POST");
                http.setDoInput(true);
                // setDoOutput(true) is what lets getOutputStream below write a request body.
                http.setDoOutput(true);
                String query = encodeParams(params);

                // Drop the trailing separator left by buildQuery
                if (query.substring(query.length() - 1).equalsIgnoreCase("&"))
                    query = query.substring(0, query.length() - 1);

                // Closing the writer and stream completes the body before getResponseCode waits
                // for the server's answer.
                OutputStream outputStream = http.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                // getResponseCode blocks until the reply headers arrive; only an exact 200 counts
                // as success, so any other code falls through to false.
                responseCode = http.getResponseCode();

                if (responseCode == 200) {
                    InputStream in = http.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line = "";
                    // readLine strips line breaks, so a multi-line JSON reply is joined into one
                    // line, which still parses because JSON allows whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    http.disconnect();

                    return true;
                }

            } catch (IOException io) {
                Log.v("Message", io.getMessage());
                io.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A false result, an empty body, a missing "success" key or non-JSON text all leave
            // the screen as it is with no message. Only a success value of "true", in any case,
            // shows the toast and closes the screen.
            if (result) {
                if (response != null) {
                    if (!response.toString().equalsIgnoreCase("")) {

                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            // Android's getString turns a JSON boolean true into the text "true",
                            // so both a boolean and a string reply pass the check below.
                            String status = responseObject.getString("success");

                            if (status.equalsIgnoreCase("true")) {

                                Toast.makeText(PasswordActivity.this, "Password Set Successfully", Toast.LENGTH_LONG).show();
                                PasswordActivity.this.finish();
                                overridePendingTransition(0, R.anim.right_out);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Request and reply handling match SetPasswordTask and differ only in the toast text; a reply
     * whose success is not "true" leaves the update form open with no message.
     */
    public final class UpdatePasswordTask extends AsyncTask<Void, Integer, Boolean> {
        HashMap<String, String> params;
        StringBuffer response = new StringBuffer("");
        int responseCode;

        public UpdatePasswordTask(HashMap<String, String> passedParams) {
            params = passedParams;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            return sendRequest();
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
        }

        private Boolean sendRequest() {
            try {
                String host = MyAppUtility.getInstance().getHost();
                URL url = new URL("https://" + host + "/index.php");

                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("POST");
                http.setDoInput(true);
                http.setDoOutput(true);
                String query = encodeParams(params);

                // Drop the trailing separator left by buildQuery
                if (query.substring(query.length() - 1).equalsIgnoreCase("&"))
                    query = query.substring(0, query.length() - 1);

                OutputStream outputStream = http.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                responseCode = http.getResponseCode();

                if (responseCode == 200) {
                    InputStream in = http.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    http.disconnect();

                    return true;
                }

            } catch (IOException io) {
                Log.v("Message", io.getMessage());
                io.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (result) {
                if (response != null) {
                    if (!response.toString().equalsIgnoreCase("")) {

                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            String status = responseObject.getString("success");

                            if (status.equalsIgnoreCase("true")) {

                                Toast.makeText(PasswordActivity.this, "Password Updated Successfully", Toast.LENGTH_LONG).show();
                                PasswordActivity.this.finish();
                                overridePendingTransition(0, R.anim.right_out);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the "status" field rather than "success". A value of "exists", in any case, shows the
     * existing-password panel; any other value hides that panel and shows the set panel, unless
     * the user has already opened the update panel.
     */
    public final class CheckPasswordStatusTask extends AsyncTask<Void, Integer, Boolean> {
        HashMap<String, String> params;
        StringBuffer response = new StringBuffer("");
        int responseCode;

        public CheckPasswordStatusTask(HashMap<String, String> passedParams) {
            params = passedParams;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            return sendRequest();
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
        }

        private Boolean sendRequest() {
            try {
                String host = MyAppUtility.getInstance().getHost();
                URL url = new URL("https://" + host + "/index.php");

                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("POST");
                http.setDoInput(true);
                http.setDoOutput(true);
                String query = encodeParams(params);

                // Drop the trailing separator left by buildQuery
                if (query.substring(query.length() - 1).equalsIgnoreCase("&"))
                    query = query.substring(0, query.length() - 1);

                OutputStream outputStream = http.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                responseCode = http.getResponseCode();

                if (responseCode == 200) {
                    InputStream in = http.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    http.disconnect();

                    return true;
                }

            } catch (IOException io) {
                Log.v("Message", io.getMessage());
                io.printStackTrace();
                return false;
            }

            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (result) {
                if (response != null) {
                    if (!response.toString().equalsIgnoreCase("")) {
                        try {
                            JSONObject responseObject = new JSONObject(response.toString());
                            String status = responseObject.getString("status");

                            if (status.equalsIgnoreCase("exists")) {
                                existingPasswordLayout.setVisibility(View.VISIBLE);
                                setPasswordLayout.setVisibility(View.GONE);
                            } else {
                                existingPasswordLayout.setVisibility(View.GONE);
                                // Covers a status reply that arrives after the change button was
                                // pressed; without this check, the set and update panels would
                                // both be visible at once.
                                if (updatePasswordLayout.getVisibility() != View.VISIBLE) {
                                    setPasswordLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
