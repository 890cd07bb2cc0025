package com.renvorio.doforms.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the manifest's launcher activity in the manifest's Application under
 * Robolectric, prints the screen, then reads commands from standard input and prints the screen after each:
 * <pre>
 *   tap TEXT|#id      click the view showing TEXT, or with that id (in an open dialog first)
 *   type #id TEXT     put TEXT into the field with that id
 *   back              press back
 *   wait [SECONDS]    let background work and the main thread run (default 2 s)
 *   show              print the screen again
 *   quit
 * </pre>
 * It follows into every activity the app starts, and back out of it. Not a test (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device the app runs on: storage mounted with free space, camera and GPS, permissions allowed. */
    public static void prepareDevice() throws Exception {
        // the device has its shared storage mounted, as a phone with an SD card
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (java.io.File dir : new java.io.File[]{android.os.Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getFilesDir()}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(dir, 1_000_000, 500_000, 500_000); // 2 GB free
        }
        // a phone with a camera and GPS
        for (String feature : new String[]{android.content.pm.PackageManager.FEATURE_CAMERA,
                android.content.pm.PackageManager.FEATURE_CAMERA_ANY, android.content.pm.PackageManager.FEATURE_LOCATION,
                android.content.pm.PackageManager.FEATURE_LOCATION_GPS}) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
        }
        // the user has allowed what the app asks for (the permissions its manifest names)
        String[] asked = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    }

    @Test
    public void run() throws Exception {
        // -Dpref.KEY=VALUE settings (e.g. pref.data_center_url=http://127.0.0.1:8080) go into the app's
        // default preferences before it starts, as a user's earlier settings would be there
        android.content.SharedPreferences.Editor prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("pref.")) prefs.putString(key.substring(5), System.getProperty(key));
        }
        prefs.commit();
        prepareDevice();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        open(info.activityInfo.name, launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        show();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] cmd = line.split("\\s+", 2);
            String arg = cmd.length > 1 ? cmd[1] : "";
            System.out.println("-- " + line);
            try {
                switch (cmd[0]) {
                    case "quit": return;
                    case "show": break;
                    case "back": top().onBackPressed(); break;
                    case "wait": settle(arg.isEmpty() ? 2 : Double.parseDouble(arg)); break;
                    case "tap": tap(arg); break;
                    case "type": type(arg); break;
                    default: System.out.println("commands: tap TEXT|#id, type #id TEXT, back, wait [s], show, quit");
                }
            } catch (RuntimeException e) {
                System.out.println("!! " + e);
                for (StackTraceElement f : e.getStackTrace()) {
                    if (f.getClassName().startsWith("com.renvorio") || f.getClassName().startsWith("org.")) {
                        System.out.println("!!   at " + f);
                        break;
                    }
                }
            }
            settle(0.2);
            show();
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void open(String name, Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper and background work for the given time, following started and finished activities. */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // the main thread's clock moves on with real time, so delayed work comes due
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            fireDueAlarm();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !stack.isEmpty()) next = Shadows.shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("-> " + next.getComponent().getClassName());
                open(next.getComponent().getClassName(), next);
                continue;
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                int code = Shadows.shadowOf(done.get()).getResultCode();
                Intent data = Shadows.shadowOf(done.get()).getResultIntent();
                done.pause().stop().destroy();
                if (stack.isEmpty()) {
                    fireDueAlarm();
                    if (stack.isEmpty()) {
                        System.out.println("(the app closed)");
                        System.exit(0);
                    }
                    break;
                }
                System.out.println("<- " + top().getClass().getName());
                try {
                    Shadows.shadowOf(top()).receiveResult(done.getIntent(), code, data);
                } catch (RuntimeException notForResult) {
                    // started without startActivityForResult: nothing to hand back
                }
                stack.peek().restart().resume();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The device's alarm clock: a due alarm's PendingIntent is sent. An alarm that starts an activity
     * is how the app restarts itself (it schedules its launcher, then kills its process): the running
     * screens go away, as with the process, and the alarm's activity starts.
     */
    private void fireDueAlarm() throws Exception {
        android.app.AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = Shadows.shadowOf(alarms).peekNextScheduledAlarm();
        if (next == null || next.getTriggerAtMs() > System.currentTimeMillis() || next.operation == null) return;
        Shadows.shadowOf(alarms).getNextScheduledAlarm();
        android.app.PendingIntent operation = next.operation;
        if (Shadows.shadowOf(operation).isActivityIntent()) {
            System.out.println("(the app restarts)");
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            Intent intent = Shadows.shadowOf(operation).getSavedIntent();
            open(intent.getComponent().getClassName(), intent);
        } else {
            operation.send();
        }
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void tap(String what) {
        View v = find(root(), what);
        if (v == null && root() != top().getWindow().getDecorView()) v = find(top().getWindow().getDecorView(), what);
        if (v == null) throw new IllegalArgumentException("no view " + what);
        if (!v.performClick() && v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
    }

    private void type(String arg) {
        String[] p = arg.split("\\s+", 2);
        View v = find(root(), p[0]);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + p[0]);
        ((EditText) v).setText(p.length > 1 ? p[1] : "");
    }

    private static View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (what.startsWith("#") ? what.substring(1).equals(idName(v))
                : v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void show() {
        System.out.println("== " + top().getClass().getName() + " \"" + top().getTitle() + "\"");
        print(top().getWindow().getDecorView().findViewById(android.R.id.content), "");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog");
            print(d.getWindow().getDecorView(), "");
        }
    }

    private static void print(View v, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        boolean plain = id.isEmpty() && text.isEmpty() && v instanceof ViewGroup;
        if (!plain) System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), plain ? indent : indent + "  ");
        }
    }
}
