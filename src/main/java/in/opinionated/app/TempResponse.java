/*
 * Shows the string passed in the "responseString" intent extra in a text view, under a toolbar.
 * The floating button shows a placeholder snackbar.
 */
package in.opinionated.app;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class TempResponse extends AppCompatActivity {

    TextView responseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_response);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        responseText = (TextView)findViewById(R.id.textShowResponse);
        setSupportActionBar(toolbar);

        // Null when the extra is absent; TextView then shows empty text.
        String val = getIntent().getStringExtra("responseString");

        responseText.setText(val);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Placeholder action: it only shows a snackbar, and its action button has no
                // listener.
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });
    }

}
