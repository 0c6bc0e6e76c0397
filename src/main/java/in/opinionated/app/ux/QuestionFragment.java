/*
 * Shows one question at a time from the server and sends the user's answer back, then shows the
 * next question the server returns. requestQuestion posts the operation id, and for answers also
 * the chosen ids or typed text, through a FetchQuestionTask. That task's onPostExecute parses the
 * JSON reply and, by question type, builds radio buttons, check boxes, a text box or nothing.
 * Answer listeners fill the shared responseIds list. The submit button, or holding the progress
 * bar until ProgressTask fills it through the handler, turns that list into the next request.
 * resetViews runs before each new question so the old controls are removed, and server errors or a
 * lost network set maintenance mode and close the host activity.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a UserDashboardApr activity, since several paths cast getActivity() to it, and
 * must have an "opId" argument before onActivityCreated runs.
 */
public final class QuestionFragment extends Fragment {
    private TextView questionView;
    private TextView sharedByView;
    private Button submitButton;
    private LinearLayout responsesLayout;
    /**
     * Read from the arguments and sent as "opid" with every request.
     */
    private String operationId;
    private String hashKey;
    /**
     * The "qid" of the question on screen; answers are sent with it.
     */
    private String questionId;
    private String authorName;
    private String authorUrl;
    /**
     * Drives the next_question menu item in onPrepareOptionsMenu; only a type "0" question sets it
     * to true.
     */
    private boolean showMenuItem;
    private ImageView imageView;
    private ProgressBar loadingProgress;
    private ProgressBar imageProgress;
    /**
     * Set when a type "3" question is built and set back to null once its text is sent; submit and
     * ProgressTask use null versus non-null to choose between selected ids and typed text.
     */
    private EditText customEditText;
    private int responseCount;
    /**
     * Holds the chosen "rid" values, or the typed answer as its one element; listeners add and
     * remove, onPostExecute clears it when a reply arrives, and requestQuestion clears it after
     * joining it.
     */
    ArrayList<String> responseIds;
    /**
     * Set to false by any answer listener and back to true by resetViews.
     */
    boolean resetPending = true;
    private int maxLength = 500;          // edit here to change max length
    private boolean answered = false;
    private ProgressBar progressBar;
    /**
     * Created anew on each touch down on progressBar and cancelled on touch up.
     */
    ProgressTask progressTask;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.question_fragment_upr, container, false);
        this.questionView = ((TextView) view.findViewById(R.id.question));
        this.sharedByView = ((TextView) view.findViewById(R.id.shared_by_tv));
        this.responsesLayout = ((LinearLayout) view.findViewById(R.id.layout_main));
        this.imageView = ((ImageView) view.findViewById(R.id.question_image));
        this.imageProgress = ((ProgressBar) view.findViewById(R.id.image_progress));
        this.submitButton = ((Button) view.findViewById(R.id.submit_btn));
        this.loadingProgress = ((ProgressBar) view.findViewById(R.id.normal_progress));

        this.responseIds = new ArrayList<>();
        this.submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Selected ids win when no text box is showing, typed text is used when one is,
                // and otherwise the user gets a prompt.
                if (!responseIds.isEmpty() && customEditText == null) {
                    resetViews();
                    requestQuestion(1, responseIds, questionId);
                } else if (customEditText != null) {
                    // The text is read before resetViews, because resetViews empties
                    // customEditText.
                    final String responseString =  customEditText.getText().toString();
                    if(responseString!=null && !responseString.isEmpty() )  {
                        resetViews();
                        responseIds.clear();
                        // As the only element, the typed text becomes the "rid" value with no
                        // comma added.
                        responseIds.add(responseString);
                        requestQuestion(1, responseIds, questionId);
                        // Setting it to null switches the next submit back to selection mode.
                        customEditText = null;
                    }else {
                        Toast.makeText(getActivity(), "Please add a response!", Toast.LENGTH_SHORT).show();
                    }
                } else if (getActivity() != null) {

                    Toast.makeText(getActivity(), "Please select a response!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        // Holding the bar submits: down starts a ProgressTask that fills it, and up resets it and
        // cancels the task, so lifting early sends nothing.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        progressTask = new ProgressTask();
                        progressTask.execute();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        progressBar.setProgress(0);
                        if(!progressTask.isCancelled()){
                            // cancel(true) interrupts the task's sleep; a cancelled AsyncTask gets
                            // onCancelled instead of onPostExecute, so no answer is sent.
                            progressTask.cancel(true);
                        }
                    }
                }

                // Returning true consumes the down event, so the matching up event also reaches
                // this listener.
                return true;
            }
        });

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu and the other menu callbacks run for this fragment.
        setHasOptionsMenu(true);
        resetViews();
        // getArguments() must not be null here, or this line throws NullPointerException.
        this.operationId = getArguments().getString("opId");
        hashKey ="" +MyAppUtility.getInstance().readLong("DBPerfsFile", "hash_key");
        // Flag 0 asks for a question without sending an answer.
        requestQuestion(0, null, null);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.actionbar, menu);
    }
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.next_question);
        // invalidateOptionsMenu calls elsewhere make this run again, so changes to showMenuItem
        // show up.
        if(!showMenuItem){
            menuItem.setVisible(false);
        }else{
            menuItem.setVisible(true);
        }
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        if (item.getItemId() == R.id.next_question) {
            // Skips the current question; the request carries only the operation id.
            requestQuestion(0, null, null);
            // Stays hidden until another type "0" question sets it again.
            showMenuItem = false;
            if(getActivity()!=null)getActivity().invalidateOptionsMenu();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Downloads the question image on a pool thread and hands it to the host activity's header,
     * not to imageView.
     */
    public final class ImageLoadTask extends AsyncTask {
        Bitmap bitmap = null;


        private Bitmap loadBitmap(String... params) {

            String url = params[0];
            try {
                // The server sends "no" instead of a URL when there is no image.
                if (url.equalsIgnoreCase("no")) return null;
                InputStream ins = (InputStream) new URL(url).getContent();
                bitmap = BitmapFactory.decodeStream(ins);
                ins.close();
            } catch (IOException e) {
                // the image is optional; on failure none is shown
            }
            // An IOException leaves bitmap null, and onPostExecute treats that as no image.
            return bitmap;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadBitmap((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object bitmap) {
            super.onPostExecute((Bitmap) bitmap);
            // A null result leaves the header as it is.
            if (bitmap == null) return;
            if (getActivity() != null)
                ((UserDashboardApr) getActivity()).setHeaderImage((Bitmap) bitmap);
        }
    }

    /**
     * Posts params to the profile URL off the main thread, then turns the JSON reply into the
     * question and its answer controls on the main thread.
     */
    public final class FetchQuestionTask extends AsyncTask {
        int responseCode;
        /**
         * Holds the whole reply body; postRequest appends its lines without line breaks.
         */
        StringBuffer responseBuffer = new StringBuffer("");
        HashMap<String, String> params;

        @Override
        protected final void onPostExecute(Object success) {

            final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
            // These views are shown before success is checked, so after a failed request they
            // appear in the state resetViews left.
            responsesLayout.setVisibility(View.VISIBLE);
            questionView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            // A new reply drops any earlier selection; ids come back only through the new
            // controls' listeners.
            responseIds.clear();
            if ((Boolean) success) {
                // A 200 reply with an empty body leaves the views empty and does not change
                // maintenance mode.
                if (responseBuffer == null || responseBuffer.toString().equalsIgnoreCase("")) {
                    return;
                }


                try {
                    // If a key is missing, getString throws JSONException and the rest of the
                    // parsing is skipped.
                    JSONObject jsonObject = new JSONObject(responseBuffer.toString());
                    questionId = jsonObject.getString("qid");
                    authorName = jsonObject.getString("author_name");
                    authorUrl = jsonObject.getString("author_url");
                    String appVersion = jsonObject.getString("version");
                    String questionType = jsonObject.getString("type");

                    if (getActivity() != null && appVersion != null) {
                        PackageInfo pinfo = null;
                        PackageManager pm = getActivity().getPackageManager();
                        try {
                            pinfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (pinfo != null) {
                            int versionCode = pinfo.versionCode;
                            // The server version is compared as an integer with the installed
                            // versionCode: "12" against 11 shows the update dialog, and "11"
                            // against 11 does not.
                            if (Integer.parseInt(appVersion) > versionCode) {
                                // Author "no" and type "99" make the later code skip the question
                                // text, the image and every answer branch, since no branch matches
                                // "99".
                                authorName = "no";
                                questionType = "99";
                                submitButton.setVisibility(View.GONE);
                                showMenuItem = false;
                                questionView.setVisibility(View.GONE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.update_title).setMessage(R.string.update_message)

                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                // OK opens the app's store page by package id and
                                                // closes the host activity.
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse("market://details?id=in.opinionated.app"));
                                                startActivity(i);
                                                getActivity().finish();
                                            }
                                        }).create()
                                        .show();

                            }

                        }
                    }

                    final String questionImageUrl;
                    // An author of "no" means no shared-by line, question text or image is shown.
                    if (!authorName.equalsIgnoreCase("no")) {
                        sharedByView.setVisibility(View.VISIBLE);
                         String message= "Shared by " + authorName;
                        sharedByView.setText(message);

                        //adding a link to the author name
                        MyAppUtility.getInstance().addLinkUrl(sharedByView,authorName,authorUrl);
                        final String questionString = jsonObject.getString("question");

                        questionView.setVisibility(View.VISIBLE);
                        questionView.setText(questionString);
                        // The image value may be "no", which ImageLoadTask turns into no image.
                        questionImageUrl = jsonObject.getString("image");
                        (new ImageLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{questionImageUrl});

                    }


                    // Type "1" is single choice; the submit button is hidden, so the answer is
                    // sent by holding the progress bar.
                    if (questionType.equalsIgnoreCase("1")) {
                        submitButton.setVisibility(View.GONE);
                        showMenuItem = false;
                        if (getActivity() != null) getActivity().invalidateOptionsMenu();
                        final JSONArray responses = jsonObject.getJSONArray("responses");
                        final ArrayList<LabeledRadioButton> radioButtons = new ArrayList<>();
                        if (getActivity() != null) {
                            // Every radio button shares these params: full width and 140 px tall.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
                            RadioGroup radioGroup = new RadioGroup(getActivity());
                            final HashMap<LabeledRadioButton, String> labelHashMap = new HashMap<>();

                            for (int i = 0; i < responses.length(); i++) {

                                final LabeledRadioButton radioButton = new LabeledRadioButton(getActivity());
                                // A 10 px white view after each button keeps a gap between rows.
                                final View view = new View(getActivity());
                                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10);
                                view.setLayoutParams(viewParams);
                                view.setBackgroundColor(Color.WHITE);
                                final JSONObject responseObject = responses.getJSONObject(i);
                                final String responseId = responseObject.getString("rid");
                                // CRLF pairs are removed from the wording, so "Yes\r\nplease"
                                // becomes "Yesplease".
                                final String wording = responseObject.getString("wording").replaceAll("\r\n", "");
                                radioButtons.add(radioButton);
                                radioButton.setBGForButton(0);
                                radioButton.setTextForButton(wording);
                                radioButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                radioButton.setTextColor(getActivity().getResources().getColor(R.color.grey_dark_trans));
                                // Checking adds this button's rid and unchecking removes it; both
                                // cases redraw the button in state 1 or 0 and set its wording
                                // again from labelHashMap.
                                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                        if (isChecked) {
                                            radioButton.getText().toString();
                                            radioButton.setBGForButton(1);
                                            radioButton.setTextForButton(labelHashMap.get(radioButton));
                                            responseIds.add(responseId);
                                        } else {
                                            radioButton.getText().toString();
                                            radioButton.setBGForButton(0);
                                            radioButton.setTextForButton(labelHashMap.get(radioButton));
                                            // remove(Object) drops the first equal string, so a
                                            // repeated rid is removed one copy at a time.
                                            responseIds.remove(responseId);
                                        }
                                        resetPending = false;

                                    }
                                });
                                radioButton.setLayoutParams(params);
                                radioGroup.addView(radioButton);
                                radioGroup.addView(view);
                                // Gives each listener its button's unchanged wording to set again
                                // after a state change.
                                labelHashMap.put(radioButton, wording);

                            }
                            responsesLayout.addView(radioGroup);
                        }
                    } else if (questionType.equalsIgnoreCase("2")) {
                        if (getActivity() != null) {
                            submitButton.setVisibility(View.VISIBLE);
                            showMenuItem = false;
                            getActivity().invalidateOptionsMenu();
                            final JSONArray responses = jsonObject.getJSONArray("responses");
                            final ArrayList<CheckBox> buttons = new ArrayList<>();
                            for (int i = 0; i < responses.length(); i++) {
                                final CheckBox checkBox = new CheckBox(getActivity());
                                final JSONObject responseObject = responses.getJSONObject(i);
                                final String responseId = responseObject.getString("rid");
                                final String wording = responseObject.getString("wording").replaceAll("\r\n", "");
                                MyAppUtility.getInstance().applyTypeface(checkBox);
                                checkBox.setTextSize(18);
                                checkBox.setPadding(10, 0, 0, 0);
                                checkBox.setTextColor(getActivity().getResources().getColor(R.color.grey_dark_trans));
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                        if (isChecked) {
                                            responseIds.add(responseId);
                                        } else {
                                            responseIds.remove(responseId);
                                        }
                                        resetPending = false;
                                    }
                                });
                                buttons.add(checkBox);
                                checkBox.setText(wording);
                                responsesLayout.addView(checkBox);

                            }

                        }

                    } else if (questionType.equalsIgnoreCase("0")) {
                        submitButton.setVisibility(View.GONE);
                        showMenuItem = true;
                        if (getActivity()!=null)getActivity().invalidateOptionsMenu();
                    } else if (questionType.equalsIgnoreCase("3")) {
                        if (getActivity() != null) {
                            submitButton.setVisibility(View.VISIBLE);
                            showMenuItem = false;
                            getActivity().invalidateOptionsMenu();
                            responseCount = 0;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    500);
                            customEditText = new EditText(getActivity());
                            customEditText.setBackground(getActivity().getResources().getDrawable(R.drawable.my_border));
                            customEditText.setGravity(Gravity.LEFT | Gravity.TOP);
                            customEditText.setTextColor(getActivity().getResources().getColor(R.color.grey_dark_trans));
                            customEditText.setMinHeight(400);
                            customEditText.setPadding(30, 20, 30, 20);
                            customEditText.setTextSize(22);
                            MyAppUtility.getInstance().applyTypeface(customEditText);
                            // The layout and the box share these params, so both are full width
                            // and 500 px tall until resetViews.
                            responsesLayout.setLayoutParams(params);
                            customEditText.setLayoutParams(params);

                            // The loop collects 190 of the 256 codes from 0 to 255, because 66 are
                            // allowed: 26 upper case, 26 lower case, 10 digits and the four marks.
                            String blockCharacterSet = "";

                            // every character except letters, digits, space, ',', ':' and '_' is blocked
                            for (int i = 0; i < 256; i++) {
                                if ((i >= 65 && i < 91) || (i >= 97 && i < 123) || (i >= 48 && i < 58) || i == 32 || i == 44 || i == 58 || i == 95) {
                                } else {
                                    blockCharacterSet = blockCharacterSet + (char) i;
                                }
                            }
                            final String blockedCharacters = blockCharacterSet;
                            // Typing "ab" goes through, but pasting "a-b" inserts nothing, because
                            // one blocked character rejects the whole insertion.
                            InputFilter specialFilter = new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    // Returning "" drops the inserted text and null keeps it. Text
                                    // is dropped when any of its characters is in
                                    // blockedCharacters. Character codes of 256 and up are never
                                    // in the set.
                                    for (int i = start; i < end; i++) {
                                        if (blockedCharacters.indexOf(source.charAt(i)) >= 0) return "";
                                    }
                                    return null;
                                }
                            };
                            // The length filter runs first and may shorten the insertion; the
                            // character filter then checks what is left.
                            InputFilter[] filters = new InputFilter[2];
                            filters[0] = new InputFilter.LengthFilter(maxLength);
                            filters[1] = specialFilter;
                            customEditText.setFilters(filters);
                            responsesLayout.addView(customEditText);


                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after any 200 reply with a body, even when parsing failed part way.
                MyAppUtility.setMaintenanceMode("false");
            } else {
                // Only 5xx codes close the screen; other codes, and an IOException that leaves
                // responseCode at 0, leave the views showing with no controls.
                if (responseCode >= 500) {
                    MyAppUtility.setMaintenanceMode("true");
                    // The host activity must be a UserDashboardApr, or the cast throws
                    // ClassCastException.
                    if(getActivity()!=null)((UserDashboardApr) getActivity()).finish();
                }
            }
        }

        /**
         * params is kept for postRequest; the arguments passed to execute() are not used.
         */
        public FetchQuestionTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return postRequest();

        }

        @Override
        protected final void onProgressUpdate(Object[] progress) {
            super.onProgressUpdate((Integer[]) progress);
        }

        private Boolean postRequest() {
            URL url = null;
            HttpURLConnection con = null;
            try {
                String profileUrl = MyAppUtility.getInstance().getProfileUrl();

                // A trailing "&" in the encoded params is removed, so "opid=5&" becomes "opid=5".
                String postParams = MyAppUtility.encodeParams(this.params);
                if (postParams != null && postParams.length() != 0) {
                    if (postParams.substring(postParams.length() - 1).equalsIgnoreCase("&")) {
                        postParams = postParams.substring(0, postParams.length() - 1);
                    }
                }
                url = new URL(profileUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);


                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postParams);
                writer.flush();
                writer.close();
                os.close();
                // Stored for onPostExecute, which checks it for 5xx when this method returns
                // false.
                responseCode = con.getResponseCode();
                // Only 200 returns true; the body of any other code is not read.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
                    String output;
                    while ((output = br.readLine()) != null) {
                        responseBuffer.append(output);
                    }
                    br.close();
                    con.disconnect();
                    return true;
                }
                con.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment; ProgressTask posts to it so its
     * background thread does not touch progressBar directly.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            int progress;
            // what 0 resets the bar to 0, and what 1 sets it to arg1.
            switch (inputMessage.what) {
                case 0:
                    progress = 0;
                    progressBar.setProgress(progress);
                    break;

                case 1:
                    progress = inputMessage.arg1;
                    progressBar.setProgress(progress);

            }
        }
    };

    /**
     * Fills progressBar from its current value to 100, one step every 5 ms, then submits as the
     * submit button does, unless it was cancelled.
     */
    public final class ProgressTask extends AsyncTask {

        int progress ;

        protected final void onPreExecute() {
            super.onPreExecute();
            // Touch up sets the bar to 0, so each new hold starts from 0 and needs 100 steps, at
            // least half a second.
            progress = progressBar.getProgress();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return runProgress();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute((Void) result);

            // progress reaches 100 only when the loop ran to the end, so a hold released early
            // never submits.
            if(progress >=100 && !isCancelled()){
                if (!responseIds.isEmpty() && customEditText == null) {

                    // Unlike the submit button, this path tells the host activity through
                    // setHeaderImage before the request is sent.
                    if(getActivity()!=null) ((UserDashboardApr)getActivity()).setHeaderImage(null);
                    resetViews();
                    requestQuestion(1, responseIds, questionId);
                } else if (customEditText != null) {
                    final String responseString =  customEditText.getText().toString();
                    if(responseString!=null && !responseString.isEmpty() )  {

                        if(getActivity()!=null) ((UserDashboardApr)getActivity()).setHeaderImage(null);
                        resetViews();
                        responseIds.clear();
                        responseIds.add(responseString);
                        requestQuestion(1, responseIds, questionId);
                        customEditText = null;
                    }else {
                        Toast.makeText(getActivity(), "Please add a response!", Toast.LENGTH_SHORT).show();
                    }
                } else if (getActivity() != null) {

                    Toast.makeText(getActivity(), "Please select a response!", Toast.LENGTH_SHORT).show();
                }
            }

        }

        private Void runProgress(){

            // A task that is already cancelled here only resets the bar.
            if(isCancelled()){
                Message msg = new Message();
                msg.what=0;
                handler.sendMessage(msg);
            }

            while (progress < 100 && !isCancelled()) {
                // Update the progress bar
                progress = progress + 1;
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = progress;
                handler.sendMessage(msg);
                try {
                    // cancel(true) interrupts this sleep; the InterruptedException is caught and
                    // the loop then ends on its isCancelled check.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }return null;
        }
    }


    /**
     * Flag 0 fetches a question with only "opid"; any other flag also sends answerIdList and qId
     * as an answer, so answerIdList must not be null then.
     */
    public final void requestQuestion(int flag, ArrayList<String> answerIdList, String qId) {
        if (MyAppUtility.isNetworkAvailable(getActivity())) {
            HashMap<String, String> params = new HashMap<String, String>();
            if (flag == 0) {

                params.put("opid", operationId);

            } else {
                params.put("opid", operationId);
                String answerIds = "";
                // The ids are joined with commas, so ["4", "7"] becomes "4,7" and an empty list
                // becomes "".
                final Iterator answerIdIterator = answerIdList.iterator();
                while (answerIdIterator.hasNext()) {
                    answerIds = answerIds + ((String) answerIdIterator.next());
                    if (answerIdIterator.hasNext()) answerIds = answerIds + ",";
                }
                // answerIdList is responseIds itself in every call shown here, so this empties the
                // shared selection.
                answerIdList.clear();

                params.put("rid", answerIds);

                params.put("qid", qId);

            }
            // A request goes out only while the stored value is missing or "false"; otherwise
            // nothing is sent and the views stay as resetViews left them.
            String maintainanceValue = MyAppUtility.getInstance().readString("DBPerfsFile","maintainc_mode");
            if(maintainanceValue == null || maintainanceValue.equalsIgnoreCase("false"))
                new FetchQuestionTask(params).execute();

        } else if(getActivity()!=null)  {
            // With no network, maintenance mode is set and the host activity, if there is one, is
            // closed.
            MyAppUtility.setMaintenanceMode("true");
            ((UserDashboardApr) getActivity()).finish();
        }
    }

    /**
     * Hides the question views and removes every child of responsesLayout, so the previous
     * question's controls are gone, and gives responsesLayout back its wrap_content height.
     * resetPending stays true until the user changes a choice.
     */
    public final void resetViews() {


        responsesLayout.setVisibility(View.GONE);
        questionView.setVisibility(View.GONE);
        sharedByView.setVisibility(View.GONE);
        questionView.setText("Question: ");
        responsesLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        imageProgress.setVisibility(View.GONE);
        responsesLayout.removeAllViews();
        responsesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        submitButton.setVisibility(View.GONE);

        // removeAllViews has already detached the box; emptying it here also clears the text a
        // later read of customEditText would see.
        if (customEditText != null) {
            customEditText.setVisibility(View.GONE);
            customEditText.setText("");
        }

        resetPending = true;

    }
}
