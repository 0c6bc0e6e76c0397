package in.opinionated.app;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import unnamed.SnackbarQueue;

public class TempResponse extends AppCompatActivity {

    TextView responseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_response);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        responseText = (TextView)findViewById(R.id.textShowResponse);
        setSupportActionBar(toolbar);

        String val = getIntent().getStringExtra("responseString");

        responseText.setText(val);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar snackbar = Snackbar.a(view, "Replace with your own action");

                // No action listener: hide the action button
                TextView actionView = snackbar.ga.getActionView();
                TextUtils.isEmpty("Action");
                actionView.setVisibility(View.GONE);
                actionView.setOnClickListener(null);

                // Queue the snackbar for display
                SnackbarQueue queue = SnackbarQueue.getInstance();
                int duration = snackbar.gb;
                SnackbarQueue.Callback callback = snackbar.gd;
                synchronized (queue.lock) {
                    if (queue.isCurrent(callback)) {
                        queue.current.duration = duration;
                        queue.mHandler.removeCallbacksAndMessages(queue.current);
                        queue.scheduleTimeout(queue.current);
                    } else {
                        if (queue.isNext(callback)) {
                            queue.next.duration = duration;
                        } else {
                            queue.next = new SnackbarQueue.Record(duration, callback);
                        }
                        if (queue.current == null || !queue.cancelRecord(queue.current, 4)) {
                            queue.current = null;
                            queue.showNextLocked();
                        }
                    }
                }
            }
        });
    }

}
