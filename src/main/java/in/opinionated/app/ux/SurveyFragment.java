/*
 * Shows one survey question at a time inside the dashboard activity, collects the answer and posts
 * it, then shows the next question that comes back. Question loads and answers both go through
 * sendAnswer, which builds form parameters and starts a QuestionLoadTask; that task parses the
 * JSON reply, builds option buttons or a text box for the question type, and may cover the
 * question with an ad panel. Answers are sent by holding the progress bar until ProgressAnimTask
 * fills it, or through the submit button for typed answers. selectedResponses, answerInput and
 * questionId are shared by the click handlers, the task callbacks and sendAnswer. onCreateView
 * must have bound the views before onActivityCreated starts the first load, because
 * resetQuestionViews and the tasks use them.
 */
package in.opinionated.app.ux;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pollfish.main.PollFish;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by UserDashboardApr: every call to the activity casts getActivity() to that type,
 * so another host would throw ClassCastException.
 */
public final class SurveyFragment extends Fragment {
    private TextView authorView;
    private String authorName;
    private String question;
    private String authorUrl;
    private ImageView imageView;
    private ProgressBar imageProgress;
    Button submitButton;
    /**
     * Non-null only from when a type 3 question builds the box until that answer is sent; the
     * submit button and the hold handler both test it for null to tell a typed answer from a
     * tapped option.
     */
    EditText answerInput;
    private int responseCount;
    /**
     * Set from the reply's qid on each load and sent back as qid with the answer to that question.
     */
    private String questionId;
    TextView instructionText;
    /**
     * Read from the fragment arguments and sent as opid with every request.
     */
    private String opId;
    TextView questionView;
    LinearLayout responsesLayout;
    private String hashKey;
    LinearLayout adLayout;
    public Button videoAdButton;
    public Button pollfishButton;
    private TextView adText;
    ProgressBar loadProgress;
    /**
     * Reset to true by resetQuestionViews and set false once any option button is tapped.
     */
    boolean selectable = true;
    /**
     * Response ids chosen for the current question. sendAnswer empties the list it is given after
     * joining it, and each question reply clears it again.
     */
    ArrayList<String> selectedResponses;
    /**
     * Read by onPrepareOptionsMenu to show or hide the refresh item; only a view-only (type 0)
     * question sets it true.
     */
    private boolean showRefresh;
    /**
     * Rebuilt for each type 1 or 2 question so a single-choice tap can recolor every sibling
     * button.
     */
    ArrayList<Button> responseButtons;

    /**
     * Character cap for typed answers, applied through InputFilter.LengthFilter on the answer box.
     */
    private int maxLength = 500;

    /**
     * The reply's ad_setting value: "1" enables only the video button, "2" only the Pollfish
     * button, anything else both.
     */
    private String adSetting;
    /**
     * True when ad_setting lets the video ad be used, that is any value but "2"; public, so
     * readable from outside the fragment.
     */
    public boolean adEnabled;
    private String adMessage;

    private boolean flagDisabled = false;
    /**
     * Starts at 6 and grows by one in each QuestionLoadTask.onPreExecute.
     */
    private int loadCount = 6;


