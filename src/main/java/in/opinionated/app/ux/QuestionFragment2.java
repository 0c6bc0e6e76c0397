/*
 * Shows one poll question at a time and sends the user's answer back, rendering each server reply
 * as the next question. onActivityCreated starts with a fetch that carries no answer.
 * SubmitResponseTask posts off the main thread, then in onPostExecute parses the JSON reply and
 * builds radio buttons, check boxes, a filtered text box or no input, depending on the question
 * type. Those widgets record chosen response ids in selectedResponses, which the submit button
 * hands to loadQuestion with the current questionId. resetViews runs before each new answer is
 * sent so the old widgets are cleared, and ImageLoadTask fills in the question image on its own.
 */
package in.opinionated.app.ux;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuestionFragment2 extends Fragment{
	private TextView questionView;
	private TextView sharedByView;
    /**
     * Id of the question on screen, taken from each reply's qid and posted back as qid with the
     * answer.
     */
    private String questionId;
    private String authorName;
    private String authorUrl;
    /**
     * Read once from the fragment arguments and sent as opid on every request.
     */
    private String opId;
    private String hashKey;
    /**
     * Response ids chosen on the current question. Each checked widget adds its rid and each
     * unchecked one removes it. For a text question it holds the typed text instead. It is emptied
     * when a reply arrives and when loadQuestion has copied it into the request.
     */
    ArrayList<String> selectedResponses;
    private int pendingCount;
    private Button submitButton;
    private LinearLayout responsesLayout;
    private ImageView imageView;
    private ProgressBar imageProgress;
    private ProgressBar progressBar;
    /**
     * True only while a type 0 question is shown; onPrepareOptionsMenu reads it to show or hide
     * the view-later item.
     */
    private boolean showMenuItem;
    /**
     * Set only for a type 3 question; while it is non-null, the submit button sends its text
     * instead of the selection.
     */
    private EditText responseEditText;
    boolean responseFlag = true;
    /**
     * Character limit for the text box, applied through a LengthFilter.
     */
    private int maxLength = 500;
    private boolean pendingFlag = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.content_question_fragment,container,false);
        questionView = (TextView)view.findViewById(R.id.question_view);
        sharedByView = (TextView)view.findViewById(R.id.shared_view);
        responsesLayout = (LinearLayout)view.findViewById(R.id.responses_view);
        imageView = (ImageView)view.findViewById(R.id.question_image);
        imageProgress = (ProgressBar)view.findViewById(R.id.image_progress);
        submitButton = (Button)view.findViewById(R.id.submit_btn);
        progressBar = (ProgressBar)view.findViewById(R.id.my_progress_bar);
        // Created before any reply can arrive, because the submit button and the widget listeners
        // built later all use this one list.
        selectedResponses = new ArrayList<String>();

        // Three cases: a selection with no text box, a text box, or neither.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choice questions: submit only when at least one rid is selected and no text box
                // is in use.
                if (!(selectedResponses.isEmpty()) && responseEditText==null){
                    // Clearing first removes the old question's widgets before the reply builds
                    // new ones.
                    resetViews();
                    loadQuestion(1,selectedResponses,questionId);
                }
                else if (responseEditText != null){
                    String editTextResponse = responseEditText.getText().toString();
                    if (editTextResponse==null || editTextResponse.isEmpty()){
                        Toast.makeText(getActivity(), "Please add a response!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        resetViews();
                        // The typed text replaces any selection and goes out as the single rid
                        // value.
                        selectedResponses.clear();
                        selectedResponses.add(editTextResponse);
                        loadQuestion(1, selectedResponses, questionId);
                        // Clearing after the call still works because onPostExecute runs later on
                        // the main thread, so a text box built for the next question is not
                        // overwritten here. Until then, the null sends taps to the selection
                        // branch.
                        responseEditText = null;
                    }
                }
                else if(getActivity() != null) {
                    Toast.makeText(getActivity(), "Please select a response!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Needed for the menu callbacks below to be called for this fragment.
        setHasOptionsMenu(true);
        resetViews();
        // Precondition: the fragment must be created with arguments holding opId; null arguments
        // would throw here.
        opId = getArguments().getString("opId");
        hashKey = ""+MyAppUtility.getInstance().readLong("DBPerfsFile","hash_key");
        // First fetch: fetchConfig 0 posts only opid, with no answer.
        loadQuestion(0,null,null);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.menu_view_later,menu);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_view_later);
        // Runs again after each invalidateOptionsMenu call, so the view-later item follows
        // showMenuItem.
        if (!showMenuItem){
            menuItem.setVisible(false);
        }
        else {
            menuItem.setVisible(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem){
        boolean handled;
        if (menuItem.getItemId() == R.id.action_view_later){
            // View later skips the current question by fetching again without an answer, then
            // hides the item and refreshes the menu.
            loadQuestion(0,null,null);
            showMenuItem = false;
            if (getActivity() != null){
                getActivity().invalidateOptionsMenu();
            }
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * fetchConfig 0 asks for a question with only opid. Any other value also posts the answer: rid
     * as a comma-joined list, qid, and pushid when one is stored. For example, selection ["4","7"]
     * on question "12" sends opid, rid=4,7 and qid=12.
     */
    public final void loadQuestion(int fetchConfig,ArrayList<String> selectedResponseList,String questionId){
        // Without a network, no request is made.
        if (MyAppUtility.getInstance().isNetworkAvailable(getActivity())){
            HashMap<String,String> params = new HashMap<String,String>();
            String pushId;
            if (fetchConfig == 0) {
                params.put("opid", opId);
            }
            else {
                params.put("opid", opId);
                String strResponse = "";
                Iterator<String> iterator = selectedResponseList.iterator();
                while (iterator.hasNext()){
                    String responseValue = iterator.next();
                    strResponse += responseValue;
                    // A comma goes between ids: ["4","7"] gives "4,7" and ["4"] gives "4".
                    if (iterator.hasNext()){
                        strResponse+=",";
                    }
                }
                // pushid is optional and is added only when the stored value is non-null.
                pushId = MyAppUtility.getInstance().readString("DBPerfsFile","pushid");
                params.put("rid",strResponse);
                if (pushId != null) {
                    params.put("pushid", pushId);
                }
                params.put("qid", questionId);
                // When the submit button passed selectedResponses in, this also empties that list
                // before the reply comes back.
                if (selectedResponseList != null) {
                    selectedResponseList.clear();
                }
            }
            // A new task per request, because an AsyncTask instance can be executed only once.
            new SubmitResponseTask(params).execute();
        }
        else if (getActivity() != null){
            // With no network, maintenance mode is set and the host activity closes. The host must
            // be a UserDashboardApr.
            MyAppUtility.getInstance().setMaintenanceMode("true");
            ((UserDashboardApr) getActivity()).finish();
        }
    }

    /**
     * Hides everything and removes the per-question widgets, and gives responsesLayout back its
     * wrap_content height. The text box reference survives, hidden and emptied.
     */
    public final void resetViews(){
        sharedByView.setVisibility(View.GONE);
        questionView.setVisibility(View.GONE);
        questionView.setText("Question: ");
        responsesLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        imageProgress.setVisibility(View.GONE);
        responsesLayout.removeAllViews();
        responsesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        submitButton.setVisibility(View.GONE);
        if (responseEditText != null){
            responseEditText.setVisibility(View.GONE);
            responseEditText.setText("");
        }
        responseFlag = true;
    }

    /**
     * Posts params in the background and renders the reply on the main thread. responseBuffer and
     * responseCode are filled by fetchResponse and read afterwards by onPostExecute.
     */
    public final class SubmitResponseTask extends AsyncTask<Void,Integer,Boolean> {
        HashMap<String,String> params;
        /**
         * Reply body with line endings removed; stays empty unless the status was 200.
         */
        StringBuffer responseBuffer = new StringBuffer("");
        /**
         * HTTP status of the reply; stays 0 if the request failed before a status was read.
         */
        int responseCode;

        public SubmitResponseTask(HashMap<String,String> params){
            this.params = params;
        }

        @Override
        protected final void onPreExecute(){
            super.onPreExecute();
            // The spinner stays up until onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Boolean doInBackground(Void... voids){
            return fetchResponse();
        }

        /**
         * Runs on the main thread once the request ends. It always shows the containers and
         * empties the selection. It renders only when the post succeeded with a non-empty body.
         */
        @Override
        protected final void onPostExecute(Boolean success) {
            ArrayList<RadioButton> allRadioButton = new ArrayList<RadioButton>();
            responsesLayout.setVisibility(View.VISIBLE);
            questionView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The new question starts with nothing chosen.
            selectedResponses.clear();
            if (success) {
                // An empty body, even with status 200, renders nothing and leaves maintenance mode
                // unchanged.
                if (responseBuffer != null && !responseBuffer.toString().equalsIgnoreCase("")) {
                    try {
                        // qid, author_name, author_url, version and type must all be present. A
                        // missing key throws JSONException, which stops rendering at that point
                        // and is only printed.
                        JSONObject jsonObject = new JSONObject(responseBuffer.toString());
                        questionId = jsonObject.getString("qid");
                        authorName = jsonObject.getString("author_name");
                        authorUrl = jsonObject.getString("author_url");
                        String version = jsonObject.getString("version");
                        String questionType = jsonObject.getString("type");
                        // The version check needs the activity for package info; a detached
                        // fragment skips it.
                        if (getActivity() != null) {
                            if (version != null) {
                                PackageManager pm = getActivity().getPackageManager();
                                PackageInfo pInfo = null;
                                try {
                                    pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                                } catch (PackageManager.NameNotFoundException e1) {
                                    e1.printStackTrace();
                                }
                                // If the package lookup failed, the check is skipped and the
                                // question shows normally.
                                if (pInfo != null) {
                                    int currentVersionCode = pInfo.versionCode;
                                    // Compared as integers: a reply version of "12" against
                                    // installed versionCode 10 gives 12 > 10 and takes the update
                                    // path below, while "10" or lower does not.
                                    int fetchedVersionCode = Integer.parseInt(version);
                                    // a newer app version is required: hide the question and offer the store page
                                    if (fetchedVersionCode > currentVersionCode) {
                                        // Author "no" and the unmatched type "99" make the blocks
                                        // below skip the author line, question text, image and all
                                        // response widgets.
                                        authorName = "no";
                                        questionType = "99";
                                        submitButton.setVisibility(View.GONE);
                                        showMenuItem = false;
                                        questionView.setVisibility(View.GONE);
                                        new AlertDialog.Builder(getActivity()).setTitle(R.string.update_title)
                                                .setMessage(R.string.update_message)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Opens the app's store listing, then closes the
                                                        // host activity.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.opinionated.app"));
                                                        startActivity(intent);
                                                        getActivity().finish();
                                                    }
                                                }).create()
                                                .show();
                                    }

                                }
                            }
                        }
                        // An author_name of "no", whether sent by the server or set above, skips
                        // the author line, question text and image.
                        if (!(authorName.equalsIgnoreCase("no"))) {
                            sharedByView.setVisibility(View.VISIBLE);
                            String sharedBy = "Shared by " + authorName;
                            sharedByView.setText(sharedBy);
                            MyAppUtility.getInstance().addLinkUrl(sharedByView, authorName, authorUrl);
                            String question = jsonObject.getString("question");
                            questionView.setVisibility(View.VISIBLE);
                            MyAppUtility.getInstance().applyTypeface(questionView);
                            questionView.setText(question);
                            String imgUrl = jsonObject.getString("image");
                            imageProgress.setVisibility(View.VISIBLE);
                            ImageLoadTask loadTask = new ImageLoadTask();
                            // Runs on the thread pool so the image download does not queue behind
                            // other AsyncTasks on the default serial executor.
                            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imgUrl});
                        }

                        // Type "1": single choice.
                        if (questionType.equalsIgnoreCase("1")) {
                            submitButton.setVisibility(View.VISIBLE);
                            showMenuItem = false;
                            if (getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("responses");
                            ArrayList<LinearLayout> LL_registry = new ArrayList<LinearLayout>();
                            if (getActivity()!=null) {
                                // A RadioGroup unchecks the previous button when another is
                                // checked, so that button's listener removes its rid and
                                // selectedResponses holds at most one id.
                                RadioGroup radioGroup = new RadioGroup(getActivity());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    RadioButton radioButton = new RadioButton(getActivity());
                                    JSONObject rdObject = jsonArray.getJSONObject(i);
                                    final String rid = rdObject.getString("rid");
                                    String wording = rdObject.getString("wording");
                                    // Each CRLF pair is removed from the wording before display.
                                    wording = wording.replaceAll("\r\n", "");
                                    radioButton.setPadding(10, 0, 0, 0);
                                    allRadioButton.add(radioButton);
                                    MyAppUtility.getInstance().applyTypeface(radioButton);
                                    radioButton.setText(wording);
                                    radioButton.setTextSize(18);
                                    radioButton.setTextColor(getActivity().getResources().getColor(R.color.grey_800));
                                    radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                            if (isChecked) {
                                                // Each widget adds or removes only its own captured
                                                // rid.
                                                selectedResponses.add(rid);
                                            } else {
                                                selectedResponses.remove(rid);
                                            }
                                            responseFlag = false;
                                        }
                                    });
                                    radioGroup.addView(radioButton);
                                }
                                responsesLayout.addView(radioGroup);
                            }
                        } else if (questionType.equalsIgnoreCase("2")) {
                            if (getActivity()!=null) {
                                submitButton.setVisibility(View.VISIBLE);
                                showMenuItem = false;
                                getActivity().invalidateOptionsMenu();
                                JSONArray jsonArray = jsonObject.getJSONArray("responses");
                                ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    CheckBox checkBox = new CheckBox(getActivity());
                                    JSONObject chObject = jsonArray.getJSONObject(i);
                                    final String rid = chObject.getString("rid");
                                    String wording = chObject.getString("wording");
                                    wording = wording.replaceAll("\r\n", "");
                                    MyAppUtility.getInstance().applyTypeface(checkBox);
                                    checkBox.setTextSize(18);
                                    checkBox.setPadding(10, 0, 0, 0);
                                    checkBox.setTextColor(getActivity().getResources().getColor(R.color.grey_800));
                                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                            if (isChecked) {
                                                selectedResponses.add(rid);
                                            } else {
                                                selectedResponses.remove(rid);
                                            }
                                            responseFlag = false;
                                        }
                                    });
                                    checkBoxes.add(checkBox);
                                    checkBox.setText(wording);
                                    // Check boxes go straight into responsesLayout rather than
                                    // into a group, so each one checks independently.
                                    responsesLayout.addView(checkBox);
                                }
                            }
                        } else if (questionType.equalsIgnoreCase("0")) {
                            submitButton.setVisibility(View.GONE);
                            showMenuItem = true;
                            if (getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                        } else if (questionType.equalsIgnoreCase("3")) {
                            if (getActivity()!=null) {
                                submitButton.setVisibility(View.VISIBLE);
                                showMenuItem = false;
                                getActivity().invalidateOptionsMenu();
                                pendingCount = 0;
                                // A fixed 500-pixel height is shared by the layout and the text
                                // box; resetViews restores wrap_content.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500);
                                responseEditText = new EditText(getActivity());
                                responseEditText.setBackground(getActivity().getResources().getDrawable(R.drawable.roundedit));
                                responseEditText.setGravity(Gravity.TOP | Gravity.LEFT);
                                responseEditText.setTextColor(getActivity().getResources().getColor(R.color.grey_800));
                                responseEditText.setMinHeight(400);
                                responseEditText.setPadding(30, 20, 30, 20);
                                responseEditText.setTextSize(22);
                                MyAppUtility.getInstance().applyTypeface(responseEditText);
                                responsesLayout.setLayoutParams(layoutParams);
                                responseEditText.setLayoutParams(layoutParams);
                                // every character except letters, digits, space, comma, colon and underscore
                                String disallowedCharSet = "";
                                // For example, '!' (33) and 'é' (233) are added to the set, while
                                // 'A' (65) and '_' (95) are not.
                                for (int i = 0; i < 256; i++) {
                                    if (!((i >= 65 && i < 91) || (i >= 97 && i < 123) || (i >= 48 && i < 58) || (i == 32) || (i == 44) || (i == 58) || (i == 95))) {
                                        disallowedCharSet += (char) i;
                                    }
                                }
                                final String disallowedChars = disallowedCharSet;
                                InputFilter inputFilter = new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                        // An insert is dropped when any of its characters is in
                                        // the set, and characters above code 255 always pass. A
                                        // deletion (empty source) has no characters to check.
                                        for (int i = start; i < end; i++) {
                                            if (disallowedChars.indexOf(source.charAt(i)) >= 0) {
                                                return "";
                                            }
                                        }
                                        return null;
                                    }
                                };
                                // The LengthFilter caps the text at maxLength, 500 characters. The
                                // second filter then rejects a paste such as "ok!" entirely,
                                // because '!' is in the set.
                                InputFilter[] filters = {new InputFilter.LengthFilter(maxLength), inputFilter};
                                responseEditText.setFilters(filters);
                                responsesLayout.addView(responseEditText);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached after any parse, including one that threw, so any 200 reply with a
                    // body clears maintenance mode.
                    MyAppUtility.getInstance().setMaintenanceMode("false");
                }
            }
            else if (responseCode >= 500){
                MyAppUtility.getInstance().setMaintenanceMode("true");
                if (getActivity() != null){
                    ((UserDashboardApr)getActivity()).finish();
                }
            }
        }

        @Override
        protected final void onProgressUpdate(Integer... progress){
            super.onProgressUpdate(progress);
        }

        /**
         * Returns true only for a 200 reply whose body was read. A non-200 status, an IOException,
         * or a key or certificate error returns false, and each exception is printed.
         */
        private Boolean fetchResponse() {
            try {
                String urlString = MyAppUtility.getInstance().getProfileUrl();
                // Example: if encoding yields "opid=5&rid=4,7&", the step below sends
                // "opid=5&rid=4,7".
                String postParams =  MyAppUtility.getInstance().encodeParams(params);
                // drop a trailing '&'
                postParams = postParams != null && postParams.length() != 0
                        && postParams.substring(postParams.length() - 1).equalsIgnoreCase("&")
                        ? postParams.substring(0, postParams.length() - 1) : postParams;
                // Builds and discards a URL, so a malformed address throws MalformedURLException,
                // an IOException, before any connection is opened.
                new URL(urlString);
                HttpsURLConnection connection = MyAppUtility.getInstance().openTrustedConnection(urlString);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                // The body is written as UTF-8 and the stream is closed before the status is read.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(postParams);
                writer.flush();
                writer.close();
                outputStream.close();
                // Kept in the field so onPostExecute can tell a server error from other failures.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String eachLine;
                    // readLine strips line endings, so a multi-line body is joined into one line
                    // before JSON parsing.
                    while ((eachLine = bufferedReader.readLine()) != null) {
                        responseBuffer.append(eachLine);
                    }
                    bufferedReader.close();
                    connection.disconnect();
                    return true;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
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

    /**
     * Downloads one image off the main thread and shows it, hiding the image spinner either way.
     */
    public final class ImageLoadTask extends AsyncTask{

        /**
         * Stays null when the URL is "no", the download throws, or the data cannot be decoded.
         */
        Bitmap bitmap = null;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast holds because the caller passes a String[] as the argument array.
            return downloadBitmap((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object bmp){
            Bitmap bitmap = (Bitmap) bmp;
            super.onPostExecute(bitmap);
            // A null bitmap leaves the image view hidden.
            if (bitmap != null){
                imageProgress.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
            else  {
                imageProgress.setVisibility(View.GONE);
            }

        }

        private Bitmap downloadBitmap(String... params){
            String imageUrl = params[0];
            try {
                // An image value of "no" means the question has no picture.
                if (imageUrl.equalsIgnoreCase("no")){
                    bitmap = null;
                }
                else {
                    // The URL's content is read as a stream; BitmapFactory returns null for data
                    // it cannot decode, and an IOException is ignored, leaving the bitmap null.
                    InputStream in = (InputStream) new URL(imageUrl).getContent();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (IOException e1) {
            }
            return bitmap;
        }
    }
}
