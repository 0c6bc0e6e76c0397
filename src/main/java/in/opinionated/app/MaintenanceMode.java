/*
 * Screen shown while the app is in maintenance. It closes itself when a broadcast with action
 * "maintainc_mode" carries the extra "maintainc_mode" equal to "false". The receiver is created in
 * onCreate, registered in onResume and unregistered in onDestroy.
 */
package in.opinionated.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class MaintenanceMode extends AppCompatActivity {

    /**
     * Created in onCreate, so it exists before onResume registers it.
     */
    BroadcastReceiver maintenanceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_mode);

        maintenanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction().equalsIgnoreCase("maintainc_mode")) {
                   // The flag arrives as a string under the same key as the action. A missing
                   // extra, or any value other than "false", leaves the screen open.
                   String maintenanceMode =  intent.getStringExtra("maintainc_mode");

                    // Maintenance is over: leave this screen
                    if(maintenanceMode != null && maintenanceMode.equalsIgnoreCase("false") ) {
                        Toast.makeText(MaintenanceMode.this, "Now its OK!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        };
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

            // The filter limits delivery to the "maintainc_mode" action checked in onReceive.
            registerReceiver(maintenanceReceiver,new IntentFilter("maintainc_mode"));



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receiver Unregistered
        try {
            // unregisterReceiver throws if the receiver is not registered. The catch only prints
            // the stack trace, so onDestroy finishes normally.
            if (maintenanceReceiver != null)
                unregisterReceiver(maintenanceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
