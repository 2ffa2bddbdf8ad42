package net.pelrifen.android.voiceofreason.syncservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.pelrifen.android.voiceofreason.cleaner.DatabaseCleaner;
import net.pelrifen.android.voiceofreason.cleaner.DownloadCleaner;
import net.pelrifen.android.voiceofreason.downloader.Downloader;
import net.pelrifen.android.voiceofreason.feedupdater.FeedUpdater;
import net.pelrifen.android.voiceofreason.filter.PodcastFilter;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncService extends IntentService {

    private static final String TAG = SyncService.class.getSimpleName();

    private static final String ACTION_BACKGROUND_UPDATE = "net.pelrifen.android.voiceofreason.syncservice.action.BACKGROUND_UPDATE";
    private static final String ACTION_MANUAL_UPDATE = "net.pelrifen.android.voiceofreason.syncservice.action.MANUAL_UPDATE";

    /**
     * Determines whether the repeating service is running.
     * <p>
     * To check if the service is running just check if the
     * {@link android.app.PendingIntent} exists. The
     * {@link PendingIntent#FLAG_NO_CREATE} flag ensures that no new PendingIntent is created,
     * so null is returned when it doesn't exist yet.
     *
     * @param context your calling context
     * @return true if the service is running, false otherwise
     */
    public static boolean isServiceAlarmOn(Context context) {
        // Must match setServiceAlarm exactly: same component, the background action and request
        // code 0. Otherwise the lookup never finds the alarm's PendingIntent. Manual-update
        // intents use another action and do not count.
        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_BACKGROUND_UPDATE);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);

        return pi != null;
    }

    /**
     * Turns on/off SyncService.
     *
     * @param context      your calling context
     * @param shouldTurnOn true will start the service, any other value will stop it
     */
    public static void setServiceAlarm(Context context, boolean shouldTurnOn) {
        // The first run is scheduled for the current time.
        setServiceAlarm(context, shouldTurnOn, System.currentTimeMillis());
    }

    /**
     * Turns on/off SyncService.
     *
     * @param context      your calling context
     * @param shouldTurnOn true will start the service, any other value will stop it
     * @param startAt      time in milliseconds at which the first sync should run
     */
    public static void setServiceAlarm(Context context, boolean shouldTurnOn, long startAt) {
        long interval = getSyncInterval(context);

        // -1 overrides the caller: a request to turn on becomes a shutdown.
        if (interval == -1) {
            shouldTurnOn = false;
            Log.d(TAG, "Sync interval is set to 'Never'. Background service may not be enabled. If the service was enabled before, it will be disabled.");
        }

        Log.d(TAG, shouldTurnOn ? "Enabling service alarm..." : "Disabling service alarm...");

        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_BACKGROUND_UPDATE);
        // Flags 0 creates or reuses the same PendingIntent that isServiceAlarmOn looks up.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The off branch cancels the PendingIntent itself, not just the alarm, because
        // isServiceAlarmOn treats its existence as 'on'.
        if (shouldTurnOn) {
            // RTC uses wall-clock time and does not wake the device. Inexact repeating lets the
            // system shift runs.
            alarmManager.setInexactRepeating(AlarmManager.RTC, startAt, interval, pi);
        } else {
            // Cancel the running alarm if it was already set up.
            alarmManager.cancel(pi);
            // Cancel the last pending intent that was assigned to run
            pi.cancel();
        }
    }

    private static long getSyncInterval(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Stored as a string of minutes. The default "30" gives 30*60*1000 = 1,800,000 ms. A
        // non-numeric value throws NumberFormatException.
        String frequency = preferences.getString("sync_frequency", "30");
        long millis = Long.parseLong(frequency);

        // In preferences 'Never' is represented by -1, which isn't accepted by AlarmManager.
        return ((millis != -1) ? millis * 60 * 1000 : millis);
    }

    /**
     * showProgressUI selects the manual action, which onHandleIntent passes on to FeedUpdater as
     * isManual.
     */
    public static void startSyncService(Context context, boolean showProgressUI) {
        Intent i = new Intent(context, SyncService.class);

        if (showProgressUI) {
            i.setAction(ACTION_MANUAL_UPDATE);
        } else {
            i.setAction(ACTION_BACKGROUND_UPDATE);
        }

        context.startService(i);
    }

    public SyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            boolean isManual = false;

            if (ACTION_MANUAL_UPDATE.equals(action)) {
                isManual = true;
            }

            // Steps run one after another on the IntentService worker thread; each starts only
            // after the previous returns.
            Downloader.cleanPrefs(this);

            new FeedUpdater(this).performAction(isManual);
            new PodcastFilter(this).performAction(PodcastFilter.MODE_CHECK_UNPROCESSED);
            new DownloadCleaner(this).performAction();
            new DatabaseCleaner(this).performAction();
        }
    }
}
