/*
 * Entry screen that routes the user and then closes itself. onCreate initialises Fabric and
 * schedules an alarm through CrkAlarmReceiver. On every resume it reads the login flag and a
 * stored long from the "DBPerfsFile" preferences and starts CheckServerStatusNormalService. It
 * then opens the dashboard (when logged in with a network) or ProcessActivityDup (when not logged
 * in), ensures an app id is stored in MyAppUtility, and finishes.
 */
package in.opinionated.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.opinionated.app.facebookinteraction.ProcessActivityDup;
import in.opinionated.app.util.MyAppUtility;
import in.opinionated.app.ux.CheckServerStatusNormalService;
import in.opinionated.app.ux.CrkAlarmReceiver;
import in.opinionated.app.ux.UserDashboardApr;

import io.fabric.sdk.android.Fabric;
import unnamed.StartupKit;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new StartupKit());
        new CrkAlarmReceiver().scheduleAlarm(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //- Read the login flag
        String userLoggedIn = MyAppUtility.getInstance().readString(
                "DBPerfsFile",
                "userLoggedIn"
        );

        MyAppUtility.getInstance().readString("DBPerfsFile","maintainc_mode");
        // Stored app id; -1 is treated below as "none saved yet".
        Long hashKey = MyAppUtility.getInstance().readLong("DBPerfsFile","hash_key");

        Intent statusServiceIntent = new Intent(LauncherActivity.this,
                CheckServerStatusNormalService.class);
        startService(statusServiceIntent);

        // A null or missing flag counts as logged out, as does any value other than "true" in any
        // letter case.
        if (userLoggedIn != null &&
                userLoggedIn.equalsIgnoreCase("true")) {

            String opInfo = MyAppUtility.getInstance().readString(
                    "DBPerfsFile",
                    "opId"
            );

            // The dashboard is opened only when a network is available, and it receives the stored
            // opId.
            if(MyAppUtility.getInstance().isNetworkAvailable(LauncherActivity.this))
            {
                // - Start the dashboard
                Intent intent = new Intent(LauncherActivity.this, UserDashboardApr.class);
                intent.putExtra("opId", opInfo);
                startActivity(intent);
            }

            // Example: if the stored value reads back as -1, the current time (say 1700) is saved
            // and appId becomes "1700". Later launches read 1700 back and reuse it unchanged.
            if(hashKey == -1 ) {


                Long longAppId = System.currentTimeMillis();
                MyAppUtility.getInstance().saveLongPreference("DBPerfsFile","hash_key",longAppId);

                MyAppUtility.getInstance().appId = String.valueOf(longAppId);
            }else {
                MyAppUtility.getInstance().appId = String.valueOf(hashKey);

            }


        } else {

            if(hashKey == -1 ) {


                Long longAppId = System.currentTimeMillis();
                MyAppUtility.getInstance().saveLongPreference("DBPerfsFile","hash_key",longAppId);

                MyAppUtility.getInstance().appId = String.valueOf(longAppId);
            }else {
                MyAppUtility.getInstance().appId = String.valueOf(hashKey);

            }


            Intent process = new Intent(LauncherActivity.this,ProcessActivityDup.class);
            startActivity(process);

            // Written after ProcessActivityDup is started, so the stored flag reads "false" until
            // something else sets it.
            MyAppUtility.getInstance().savePreference("DBPerfsFile", "userLoggedIn", "false");

        }



            // Runs on both branches, so this screen never stays on the back stack.
            finish();
    }
}
