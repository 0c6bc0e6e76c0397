/*
 * Wakes on a repeating alarm and starts UpdateCheckIntentService, passing the stored opId when one
 * is saved. scheduleAlarm sets the first alarm about 20 seconds from now and repeats it inexactly
 * every cacheTimeoutMs milliseconds.
 */
package in.opinionated.app.ux;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import in.opinionated.app.util.MyAppUtility;

import java.util.Calendar;

public class CrkAlarmReceiver extends WakefulBroadcastReceiver {
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    Intent updateIntent;
    public void onReceive(Context context, Intent intent) {
        // If opId is null or empty, the service still starts, just without the extra.
        String opId = MyAppUtility.getInstance().readString("DBPerfsFile","opId");
        updateIntent = new Intent(context, UpdateCheckIntentService.class);
        if(opId != null && !opId.equalsIgnoreCase("")) {
            updateIntent.putExtra("opId", opId);
        }
        context.startService(updateIntent);
    }

    public final void scheduleAlarm(Context context) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, CrkAlarmReceiver.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // Calendar is lenient, so a second value past 59 rolls into the next minute: 10:15:50
        // becomes 10:16:10.
        calendar.set(Calendar.SECOND, second + 20);

        // RTC_WAKEUP wakes the device. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent, so scheduling again replaces the earlier alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), MyAppUtility.getInstance().cacheTimeoutMs, pendingIntent);
    }


}
