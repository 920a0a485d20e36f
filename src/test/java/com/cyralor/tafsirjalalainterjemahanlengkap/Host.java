package com.cyralor.tafsirjalalainterjemahanlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part under Robolectric, which records the services that code starts and runs none
 * of them: it runs the real AudioCacheService as a bound client would, builds and starts each service
 * that was started, and idles the main looper so that local broadcasts arrive, until no work is left.
 */
final class Host {
    static final String ACTION = "com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.";
    static final String BROADCAST = "com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.";
    static final String EXTRA = "com.cyralor.tafsirjalalainterjemahanlengkap.extra.";

    /** The AudioCache broadcasts that arrived, in order. */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * create() runs onCreate once, so every send in this Host goes to this one instance.
     */
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    /** The service, as its LocalBinder hands it to a bound client. */
    @SuppressWarnings("unchecked")
    final AudioCacheService service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    private final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Counts up from 1 with each send, so every command gets a new start id, as Android hands them
     * out.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // A broadcast matches only when the filter holds all of its categories, so this lets ones
        // marked default through; ones without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(receiver, filter);
    }

    /**
     * Sends the service an action, with one extra when the name is not null, and waits for the work.
     */
    void send(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        if (extra != null)
            intent.putExtra(EXTRA + extra, value);
        // The command reaches onStartCommand directly, so settle must run whatever that command
        // started.
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    /** Gets the names of the broadcasts that arrived, such as DOWNLOADED. */
    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    /**
     * Runs the started services and delivers the broadcasts until nothing is left to do: no service
     * waiting to start, no message for the main looper and no worker thread running, twice in a row.
     * Gives up after a minute.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 60000;
        // One quiet pass is not enough, since a worker may hand a message to the looper just after
        // it was checked.
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; ) {
            // Checked before the queue is drained, so a worker that ends during this pass still
            // counts as work.
            boolean busy = isWorkerRunning();
            // Starting a service can start another, so this drains until none is waiting.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true)
                start(started);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // LocalBroadcastManager delivers through the main looper, so receivers see nothing
                // until it idles.
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller and gives up without waiting any
                // longer.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void start(Intent intent) {
        try {
            // Needs an explicit intent; a service class not on the test classpath fails the run.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A fresh instance for each start, always with start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static boolean isWorkerRunning() {
        // A worker blocked or running counts as busy; one parked in WAITING or TIMED_WAITING
        // counts as idle.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ((thread.getName().startsWith("IntentService[") || thread.getName().startsWith("AsyncTask"))
                    && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING)
                return true;
        return false;
    }

    /** Destroys the service and stops listening, so that nothing of it reaches the next test. */
    void close() {
        controller.destroy();
        broadcaster.unregisterReceiver(receiver);
    }
}
