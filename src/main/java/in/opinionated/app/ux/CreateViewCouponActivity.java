/*
 * Shows the coupons a user can redeem and their past coupons, and redeems one when the user holds
 * down a progress bar. Each onResume calls loadCoupons, which clears the lists, disables the bar
 * and starts FetchCouponsTask. That task's onPostExecute parses the JSON reply into coupons (shown
 * by CouponAdapter) and pastCoupons (shown by CouponListFragment), then re-enables the bar. A long
 * press with a selected coupon starts ProgressTask, which fills the bar through handler messages
 * from its worker thread, and releasing the finger cancels it. At 100, RedeemCouponTask posts the
 * first selected coupon's code, and a successful reply calls loadCoupons again.
 */
package in.opinionated.app.ux;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.opinionated.app.pojo.Coupon;
import in.opinionated.app.pojo.CouponBean;

public class CreateViewCouponActivity extends AppCompatActivity {
    /**
     * Taken from the "opId" intent extra; sent as "opid" in both the fetch and the redeem
     * requests, and handed to the past-coupon fragment.
     */
    private String opId;
    /**
     * Taken from the "hash" intent extra and sent as the "hash" parameter in both requests.
     */
    private String userHash;
    public TextView statusText;
    TextView rewardsText;
    /**
     * Replaced by a new list on every loadCoupons and filled by FetchCouponsTask.onPostExecute;
     * its selected flags are scanned by the long-press listener and by ProgressTask.
     */
    public ArrayList<CouponBean> coupons;
    /**
     * Filled from "oldcoupons.past" and given to couponListFragment; it is also replaced on every
     * loadCoupons.
     */
    ArrayList<Coupon> pastCoupons;
    RecyclerView couponList;
    CouponAdapter couponAdapter;
    /**
     * These hold the latest task of each kind, so a newer run can cancel the older one, and a
     * finger release can stop the fill.
     */
    private RedeemCouponTask redeemTask;
    private FetchCouponsTask fetchTask;
    private ProgressTask progressTask;
    private ProgressBar redeemProgressBar;
    private ProgressBar loadingBar;
    CouponListFragment couponListFragment;
    LinearLayout fragmentContainer;

