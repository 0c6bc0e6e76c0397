/*
 * Receives an alarm broadcast and starts EnhancedNotificationCheckIntentService, adding the opId
 * read from DBPerfsFile as an extra only when it is neither null nor empty.
 */
package in.opinionated.app.ux;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import in.opinionated.app.util.MyAppUtility;

public class EnhancedNotificationAlarmReceiver extends WakefulBroadcastReceiver {
    private Intent serviceIntent;

    public void onReceive(Context context, Intent intent) {
        String opId = MyAppUtility.getInstance().readString("DBPerfsFile","opId");
        serviceIntent = new Intent(context, EnhancedNotificationCheckIntentService.class);
        if(opId != null && !opId.equalsIgnoreCase("")) {
            serviceIntent.putExtra("opId", opId);
        }
        context.startService(serviceIntent);

    }
}
