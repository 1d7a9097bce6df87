/*
 * Service that, when created, starts or re-arms a shared SleeperThread using the static alarmAfter
 * value, which callers must set before starting it. If alarmAfter is not positive, it stops itself
 * at once. alarmWaiterServiceIsRunning is set when the thread is armed and cleared in onDestroy.
 */
package hk.d100;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmWaiterService extends Service {
    public static int alarmAfter;
    private static boolean doStopExecuting;
    public final static boolean TRY_OWN_WHILE_SLEEPER = true;
    public static boolean alarmWaiterServiceIsRunning = false;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // 1 is the value of START_STICKY, so the system recreates the service after killing it,
        // without redelivering the intent.
        return 1;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        alarmWaiterServiceIsRunning = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("AlarmReceiverSleeperThread", " creating thread, alarmAfter is " + alarmAfter);
        if (alarmAfter <= 0) {
            Log.e("AlarmReceiverSleeperThread", " alarmAfter <= 0 returning control ");
            this.stopSelf();
            return;
        } else {
            alarmWaiterServiceIsRunning = true;
            SleeperThread st = SleeperThread.getInstance(this, alarmAfter);
            // getInstance can return a thread that is already running. A started Thread cannot be
            // started again, so only its sleep time is updated.
            if (st.getState() == Thread.State.NEW) {
                Log.e("AlarmReceiverSleeperThread", " thread is new, starting it ");
                st.start();
            } else {
                Log.e("AlarmReceiverSleeperThread", " thread is old, restarting it ");
                st.setSleepTime(alarmAfter);
            }
        }
    }
}