    /**
     * Posts only the opid through SurveySubmitTask, then clears the screen and shows the activity
     * loader at once without waiting for the post. When the post returns HTTP 200 the task
     * requests the next question through sendAnswer; on failure nothing further is sent.
     */
    public void submitResponse() {
        //adapter message is false- so survey completed submit the set
        HashMap<String, String> submitParams = new HashMap<String, String>();
        submitParams.put("opid", opId);
        new SurveySubmitTask(submitParams).execute();

        if (getActivity() != null) {
            ((UserDashboardApr) getActivity()).setHeaderImage(null);
            ((UserDashboardApr) getActivity()).showLoader();
        }
        resetQuestionViews();
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after onCreateView, so every view resetQuestionViews touches is already bound.
     * getArguments() must be non-null and carry an opId, since it is read without a check.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        resetQuestionViews();
        opId = getArguments().getString("opId");
        // The stored long becomes its decimal string through concatenation, so 12345 turns into
        // "12345".
        hashKey = "" + MyAppUtility.getInstance().readLong("DBPerfsFile", "hash_key");
        // isAnswer 0 asks for the first question without sending any answer.
        sendAnswer(0, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_survey, container, false);

        questionView = (TextView) view.findViewById(R.id.question_view);
        authorView = (TextView) view.findViewById(R.id.authorView);
        responsesLayout = (LinearLayout) view.findViewById(R.id.responsesLayout);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageProgress = (ProgressBar) view.findViewById(R.id.imageProgress);
        submitButton = (Button) view.findViewById(R.id.submitButton);
        loadProgress = (ProgressBar) view.findViewById(R.id.loadProgress);
        instructionText = (TextView) view.findViewById(R.id.adWatchInstruction);
        adLayout = (LinearLayout) view.findViewById(R.id.adOptionsLayout);
        videoAdButton = (Button) view.findViewById(R.id.videoAdButton);
        pollfishButton = (Button) view.findViewById(R.id.pollfishButton);
        adText = (TextView) view.findViewById(R.id.adText);
        // The ad panel starts hidden; only a question reply whose ad field is not "no" shows it.
        adLayout.setVisibility(View.GONE);
        videoAdButton.setEnabled(false); //keep disabled by default

        pollfishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the SDK call so repeated taps cannot start it twice.
                pollfishButton.setEnabled(false);
                if (getActivity() != null) {
                    UserDashboardApr dashboard = (UserDashboardApr) getActivity();
                    // Starts the survey SDK on the dashboard activity with custom mode on and
                    // release mode off, then hides its panel straight away.
                    PollFish.initWith(dashboard,
                            new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY").customMode(true)
                            .releaseMode(false).build());
                    PollFish.hide();
                }
            }
        });

        videoAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is shown only once it has finished loading; otherwise the tap does
                // nothing and the button stays enabled for another try.
                if (((UserDashboardApr) getActivity()).rewardedVideoAd.isLoaded()) {
                    videoAdButton.setEnabled(false); //disabled once clicked
                    ((UserDashboardApr) getActivity()).rewardedVideoAd.show();
                }
            }
        });

        selectedResponses = new ArrayList<String>();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while a type 3 answer box exists; with no box the tap is ignored.
                if (answerInput != null) {
                    // The text is read here, before resetQuestionViews blanks the box, so the
                    // captured String still holds the answer.
                    String answer = answerInput.getText().toString();
                    if (answer != null && !answer.isEmpty()) {
                        if (getActivity() != null) {
                            ((UserDashboardApr) getActivity()).setHeaderImage(null);
                            ((UserDashboardApr) getActivity()).showLoader();
                        }
                        resetQuestionViews();
                        selectedResponses.clear();
                        selectedResponses.add(answer);
                        sendAnswer(1, selectedResponses, questionId);
                        // Cleared last so the next question's hold handler takes the tapped-option
                        // path unless a new box is built.
                        answerInput = null;
                    } else {
                        Toast.makeText(getActivity(), "Please add a response!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        // Doubles as the hold-to-submit control: its 0 to 100 scale matches the 100 one-step
        // increments of ProgressAnimTask.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        // A long press starts the fill only when there is something to send, either a tapped
        // option or typed text. Returning false leaves the event unconsumed.
        progressBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectedResponses.isEmpty() || (answerInput != null && answerInput.getText().length() > 0)) {
                    progressTask = new ProgressAnimTask();
                    progressTask.execute();

                } else {
                    Toast.makeText(getActivity(), "Please add a response!", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

        // Lifting the finger at any point resets the bar and cancels a running fill, so the answer
        // goes out only if the press is held until the fill reaches 100. Returning false keeps the
        // bar's own touch handling, which is what detects the long press.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        progressBar.setProgress(0);
                        if (progressTask != null && !progressTask.isCancelled()) {
                            // cancel(true) interrupts the sleeping worker; the
                            // InterruptedException is caught in doInBackground and the loop then
                            // stops on isCancelled.
                            progressTask.cancel(true);
                        }
                        break;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Builds form parameters and starts a QuestionLoadTask; isAnswer 0 asks for a question, any
     * other value also sends rid and qid. With no network nothing is sent, so the screen stays as
     * it was reset. For responses ["12", "15"] the loop yields rid "12,15"; a null or empty list
     * sends rid as an empty string.
     */
    public void sendAnswer(int isAnswer, ArrayList<String> responses, String questionId) {
        if (MyAppUtility.isNetworkAvailable(getActivity())) {
            HashMap<String, String> params = new HashMap<String, String>();
            if (isAnswer == 0) {
                params.put("opid", opId);
                params.put("appkey", "YOUR_APP_KEY");
                String pushId = MyAppUtility.getInstance().readString("DBPerfsFile", "pushid");
                // pushid is sent only when one has been stored.
                if (pushId != null) {
                    params.put("pushid", pushId);
                }
            } else {
                String responseVal = "";
                params.put("opid", opId);
                params.put("appkey", "YOUR_APP_KEY");
                if (responses != null && !responses.isEmpty()) {
                    for (String id : responses) {
                        // A comma goes before every id but the first, found by responseVal still
                        // being empty.
                        if (!responseVal.isEmpty())
                            responseVal += ",";
                        responseVal += id;
                    }
                }
                String pushId = MyAppUtility.getInstance().readString("DBPerfsFile", "pushid");
                if (pushId != null) {
                    params.put("pushid", pushId);
                }
                params.put("rid", responseVal);
                params.put("qid", questionId);
                // The caller's list is emptied after joining; callers pass the shared
                // selectedResponses, so this also clears the current selection.
                if (responses != null) {
                    responses.clear();
                }
            }
            // The reply is handled in QuestionLoadTask.onPostExecute, which renders the next
            // question.
            new QuestionLoadTask(params).execute();
        }
    }

    /**
     * Hides and empties every question view and zeroes the hold bar ahead of the next load.
     * Requires onCreateView to have bound the views, progressBar included.
     */
    public void resetQuestionViews() {
        authorView.setVisibility(View.GONE);
        questionView.setVisibility(View.GONE);
        // Restores the placeholder text, which is what a failed load leaves on screen.
        questionView.setText("Question: ");
        responsesLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        imageProgress.setVisibility(View.GONE);
        // Drops the option buttons, dividers and any answer box built for the previous question;
        // answerInput keeps pointing at a detached box.
        responsesLayout.removeAllViews();
        submitButton.setVisibility(View.GONE);
        if (answerInput != null) {
            answerInput.setVisibility(View.GONE);
            answerInput.setText("");
        }
        // Cleared again so the next question starts with no option tapped.
        selectable = true;
        progressBar.setProgress(0);
    }

    ProgressBar progressBar;
    /**
     * The fill task most recently started; the touch listener cancels it when the finger lifts.
     */
    ProgressAnimTask progressTask;

    /**
     * Applies progress updates posted from ProgressAnimTask's worker thread. A Handler built
     * without arguments binds to the Looper of the thread that constructs the fragment. what 0
     * resets the bar and what 1 sets it to arg1.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progressBar.setProgress(0);
                    break;
                case 1:
                    progressBar.setProgress(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Fills progressBar from its current value to 100 in steps of 1, and on completion submits
     * whatever answer is pending.
     */
    public final class ProgressAnimTask extends AsyncTask<Void, Void, Void> {

        int progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the main thread before the worker starts, so the fill continues from where
            // the bar stands.
            progress = progressBar.getProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Covers a cancel that lands before the loop starts by resetting the bar.
            if (isCancelled()) {
                Message m = new Message();
                m.what = 0;
                handler.sendMessage(m);
            }

            while (progress < 100 && !isCancelled()) {
                progress += 1;
                Message m = new Message();
                m.what = 1;
                m.arg1 = progress;
                handler.sendMessage(m);
                // This is just to make the progress visible
                try {
                    // From 0 the loop runs 100 times, so a full fill takes at least 500 ms of
                    // holding.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sends only when the fill reached 100 without a cancel. A tapped selection with no
            // answer box sends that selection; an answer box sends its text, or shows a toast when
            // blank; otherwise nothing was chosen and a toast asks for a choice.
            if (progress >= 100 && !isCancelled()) {
                if (!selectedResponses.isEmpty() && answerInput == null) {
                    if (getActivity() != null) {
                        ((UserDashboardApr) getActivity()).setHeaderImage(null);
                        ((UserDashboardApr) getActivity()).showLoader();
                    }
                    resetQuestionViews();
                    sendAnswer(1, selectedResponses, questionId);
                } else if (answerInput != null) {
                    // Text is read before resetQuestionViews blanks the box, and answerInput is
                    // nulled after sending so a later hold does not take this branch.
                    String answer = answerInput.getText().toString();
                    if (answer != null && !answer.isEmpty()) {
                        if (getActivity() != null) {
                            ((UserDashboardApr) getActivity()).setHeaderImage(null);
                            ((UserDashboardApr) getActivity()).showLoader();
                        }
                        resetQuestionViews();
                        selectedResponses.clear();
                        selectedResponses.add(answer);
                        sendAnswer(1, selectedResponses, questionId);
                        answerInput = null;

                    } else {
                        Toast.makeText(getActivity(), "Please add a response!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Please select a response!", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // R.menu.main must contain refresh_action, which onPrepareOptionsMenu looks up.
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu call, so the refresh item follows
        // showRefresh as set by the latest reply.
        super.onPrepareOptionsMenu(menu);
        MenuItem refreshItem = menu.findItem(R.id.refresh_action);
        if (!showRefresh) {
            refreshItem.setVisible(false);
        } else {
            refreshItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Requests a fresh question without an answer and hides refresh again until another
            // view-only question turns it on.
            case R.id.refresh_action:
                //forced to get a new set
                sendAnswer(0, null, null);
                showRefresh = false;
                if (getActivity() != null) {
                    // Makes onPrepareOptionsMenu run again so the item disappears at once.
                    getActivity().invalidateOptionsMenu();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts its parameters as a form body to the postsurvey path on the app's host. The result is
     * true only for HTTP 200; any I/O or TLS setup failure yields false.
     */
    public final class SurveySubmitTask extends AsyncTask<Object, Object, Object> {
        StringBuffer responseBuffer = new StringBuffer("");
        HashMap<String, String> params;
        int responseCode;

        public SurveySubmitTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            return postSurvey();
        }

        private Boolean postSurvey() {
            try {
                MyAppUtility appUtility = MyAppUtility.getInstance();
                String surveyUrl = appUtility.getResources().getString(R.string.postsurvey);
                String urlEndPoint = "https://" + appUtility.getHost() + surveyUrl;
                String postParams = MyAppUtility.encodeParams(params);

                // Drops one trailing ampersand left by the encoder, so "opid=7&" becomes "opid=7";
                // an empty string is left as it is.
                if (postParams != null && postParams.length() != 0) {
                    if (postParams.substring(postParams.length() - 1).equalsIgnoreCase("&")) {
                        postParams = postParams.substring(0, postParams.length() - 1);
                    }
                }
                // The connection comes from MyAppUtility; this call is the one that can throw the
                // certificate, algorithm and key store exceptions caught below.
                HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(urlEndPoint);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body is written as UTF-8, and the writer and stream are closed before the
                // status is read.
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(postParams);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // getResponseCode completes the request; a status other than 200 returns false
                // without reading the body.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // Lines are joined without separators, so line breaks in the reply are lost.
                    while ((line = reader.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                    reader.close();
                    connection.disconnect();
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                // Each failure is printed and falls through to return false.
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
            return false;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate((Integer[]) progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean from doInBackground. On success the next question is requested
            // with the current selectedResponses and questionId.
            Boolean success = (Boolean) result;
            if (success) {
                sendAnswer(1, selectedResponses, questionId);
            }
        }

    }

    /**
     * Posts the question request to the profile URL from MyAppUtility and renders the reply; the
     * network steps are the same as in SurveySubmitTask.
     */
    public final class QuestionLoadTask extends AsyncTask<Object, Object, Object> {
        HashMap<String, String> params;
        StringBuffer responseBuffer = new StringBuffer("");
        int responseCode;


        public QuestionLoadTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before each request.
            loadCount++;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            return fetchQuestion();
        }

        private Boolean fetchQuestion() {

            try {
                String urlEndPoint = MyAppUtility.getInstance().getProfileUrl();
                String postParams = MyAppUtility.encodeParams(params);

                // Same trailing ampersand trim as in SurveySubmitTask.
                if (postParams != null && postParams.length() != 0) {
                    if (postParams.substring(postParams.length() - 1).equalsIgnoreCase("&")) {
                        postParams = postParams.substring(0, postParams.length() - 1);
                    }
                }
                HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(urlEndPoint);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(postParams);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                    reader.close();
                    connection.disconnect();
                    return true;
                } else {
                    return false;
                }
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
            return false;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate((Integer[]) progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            // These changes run even when the request failed, so a failed load shows the
            // placeholder question text with no options.
            responsesLayout.setVisibility(View.VISIBLE);
            questionView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            loadProgress.setVisibility(View.GONE);
            selectedResponses.clear();
            if (success) {
                // An empty body is skipped. A missing JSON key throws JSONException, caught at the
                // end, which leaves the screen as far as it had got.
                if (responseBuffer != null && !responseBuffer.toString().equalsIgnoreCase("")) {
                    try {
                        JSONObject messageObject = new JSONObject(responseBuffer.toString());
                        questionId = messageObject.getString("qid");
                        authorName = messageObject.getString("author_name");
                        authorUrl = messageObject.getString("author_url");
                        // version is the minimum versionCode, compared as an integer with the
                        // installed app's versionCode.
                        String minVersion = messageObject.getString("version");
                        String qtype = messageObject.getString("type");
                        if (getActivity() != null && minVersion != null) {
                            PackageManager pm = getActivity().getPackageManager();
                            PackageInfo pInfo = null;

                            try {
                                pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e1) {
                                e1.printStackTrace();
                            }
                            if (pInfo != null) {
                                int version = pInfo.versionCode;
                                int versionRequired = Integer.parseInt(minVersion);
                                // With version "42" and an installed versionCode of 40 this branch
                                // runs; "40" or lower does not.
                                if (versionRequired > version) {
                                    //show dialog to redirect
                                    authorName = "no";
                                    submitButton.setVisibility(View.GONE);
                                    showRefresh = false;
                                    questionView.setVisibility(View.GONE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.update_title).setMessage(R.string.update_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The market URI opens this package's store listing,
                                            // and the activity is finished after it starts.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.opinionated.app"));
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    }).create().show();
                                    qtype = "99";
                                }
                            }
                        }

                        // The reply can also carry author_name "no" to hide this block, question
                        // text included.
                        if (!authorName.equalsIgnoreCase("no")) {
                            authorView.setVisibility(View.VISIBLE);
                            String text = "Shared by " + authorName;
                            authorView.setText(text);
                            // Turns the author name inside authorView into a link to authorUrl.
                            MyAppUtility.getInstance().addLinkUrl(authorView, authorName, authorUrl);

                            question = messageObject.getString("question");
                            questionView.setVisibility(View.VISIBLE);
                            questionView.setText(question);

                            String image = messageObject.getString("image");
                            // With an image, revealContent waits for ImageLoadTask to deliver the
                            // bitmap; without one it is called now with null.
                            if (!image.equalsIgnoreCase("no")) {
                                // THREAD_POOL_EXECUTOR runs the download beside other AsyncTasks
                                // instead of queueing it behind them on the serial executor.
                                new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{image});
                            } else {

                                if (getActivity() != null) {
                                    ((UserDashboardApr) getActivity()).revealContent(null);
                                }
                            }
                        }
                        /*
                         * Type 0 - No response allowed
                         * Type 1 - Single response allowed
                         * Type 2 - Multiple response allowed
                         * Type 3 - Accept user comments
                         */
                        if (qtype.equalsIgnoreCase("1")) {
                            // Single choice: each response becomes a full-width button followed by
                            // a thin divider view, and tapping one makes its rid the only entry in
                            // selectedResponses.
                            progressBar.setVisibility(View.VISIBLE);
                            instructionText.setVisibility(View.VISIBLE);
                            instructionText.setText("Select any one option");
                            submitButton.setVisibility(View.GONE);
                            // Refresh is hidden because this question expects an answer.
                            showRefresh = false;
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();


                            // Each element must carry rid and wording; CRLF pairs are stripped
                            // from the wording before it is shown.
                            JSONArray responseArray = messageObject.getJSONArray("responses");
                            responseButtons = new ArrayList<Button>();
                            if (getActivity() != null) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                HashMap<Button, String> buttonWordings = new HashMap<Button, String>();
                                for (int index = 0; index < responseArray.length(); index++) {
                                    final Button button = new Button(getActivity());
                                    final View dummyView = new View(getActivity());
                                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            getActivity().getResources().getDimensionPixelSize(R.dimen.line_height));
                                    dummyView.setLayoutParams(viewParams);
                                    dummyView.setBackgroundColor(Color.parseColor("#F3ECFC"));

                                    JSONObject responseObject = responseArray.getJSONObject(index);
                                    final String responseId = responseObject.getString("rid");
                                    String wording = responseObject.getString("wording").replaceAll("\r\n", "");

                                    responseButtons.add(button);


                                    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    button.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.edittext_button_horizontal_margin), 0, getActivity().getResources().getDimensionPixelSize(R.dimen.edittext_button_horizontal_margin), 0);
                                    button.setBackground(getActivity().getResources().getDrawable(R.drawable.blue_button));
                                    button.setTextSize(17);
                                    button.setText(wording);
                                    button.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                    // A null transformation method shows the wording's own case
                                    // instead of the button's default all-caps style.
                                    button.setTransformationMethod(null);
                                    button.setTextColor(getActivity().getResources().getColor(R.color.black));
                                    // The tag under the progress_bar id is the selection flag, "0"
                                    // for off; single choice sets it but tracks the choice by
                                    // color and selectedResponses.
                                    button.setTag(R.id.progress_bar, "0");
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Recolors every button, green with white text for the
                                            // tapped one and blue with black text for the rest, so
                                            // exactly one looks selected and selectedResponses
                                            // holds only its rid.
                                            for (Button responseButton : responseButtons) {
                                                if (responseButton == button) {
                                                    //selected one
                                                    responseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.green_button));
                                                    responseButton.setTextColor(Color.WHITE);
                                                    selectedResponses.clear();
                                                    selectedResponses.add(responseId);

                                                } else {
                                                    responseButton.setTextColor(getActivity().getResources().getColor(R.color.black));
                                                    responseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.blue_button));

                                                }
                                            }
                                            if (selectedResponses.size() != 0) {
                                                instructionText.setText("HOLD here to submit");
                                            } else {
                                                instructionText.setText("Select any one option");
                                            }
                                            selectable = false;

                                        }
                                    });


                                    buttonWordings.put(button, wording);

                                    button.setLayoutParams(params);


                                    // Each button is added with its divider, so responsesLayout
                                    // holds two children per response.
                                    responsesLayout.addView(button);
                                    responsesLayout.addView(dummyView);
                                }
                            }

                        } else if (qtype.equalsIgnoreCase("2")) {
                            // Multiple choice: same layout as type 1, but each tap toggles only
                            // the tapped button and adds or removes its rid.
                            progressBar.setVisibility(View.VISIBLE);
                            instructionText.setVisibility(View.VISIBLE);
                            instructionText.setText("Select one or more option");
                            submitButton.setVisibility(View.GONE);
                            showRefresh = false;
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();

                            JSONArray responseArray = messageObject.getJSONArray("responses");
                            responseButtons = new ArrayList<Button>();
                            if (getActivity() != null) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                HashMap<Button, String> buttonWordings = new HashMap<Button, String>();
                                for (int index = 0; index < responseArray.length(); index++) {
                                    final Button button = new Button(getActivity());
                                    final View dummyView = new View(getActivity());
                                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            getActivity().getResources().getDimensionPixelSize(R.dimen.line_height));
                                    dummyView.setLayoutParams(viewParams);
                                    dummyView.setBackgroundColor(Color.parseColor("#F3ECFC"));

                                    JSONObject responseObject = responseArray.getJSONObject(index);
                                    final String responseId = responseObject.getString("rid");
                                    String wording = responseObject.getString("wording").replaceAll("\r\n", "");

                                    responseButtons.add(button);


                                    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    button.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.edittext_button_horizontal_margin), 0, getActivity().getResources().getDimensionPixelSize(R.dimen.edittext_button_horizontal_margin), 0);
                                    button.setBackground(getActivity().getResources().getDrawable(R.drawable.blue_button));
                                    button.setTextSize(17);
                                    button.setText(wording);
                                    button.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                    button.setTransformationMethod(null);
                                    button.setTextColor(getActivity().getResources().getColor(R.color.black));
                                    button.setTag(R.id.progress_bar, "0");
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //add to response array and select color
                                            Object selectedObject = button.getTag(R.id.progress_bar);
                                            // Tag "1" means selected and a tap flips it; tapping
                                            // rids 3, then 5, then 3 again leaves ["5"].
                                            if (selectedObject != null) {
                                                if (selectedObject.toString().equalsIgnoreCase("1")) {
                                                    //already selected deselect
                                                    button.setBackground(getActivity().getResources().getDrawable(R.drawable.blue_button));
                                                    button.setTag(R.id.progress_bar, "0");
                                                    // remove(Object) deletes the first equal string,
                                                    // matching the single add made when the button was
                                                    // selected.
                                                    selectedResponses.remove(responseId);
                                                } else {
                                                    //needs to select it
                                                    button.setBackground(getActivity().getResources().getDrawable(R.drawable.green_button));
                                                    selectedResponses.add(responseId);
                                                    button.setTag(R.id.progress_bar, "1");
                                                }
                                            }
                                            if (selectedResponses.size() != 0) {
                                                instructionText.setText("HOLD here to submit");
                                            } else {
                                                instructionText.setText("Select any one option");
                                            }
                                            selectable = false;
                                        }
                                    });


                                    buttonWordings.put(button, wording);

                                    button.setLayoutParams(params);


                                    responsesLayout.addView(button);
                                    responsesLayout.addView(dummyView);
                                }
                            }
                        } else if (qtype.equalsIgnoreCase("0")) {
                            //view only no response allowed
                            submitButton.setVisibility(View.GONE);
                            // Refresh is offered because this question takes no answer, so it is
                            // the way to fetch another one.
                            showRefresh = true;
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                            progressBar.setVisibility(View.GONE);
                            instructionText.setVisibility(View.GONE);
                        } else if (qtype.equalsIgnoreCase("3")) {
                            //description type
                            if (getActivity() != null) {
                                // Free text: builds an answer box whose text is sent on hold; the
                                // filters set up below cap its length and limit the characters it
                                // accepts.
                                progressBar.setVisibility(View.VISIBLE);
                                instructionText.setVisibility(View.VISIBLE);
                                instructionText.setText("Enter your answer");
                                submitButton.setVisibility(View.GONE);
                                showRefresh = false;
                                getActivity().invalidateOptionsMenu();
                                // Zeroed for each new free-text question.
                                responseCount = 0;
                                // Fixed 500 px height, with setMinHeight keeping at least 400 px.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 500);
                                answerInput = new EditText(getActivity());
                                answerInput.setBackground(getActivity().getResources().getDrawable(R.drawable.edittext_square_disabled_background));
                                answerInput.setGravity(Gravity.LEFT | Gravity.TOP);
                                answerInput.setTextColor(getActivity().getResources().getColor(R.color.black));
                                answerInput.setMinHeight(400);
                                answerInput.setPadding(30, 20, 30, 20);
                                answerInput.setTextSize(22);
                                MyAppUtility.getInstance().applyTypeface(answerInput);
                                answerInput.setLayoutParams(params);
                                answerInput.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Only afterTextChanged acts: the prompt switches to the
                                        // hold hint once text exists and back when the box is
                                        // emptied.
                                        if (answerInput.getText().length() != 0) {
                                            instructionText.setText("hold here to submit");
                                        } else {
                                            instructionText.setText("Enter your answer");
                                        }
                                    }
                                });
                                // Collects every code 0 to 255 except letters, digits, space,
                                // comma, colon and underscore: the characters the filter below
                                // rejects.
                                String blockedCharacters = "";
                                //this is base character which need to be filtered
                                for (int i = 0; i < 256; i++) {
                                    // The kept codes are 65 to 90 (A to Z), 97 to 122 (a to z), 48
                                    // to 57 (0 to 9), and 32, 44, 58 and 95 for space, comma,
                                    // colon and underscore; the loop lists no code above 255.
                                    if ((i >= 65 && i < 91) || (i >= 97 && i < 123) || (i >= 48 && i < 58) || i == 32 || i == 44 || i == 58 || i == 95) {
                                        //alpha numeric space comma colon underscore
                                    } else {
                                        //rest
                                        blockedCharacters += (char) i;
                                    }
                                }
                                // Copied into a final local so the anonymous filter can capture
                                // it.
                                final String blockedChars = blockedCharacters;
                                InputFilter filter = new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                        // Returning "" drops the inserted text, and null keeps it
                                        // as typed. Each inserted character is checked, so a
                                        // pasted chunk with any rejected character is dropped.
                                        for (int i = start; i < end; i++) {
                                            if (blockedChars.indexOf(source.charAt(i)) >= 0) {
                                                return "";
                                            }
                                        }
                                        return null;
                                    }
                                };
                                // Filters run in array order, so the length cap is applied before
                                // the character check.
                                InputFilter[] filters = new InputFilter[2];
                                filters[0] = new InputFilter.LengthFilter(maxLength);
                                filters[1] = filter;
                                answerInput.setFilters(filters);
                                // Added to responsesLayout, so removeAllViews in
                                // resetQuestionViews detaches it along with the option buttons.
                                responsesLayout.addView(answerInput);
                            }
                        }
                        //setting ad_setting and text
                        if (getActivity() != null) {
                            ((UserDashboardApr) getActivity()).revealContent(null);
                            // ad "no" means no ad panel; any other text is shown, and ad_setting
                            // then picks which of the two ad buttons is enabled.
                            adMessage = messageObject.getString("ad");
                            if (!adMessage.equalsIgnoreCase("no")) {
                                adText.setText(adMessage);
                                adSetting = messageObject.getString("ad_setting");
                                if (adSetting.equalsIgnoreCase("1")) {
                                    videoAdButton.setEnabled(true);
                                    adEnabled = true;
                                    pollfishButton.setEnabled(false);
                                } else if (adSetting.equalsIgnoreCase("2")) {
                                    videoAdButton.setEnabled(false);
                                    pollfishButton.setEnabled(true);
                                    adEnabled = false;
                                } else {
                                    videoAdButton.setEnabled(true);
                                    pollfishButton.setEnabled(true);
                                    adEnabled = true;
                                }
                                if (getActivity() != null) {
                                    //hide all views and show a lin layout
                                    responsesLayout.setVisibility(View.INVISIBLE);
                                    questionView.setVisibility(View.INVISIBLE);
                                    submitButton.setVisibility(View.GONE);
                                    loadProgress.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    instructionText.setVisibility(View.INVISIBLE);

                                    adLayout.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // Hidden again so a panel left from an earlier question does not
                                // cover this one.
                                adLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException exception) {
                        // The stack trace is printed and nothing else is shown, so the loader
                        // stays as it was unless revealContent already ran.
                        exception.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Downloads and decodes the question image off the main thread, then hands the bitmap, or
     * null, to the activity's revealContent.
     */
    public final class ImageLoadTask extends AsyncTask<Object, Object, Object> {
        Bitmap bm = null;

        @Override
        protected Bitmap doInBackground(Object... args) {
            // executeOnExecutor was given a String[], which arrives as the Object varargs array
            // itself, so the cast back succeeds.
            return decodeImage((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null bitmap, from a failed download or decode, is passed on as it is.
            Bitmap bitmap = (Bitmap) result;
            super.onPostExecute(bitmap);
            if (getActivity() != null) {
                ((UserDashboardApr) getActivity()).revealContent(bitmap);
            }
        }

        /**
         * Opens the URL, casts its content to an InputStream and decodes it. An IOException is
         * swallowed and leaves bm null, as does data BitmapFactory cannot decode.
         */
        private Bitmap decodeImage(String... urls) {
            String imageUrl = urls[0];
            // "no" is the reply's marker for a question without an image.
            if (imageUrl.equalsIgnoreCase("no")) {
                return null;
            }
            try {
                InputStream in = null;
                URL url = new URL(imageUrl);
                in = (InputStream) url.getContent();

                bm = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
            }
            return bm;
        }
    }

}