    /**
     * Created on the main thread along with the activity, so messages that ProgressTask sends from
     * its worker are handled here, where the bar may be touched. Message what 0 resets the bar;
     * what 1 sets it to arg1, so arg1 = 42 shows 42 of 100.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 0:
                    redeemProgressBar.setProgress(0);
                    break;
                case 1:
                    redeemProgressBar.setProgress(msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_coupons);
        loadingBar = (ProgressBar) findViewById(R.id.coupon_loading);
        couponList = (RecyclerView) findViewById(R.id.coupon_recycler);
        rewardsText = (TextView) findViewById(R.id.rewards_text);
        redeemProgressBar = (ProgressBar) findViewById(R.id.redeem_progress);
        statusText = (TextView) findViewById(R.id.status_text);
        fragmentContainer = (LinearLayout) findViewById(R.id.past_coupons_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.coupon_toolbar);
        toolbar.setTitle(R.string.view_coupons_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Either extra may be null; a null opId makes loadCoupons skip the fetch.
        opId = getIntent().getStringExtra("opId");
        userHash = getIntent().getStringExtra("hash");
        new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent event) {
                return true;
            }
        });
        // ProgressTask counts up to 100, so only a completely full bar triggers a redeem.
        redeemProgressBar.setMax(100);
        // A long press on the progress bar starts filling it; redeeming happens once it is full
        redeemProgressBar.setOnLongClickListener(new View.OnLongClickListener() {
            public final boolean onLongClick(View view) {
                // coupons is assigned by loadCoupons in onResume, which runs before the user can
                // press the bar.
                Iterator iterator = coupons.iterator();

                boolean hasSelection;
                while(true) {
                    if(iterator.hasNext()) {
                        CouponBean coupon = (CouponBean)iterator.next();
                        if(!coupon.selected) {
                            continue;
                        }

                        hasSelection = true;
                        break;
                    }

                    hasSelection = false;
                    break;
                }

                if(hasSelection) {
                    progressTask = new ProgressTask();
                    progressTask.execute(new Void[0]);
                } else {
                    Toast.makeText(CreateViewCouponActivity.this, "Please select a coupon!", Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });
        // Releasing the progress bar resets it and stops the running fill
        redeemProgressBar.setOnTouchListener(new View.OnTouchListener() {
            // Only ACTION_UP is acted on. Returning false lets the view go on handling the touch,
            // and that handling is what detects the long press.
            public final boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    redeemProgressBar.setProgress(0);
                    if(progressTask != null && !progressTask.isCancelled()) {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                        // releasing the bar before it is full never redeems.
                        progressTask.cancel(true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                default:
                    break;
                }
                return false;
            }
        });
        // The fragment's recycler view is filled later by FetchCouponsTask.onPostExecute, not
        // here.
        couponListFragment = new CouponListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.past_coupons_container, couponListFragment);
        transaction.commit();
    }

    /**
     * Runs after onCreate and on every later return to the foreground, so both lists are fetched
     * again each time.
     */
    protected void onResume() {
        super.onResume();
        this.loadCoupons(this.opId, this.userHash);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's up arrow closes the screen with no enter animation and exit_to_right for
        // the screen that is leaving.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            this.overridePendingTransition(0, R.anim.exit_to_right);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Resets the screen and starts a fetch for opID, sending secretKey as "hash". With opID null,
     * only the bar is disabled and the lists are emptied. With no network, the activity finishes.
     */
    public final void loadCoupons(String opID, String secretKey) {
        // The bar stays disabled until a fetch succeeds, so a redeem cannot start on an empty
        // list.
        redeemProgressBar.setEnabled(false);
        // Each call creates new list objects. The adapter built below wraps the new coupons list,
        // and the fetch adds into whatever lists these fields hold when its reply arrives.
        this.coupons = new ArrayList();
        this.pastCoupons = new ArrayList();
        if(opID != null) {
            this.loadingBar.setVisibility(View.VISIBLE);
            this.couponList.setVisibility(View.GONE);
            if(MyAppUtility.isNetworkAvailable(this)) {
                // One millisecond timestamp is sent as both "r" and "rvar" and is also an input to
                // the signature.
                String timestamp = "" + System.currentTimeMillis();
                String signature = MyAppUtility.getInstance().generateSignature(this, opID, timestamp);
                HashMap params = new HashMap();
                params.put("opid", opID);
                params.put("r", timestamp);
                params.put("rvar", timestamp);
                // The signature goes under a parameter name that the utility supplies.
                params.put(MyAppUtility.getInstance().timeParamName, signature);
                params.put("hash", secretKey);

                // An earlier fetch still running (a quick resume, or a redeem reload) would add its
                // coupons to these new lists too.
                if(fetchTask != null) {
                    fetchTask.cancel(true);
                }

                try {
                    fetchTask = new CreateViewCouponActivity.FetchCouponsTask(params);
                    // Runs on the thread pool, so it is not queued behind ProgressTask and
                    // RedeemCouponTask, which are started with execute().
                    fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }

                // The adapter is assigned before the fetch can finish, because onPostExecute runs
                // on the main thread only after this method returns.
                this.couponAdapter = new CouponAdapter(this, this.coupons, getSupportFragmentManager());
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                this.couponList.setLayoutManager(layoutManager);
                this.couponList.setHasFixedSize(true);
                this.couponList.setAdapter(this.couponAdapter);
            } else {
                // Without a network, the screen closes instead of showing an empty list.
                this.finish();
            }
        }

    }

    /**
     * Posts the parameters to the view-coupons path off the main thread, then turns the JSON reply
     * into CouponBean and Coupon entries on the main thread.
     */
    public final class FetchCouponsTask extends AsyncTask {
        /**
         * Stays empty unless the server answers with code 200.
         */
        StringBuffer responseBody = new StringBuffer("");
        int responseCode;
        HashMap<String, String> params;

        protected final Object doInBackground(Object[] args) {
            return this.fetchCoupons();
        }

        protected final void onPostExecute(Object result) {
            boolean success = ((Boolean)result).booleanValue();
            loadingBar.setVisibility(View.GONE);
            couponList.setVisibility(View.VISIBLE);
            // The bar is re-enabled only for a 200 reply with a non-empty body; a failed fetch
            // leaves it disabled and both lists empty.
            if(success && this.responseBody != null && !this.responseBody.toString().equalsIgnoreCase("")) {
                redeemProgressBar.setEnabled(true);

                try {
                    // Expects {"newcoupons": {"rewards_due", "coupons": [...]}, "oldcoupons":
                    // {"total_rewards", "past": [...]}}. A missing key throws JSONException, which
                    // stops parsing there but keeps the entries already added.
                    JSONObject root = new JSONObject(this.responseBody.toString());
                    JSONObject newCoupons = root.getJSONObject("newcoupons");
                    JSONObject oldCoupons = root.getJSONObject("oldcoupons");
                    String rewardsDue = newCoupons.getString("rewards_due");
                    JSONArray couponArray = newCoupons.getJSONArray("coupons");

                    int i;
                    for(i = 0; i < couponArray.length(); ++i) {
                        JSONObject couponJson = couponArray.getJSONObject(i);
                        String name = couponJson.getString("name");
                        String image = couponJson.getString("image");
                        String description = couponJson.getString("description");
                        String howToUse = couponJson.getString("howtouse");
                        String denomination = couponJson.getString("denomination");
                        String enabled = couponJson.getString("enabled");
                        String id = couponJson.getString("id");
                        if(name != null) {
                            CouponBean coupon = new CouponBean();
                            coupon.code = id;
                            coupon.mName = name;
                            coupon.hasOption = false;
                            coupon.imageUrl = image;
                            // These three fields arrive URL-encoded, so "50%25+off" becomes "50%
                            // off".
                            coupon.descriptionHtml = URLDecoder.decode(description, "UTF-8");
                            coupon.detail = URLDecoder.decode(howToUse, "UTF-8");
                            coupon.status = URLDecoder.decode(denomination, "UTF-8");
                            // rewards_due is parsed again for each coupon, but it is one value for
                            // the whole reply.
                            float rewards = Float.parseFloat(rewardsDue);
                            String adjustedFlag;
                            // An enabled coupon is only redeemable with at least 10 in rewards
                            if(enabled.equalsIgnoreCase("1")) {
                                // With rewards_due "7.5", an enabled coupon becomes "0" and the
                                // status line shows Not enough rewards; with "12" it stays "1". A
                                // coupon sent as "0" keeps that flag.
                                if(rewards < 10.0F) {
                                    adjustedFlag = "0";
                                } else {
                                    adjustedFlag = "1";
                                }

                                enabled = adjustedFlag;
                                if(adjustedFlag.equalsIgnoreCase("0")) {
                                    CreateViewCouponActivity.this.statusText.setText("Not enough rewards");
                                }
                            }

                            coupon.enabledFlag = enabled;
                            CreateViewCouponActivity.this.coupons.add(coupon);
                            // The whole list is refreshed after each added coupon.
                            couponAdapter.notifyDataSetChanged();
                        }
                    }

                    // The value is discarded, but getString still throws if "total_rewards" is
                    // missing, and that skips the rewards text and the past coupons.
                    oldCoupons.getString("total_rewards");
                    // Shows the raw rewards_due string, for example "Rs 12".
                    rewardsText.setText("Rs " + rewardsDue);
                    if(oldCoupons.has("past")) {
                        JSONArray pastArray = oldCoupons.getJSONArray("past");

                        for(int j = 0; j < pastArray.length(); ++j) {
                            JSONObject pastJson = pastArray.getJSONObject(j);
                            String name = pastJson.getString("name");
                            String pin = pastJson.getString("pin");
                            String valid = pastJson.getString("valid");
                            String status = pastJson.getString("status");
                            String dates = pastJson.getString("dates");
                            String url = pastJson.getString("url");
                            String code = pastJson.getString("code");
                            if(name != null) {
                                Coupon pastCoupon = new Coupon();
                                if(pin != null) {
                                    pastCoupon.pin = pin;
                                } else {
                                    pastCoupon.pin = "";
                                }

                                pastCoupon.valid = valid;
                                pastCoupon.dates = dates;
                                pastCoupon.status = status;
                                pastCoupon.mName = name;
                                pastCoupon.url = url;
                                pastCoupon.code = code;
                                // Every past entry gets the same messageType.
                                pastCoupon.messageType = "Message";
                                pastCoupons.add(pastCoupon);
                            }

                            // The fragment gets the whole list again after every past entry. opId
                            // reaches the fragment only when there is at least one past entry. The
                            // update is skipped while fragment.getActivity() returns null.
                            CouponListFragment fragment = couponListFragment;
                            ArrayList<Coupon> pastList = pastCoupons;
                            fragment.opId = opId;
                            if(pastList != null && fragment.getActivity() != null) {
                                fragment.pastCoupons = pastList;
                                // Each pass rebuilds the adapter and the layout manager around the
                                // same pastCoupons list, so after the last pass every entry is
                                // shown.
                                fragment.adapter = new PastCouponAdapter(fragment.getActivity(), pastList, fragment.getActivity().getSupportFragmentManager());
                                LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
                                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                fragment.recyclerView.setLayoutManager(layoutManager);
                                fragment.recyclerView.setHasFixedSize(true);
                                fragment.recyclerView.setAdapter(fragment.adapter);
                                fragment.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }

        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[])values);
        }

        public FetchCouponsTask(HashMap<String, String> params) {
            this.params = params;
        }

        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns true only after a 200 reply has been read to the end. A task cancelled before it
         * starts, a non-200 code, an IOException, or a key or certificate setup error all give
         * false.
         */
        private Boolean fetchCoupons() {
            try {
                if(!this.isCancelled()) {
                    MyAppUtility utility = MyAppUtility.getInstance();
                    String path = utility.getResources().getString(R.string.path_view_coupons);
                    // The address is the utility's host plus the path from string resources,
                    // always over HTTPS.
                    String address = "https://" + utility.getHost() + path;
                    String body = MyAppUtility.encodeParams(this.params);
                    // Drop the trailing separator
                    if(body.substring(body.length() - 1).equalsIgnoreCase("&")) {
                        // For example, "opid=7&r=5&" is sent as "opid=7&r=5".
                        body = body.substring(0, body.length() - 1);
                    }

                    URL url = new URL(address);
                    // The connection comes from the utility; the request is a POST whose body is
                    // the encoded parameters written as UTF-8.
                    HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(address);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    // The body is flushed and the streams closed before the response code is read.
                    writer.close();
                    outputStream.close();
                    this.responseCode = connection.getResponseCode();
                    if(this.responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                        // Lines are joined without separators, which leaves the JSON reply
                        // parseable.
                        while(true) {
                            String line = reader.readLine();
                            if(line == null) {
                                reader.close();
                                connection.disconnect();
                                return true;
                            }

                            this.responseBody.append(line);
                        }
                    }
                }
            } catch (IOException e) {
                // String.valueOf turns a null message into "null" before it reaches Log.v.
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
    }

    // Fills the progress bar step by step and redeems the selected coupon once it is full
    public final class ProgressTask extends AsyncTask {

        /**
         * Copied from the bar in onPreExecute, so a fill continues from where the bar stands; it
         * counts up to 100 on the worker thread.
         */
        int progress;

        protected final Object doInBackground(Object[] args) {
            return this.runProgress();
        }

        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Only a full bar redeems. For example, a task started at 0 reaches 100 after 100
            // steps of at least 5 ms each.
            if(progress >= 100 && !isCancelled()) {
                CouponBean selected = null;
                // The first selected coupon in list order is the one redeemed.
                Iterator iterator = coupons.iterator();

                do {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    CouponBean coupon = (CouponBean)iterator.next();
                    if(coupon.selected) {
                        selected = coupon;
                        break;
                    }
                } while(true);

                if(selected != null) {
                    String timestamp = "" + System.currentTimeMillis();
                    String signature = MyAppUtility.getInstance().generateSignature(CreateViewCouponActivity.this, opId, timestamp);
                    HashMap params = new HashMap();
                    params.put("opid", opId);
                    params.put("r", timestamp);
                    params.put("rvar", timestamp);
                    params.put(MyAppUtility.getInstance().timeParamName, signature);
                    params.put("hash", userHash);
                    // The selected coupon's code, which is the server's "id" field, is sent as
                    // "cid".
                    params.put("cid", selected.code);
                    // Without a network, nothing is sent and no message is shown.
                    if(MyAppUtility.isNetworkAvailable(CreateViewCouponActivity.this)) {
                        // A new redeem cancels any earlier one that is not yet marked cancelled.
                        if(redeemTask != null && !redeemTask.isCancelled()) {
                            redeemTask.cancel(true);
                        }

                        redeemTask = new RedeemCouponTask(params);

                        try {
                            redeemTask.execute(new Void[0]);
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Reached when no coupon is still selected by the time the bar fills, for
                    // example after one is deselected during the press.
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            Toast.makeText(CreateViewCouponActivity.this, "Kindly select a coupon before submitting", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }

        protected final void onPreExecute() {
            super.onPreExecute();
            // Read on the main thread before the worker starts, because the worker must not touch
            // the view.
            progress = redeemProgressBar.getProgress();
        }

        private Void runProgress() {
            // If the task was cancelled before its worker began, the bar is reset through the
            // handler.
            if(this.isCancelled()) {
                Message resetMessage = new Message();
                resetMessage.what = 0;
                handler.sendMessage(resetMessage);
            }

            // Each step adds 1, posts it as what 1 with arg1 = progress, then sleeps 5 ms.
            // Starting from 40, sixty steps bring it to 100.
            while(progress < 100 && !this.isCancelled()) {
                ++progress;
                Message progressMessage = new Message();
                progressMessage.what = 1;
                progressMessage.arg1 = progress;
                handler.sendMessage(progressMessage);

                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Posts the parameters plus "cid" to the redeem path with appId appended, and on success
     * reloads both coupon lists.
     */
    public final class RedeemCouponTask extends AsyncTask {
        StringBuffer responseBody = new StringBuffer("");
        int responseCode;
        HashMap<String, String> params;

        protected final Object doInBackground(Object[] args) {
            return this.redeemCoupon();
        }

        protected final void onPostExecute(Object result) {
            boolean success = ((Boolean)result).booleanValue();
            if(success) {
                // loadCoupons disables the bar, clears both lists and fetches them again, so the
                // screen reflects the server after the redeem.
                loadCoupons(opId, userHash);
            }
        }

        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[])values);
        }

        public RedeemCouponTask(HashMap<String, String> params) {
            this.params = params;
        }

        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Follows the same request flow and result rules as fetchCoupons; only the address
         * differs.
         */
        private Boolean redeemCoupon() {
            try {
                if(!this.isCancelled()) {
                    MyAppUtility utility = MyAppUtility.getInstance();
                    String appId = utility.appId;
                    String path = utility.getResources().getString(R.string.path_redeem_coupon);
                    // appId is appended straight after the redeem path, with no separator.
                    String address = "https://" + utility.getHost() + path + appId;
                    String body = MyAppUtility.encodeParams(this.params);
                    // Drop the trailing separator
                    if(body.substring(body.length() - 1).equalsIgnoreCase("&")) {
                        body = body.substring(0, body.length() - 1);
                    }

                    URL url = new URL(address);
                    HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(address);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    this.responseCode = connection.getResponseCode();
                    if(this.responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                        while(true) {
                            String line = reader.readLine();
                            if(line == null) {
                                reader.close();
                                connection.disconnect();
                                return true;
                            }

                            this.responseBody.append(line);
                        }
                    }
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
    }
}
