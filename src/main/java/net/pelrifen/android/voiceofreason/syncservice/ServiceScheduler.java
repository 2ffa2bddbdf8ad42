/*
 * Receives boot broadcasts and the app's own start, stop, toggle and restart actions, and turns
 * the repeating SyncService alarm on or off to match. The alarm state is read from SyncService
 * before the action is handled, to pick what to do, and read again afterwards, to report the
 * result. The result goes out as a SERVICES_ENABLED or SERVICES_DISABLED broadcast. It can differ
 * from the request, because SyncService refuses to enable the alarm when the sync interval is set
 * to never.
 */
package net.pelrifen.android.voiceofreason.syncservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules SyncService Intent Service.
 */
public class ServiceScheduler extends BroadcastReceiver {

    private static final String TAG = ServiceScheduler.class.getSimpleName();

    /**
     * 83 seconds in milliseconds, added to the current time to set the first run after boot.
     */
    private static final int DELAY = 83*1000;

    public static final String RESTART_SERVICES = "net.pelrifen.android.voiceofreason.intent.action.RESTART_SERVICES";
    public static final String TOGGLE_SERVICES = "net.pelrifen.android.voiceofreason.intent.action.TOGGLE_SERVICES";
    public static final String START_SERVICES = "net.pelrifen.android.voiceofreason.intent.action.START_SERVICES";
    public static final String STOP_SERVICES = "net.pelrifen.android.voiceofreason.intent.action.STOP_SERVICES";

    public static final String SERVICES_ENABLED = "net.pelrifen.android.voiceofreason.intent.action.SERVICES_ENABLED";
    public static final String SERVICES_DISABLED = "net.pelrifen.android.voiceofreason.intent.action.SERVICES_DISABLED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A snapshot taken before any change; every branch below decides from this value, not from
        // a fresh query.
        boolean isSyncAlreadyEnabled = SyncService.isServiceAlarmOn(context);

        Log.d(TAG, isSyncAlreadyEnabled ? "SyncService is already running." : "SyncService is not running yet.");

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "BOOT COMPLETED: enable SyncService with delay.");
            startServiceAlarms(context, System.currentTimeMillis() + DELAY);

        } else if (TOGGLE_SERVICES.equals(action)) {
            Log.d(TAG, "TOGGLE SyncService.");

            // Toggling flips the snapshot state, so a toggle that arrives while the alarm is off
            // starts it at once.
            if(isSyncAlreadyEnabled) {
                stopServiceAlarms(context);
            } else {
                startServiceAlarms(context, System.currentTimeMillis());
            }

        } else if (RESTART_SERVICES.equals(action)) {
            Log.d(TAG, "RESTART: stop SyncService and start it again.");

            // Restart reinstalls the alarm with the current time and the current interval
            // preference, so a changed interval takes effect.
            if(isSyncAlreadyEnabled) {
                stopServiceAlarms(context);
            }
            startServiceAlarms(context, System.currentTimeMillis());

        } else if (START_SERVICES.equals(action)) {
            Log.d(TAG, "START SyncService.");

            // START does nothing when the alarm is already on, so an existing schedule is kept.
            if(!isSyncAlreadyEnabled) {
                startServiceAlarms(context, System.currentTimeMillis());
            }
        } else if (STOP_SERVICES.equals(action)) {
            Log.d(TAG, "STOP SyncService.");

            if(isSyncAlreadyEnabled) {
                stopServiceAlarms(context);
            }
        }

        // Queried again because setServiceAlarm may have forced the alarm off when the interval is
        // -1. Unknown actions skip every branch and only report the current state.
        boolean isSyncNowRunning = SyncService.isServiceAlarmOn(context);
        if (isSyncNowRunning) {
            context.sendBroadcast(new Intent().setAction(SERVICES_ENABLED));
        } else {
            context.sendBroadcast(new Intent().setAction(SERVICES_DISABLED));
        }
    }

    private void startServiceAlarms(Context context, long startAt) {
        Log.d(TAG, "Starting SyncService...");
        // startAt becomes the alarm's first trigger time.
        SyncService.setServiceAlarm(context, true, startAt);
    }

    private void stopServiceAlarms(Context context) {
        Log.d(TAG, "Stopping SyncService...");
        // The two-argument overload is used, since the start time does not matter when disabling.
        SyncService.setServiceAlarm(context, false);
    }
}
