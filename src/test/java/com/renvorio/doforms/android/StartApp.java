package com.renvorio.doforms.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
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
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start command (README): starts the manifest's launcher activity in the manifest's Application under
 * Robolectric, prints the screen, then reads commands from standard input and prints the screen after each:
 * <pre>
 *   tap TEXT|#id      click the view showing TEXT, or with that id (in an open popup or dialog first; a view
 *                     with neither: by its class name)
 *   type #id TEXT     put TEXT into the field with that id (type LABEL TEXT: the first field after LABEL)
 *                     (TEXT#N, #id#N, LABEL#N: the Nth such view, as in a repeat's second section: type Part#2 Bolt)
 *   back              press back
 *   wait [SECONDS]    let background work and the main thread run (default 2 s)
 *   show              print the screen again
 *   restart           the user closes the app and starts it again: its process ends, its data stays (newProcess)
 *   quit
 * </pre>
 * It follows into every activity the app starts, and back out of it, and into the current tab of a tab
 * screen (a TabActivity), as a device's tab host does: Robolectric's TabHost keeps each tab's intent but
 * starts no screen in it. A tap on a tab's button opens that tab. A list's rows that it has not laid out on
 * the screen are printed too, and a tap on one scrolls the list to it, as a user scrolls. A result goes to the screen
 * that asked for it, a tab's screen too; the screen in front has its window's focus (a field's drop-down list needs
 * it); a dialog its screen removed closes. Not a test (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = StartApp.Microphone.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // a drawing reaches the picture saved from it
@org.robolectric.annotation.experimental.LazyApplication(org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON) // the app starts at startDevice's call
public class StartApp {
    /** A screen's removeDialog closes the dialog, then forgets it, as Android's does (Robolectric's only forgets it); robolectric.properties names it for every run. */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class DialogRemovingActivity extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = org.robolectric.util.ReflectionHelpers.<Map<Integer, Dialog>>getField(this, "dialogForId").get(id);
            if (dialog != null) dialog.dismiss();
            super.removeDialog(id);
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The screens started in tabs, by their tab's intent, and the one each tab screen shows now. */
    private final Map<Intent, ActivityController<? extends Activity>> tabScreens = new IdentityHashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> shownTab = new IdentityHashMap<>();
    /** The services running, by class name. */
    private final Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private int startId;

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
        // a battery, as a phone's (its state is a sticky broadcast)
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        // the user has allowed what the app asks for (the permissions its manifest names)
        String[] asked = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    }

    // ---- The device's part: what a phone gives the app before and while it runs (README "Start the program") ----

    /** The device's language, as its processes start with it. */
    private static java.util.Locale deviceLocale;

    /** The sender id of the data center's Firebase app, which the start command registers (its configuration is not in the tree). */
    static final String PUSH_SENDER = "12345";

    /**
     * The device as the app's process starts: its clock, maker and brand from -Ddevice.manufacturer / -Ddevice.brand, the app's log
     * lines kept where the device's logcat (stubs/bin/logcat) reads them (the file LOGCAT_FILE names); as the Application is
     * made, before its onCreate, the permissions the manifest names are allowed (as the user allowed them at an earlier start)
     * and the manifest's providers are created; then it is on Wi-Fi and the services of the device's own apps that the app binds are running.
     */
    private void startDevice() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // its clock shows the date (Robolectric's starts in 1970)
        deviceLocale = java.util.Locale.getDefault();
        if (System.getProperty("device.manufacturer") != null) org.robolectric.shadows.ShadowBuild.setManufacturer(System.getProperty("device.manufacturer"));
        if (System.getProperty("device.brand") != null) org.robolectric.shadows.ShadowBuild.setBrand(System.getProperty("device.brand"));
        startLog();
        androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback((app, stage) -> {
            if (stage != androidx.test.runner.lifecycle.ApplicationStage.PRE_ON_CREATE) return;
            try {
                android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                        android.content.pm.PackageManager.GET_PERMISSIONS | android.content.pm.PackageManager.GET_PROVIDERS);
                if (info.requestedPermissions != null) Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
                for (android.content.pm.ProviderInfo provider : info.providers == null ? new android.content.pm.ProviderInfo[0] : info.providers) {
                    Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        android.app.Application app = RuntimeEnvironment.getApplication(); // the process starts
        // on Wi-Fi (Robolectric's network is a slow mobile one, on which the app holds back what it sends)
        Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // the built-in receipt printer's service (its maker's app; the stand-in here) runs: a bind to it connects
        org.robolectric.android.controller.ServiceController<recieptservice.com.recieptservice.service.PrinterService> printer =
                Robolectric.buildService(recieptservice.com.recieptservice.service.PrinterService.class).create();
        services.put(recieptservice.com.recieptservice.service.PrinterService.class.getName(), printer);
        android.content.ComponentName printerName = new android.content.ComponentName("recieptservice.com.recieptservice",
                recieptservice.com.recieptservice.service.PrinterService.class.getName());
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(printerName),
                printerName, printer.get().onBind(null));
    }

    /** The app's process logs to the device's log from its start (the file LOGCAT_FILE names, which the device's logcat reads). */
    private static void startLog() throws java.io.IOException {
        if (System.getenv("LOGCAT_FILE") != null) {
            org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream(System.getenv("LOGCAT_FILE")), true);
        }
    }

    /**
     * The app's process ends and a new one starts, as after the app killed itself to restart: the old one's threads end (the
     * main-thread watchdog, the logcat watchers), the device's log holds the new process's lines (logcat --pid gives only
     * those), and the Application starts again with its fields as a new one's, and its onCreate runs (its start log, its
     * logcat watcher). What the app keeps in static fields stays. The new process has the device's language again (the
     * locale the app set, Locale.setDefault and its resources' configuration, was the old process's).
     */
    private static void newProcess() throws Exception {
        com.renvorio.doforms.android.app.App app = (com.renvorio.doforms.android.app.App) RuntimeEnvironment.getApplication();
        for (com.renvorio.doforms.android.utilities.LogcatWatcher watcher : new com.renvorio.doforms.android.utilities.LogcatWatcher[] {
                app.logcatWatcher, app.actionLogcatWatcher}) {
            if (watcher != null) watcher.running = false;
        }
        android.util.Log.i("ActivityManager", "Process " + app.getPackageName() + " has died"); // the watchers' last line
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof com.renvorio.doforms.android.app.App.MainThreadWatchdog) thread.interrupt();
            else if (thread.getName().endsWith("Logcat-Thread")) thread.join(2000);
        }
        startLog();
        java.util.Locale.setDefault(deviceLocale);
        android.content.res.Configuration device = new android.content.res.Configuration(app.getResources().getConfiguration());
        device.setLocale(deviceLocale);
        app.getResources().updateConfiguration(device, app.getResources().getDisplayMetrics());
        Object fresh = app.getClass().getDeclaredConstructor().newInstance();
        for (Class<?> c = app.getClass(); c != android.app.Application.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(app, field.get(fresh));
            }
        }
        app.onCreate();
    }

    /**
     * The device's own commands:
     * <pre>
     *   gps LAT LON         the device is there: a fix from GPS and the network (last known location and the updates asked for)
     *   push [KEY=VALUE...] the push service hands the app a message with those data pairs (none: a dispatch push), from the
     *                       data center's Firebase app, which it registers for the data-center URL set the first time
     * </pre>
     */
    private void deviceCommand(String command, String arg) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] words = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        if (command.equals("gps")) {
            if (words.length != 2) throw new IllegalArgumentException("gps LAT LON");
            for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
                android.location.Location fix = new android.location.Location(provider);
                fix.setLatitude(Double.parseDouble(words[0]));
                fix.setLongitude(Double.parseDouble(words[1]));
                fix.setAccuracy(android.location.LocationManager.GPS_PROVIDER.equals(provider) ? 5f : 30f);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                Shadows.shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
            }
            return;
        }
        com.google.firebase.FirebaseApp dataCenter = com.renvorio.doforms.android.utilities.GCMUtils.getDataCenterFirebaseApp(app);
        if (dataCenter == null) {
            dataCenter = com.google.firebase.FirebaseApp.initializeApp(app, new com.google.firebase.FirebaseOptions.Builder()
                    .setApplicationId("1:" + PUSH_SENDER + ":android:1").setGcmSenderId(PUSH_SENDER).build(),
                    com.renvorio.doforms.android.utilities.AppUtils.getDataCenterUrl(app));
        }
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo taker = app.getPackageManager().resolveService(message, 0);
        message.setClassName(taker.serviceInfo.packageName, taker.serviceInfo.name).putExtra("from", dataCenter.getOptions().getGcmSenderId());
        for (String pair : words) {
            String[] keyValue = pair.split("=", 2);
            message.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        app.startService(message);
    }

    /** The device's running tasks: the app's task in front while a screen of it is shown (its first and top screens, their count). */
    private void listTask(Class<? extends Activity> opening) {
        List<String> screens = new ArrayList<>();
        if (opening != null) screens.add(opening.getName());
        for (ActivityController<? extends Activity> screen : stack) screens.add(screen.get().getClass().getName());
        List<android.app.ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!screens.isEmpty()) {
            android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            task.topActivity = new android.content.ComponentName(packageName, screens.get(0));
            task.baseActivity = new android.content.ComponentName(packageName, screens.get(screens.size() - 1));
            task.numActivities = screens.size();
            tasks.add(task);
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setTasks(tasks);
    }

    @Test
    public void run() throws Exception {
        start();
        java.util.concurrent.BlockingQueue<String> typed = typedLines();
        show();
        for (String line; (line = nextLine(typed)) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] cmd = line.split("\\s+", 2);
            String arg = cmd.length > 1 ? cmd[1] : "";
            System.out.println("-- " + line);
            try {
                switch (cmd[0]) {
                    case "gps": case "push": deviceCommand(cmd[0], arg); break;
                    case "quit": return;
                    case "show": break;
                    case "back": back(); break;
                    case "wait": settle(arg.isEmpty() ? 2 : Double.parseDouble(arg)); break;
                    case "tap": tap(arg); break;
                    case "type": type(arg); break;
                    case "menu": menu(arg); break;
                    case "nfc": nfc(arg); break;
                    case "draw": draw(arg); break;
                    case "ble": ble(arg); break;
                    case "restart": restart(launcher()); break;
                    default: System.out.println("commands: tap TEXT|#id[#N], type #id|LABEL[#N] TEXT, menu [ITEM], back, wait [s], show, gps LAT LON, push [KEY=VALUE ...], nfc TEXT, draw #id|Class X,Y ..., ble SERVICE TEXT, restart, quit");
                }
                settle(0.2);
            } catch (RuntimeException e) { // the app's too: printed, and the user goes on
                System.out.println("!! " + e);
                for (StackTraceElement f : e.getStackTrace()) {
                    if (f.getClassName().startsWith("com.renvorio") || f.getClassName().startsWith("org.")) {
                        System.out.println("!!   at " + f);
                        break;
                    }
                }
            }
            show();
        }
    }

    /** The device starts with the -Dpref.KEY=VALUE settings and the app's launcher screen opens. */
    void start() throws Exception {
        startDevice();
        // -Dpref.KEY=VALUE settings (e.g. pref.data_center_url=http://127.0.0.1:8080) go into the app's
        // default preferences before it starts, as a user's earlier settings would be there
        android.content.SharedPreferences.Editor prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("pref.")) prefs.putString(key.substring(5), System.getProperty(key));
        }
        prefs.commit();
        prepareDevice();
        prepareInputs();
        Intent launch = launcher();
        open(launch.getComponent().getClassName(), launch);
    }

    /** The end of the typed input, as the reader marks it. */
    private static final String END_OF_INPUT = new String("end of input");

    /** The lines typed, read on a thread of their own, so the main thread never waits in a read. */
    private static java.util.concurrent.BlockingQueue<String> typedLines() {
        java.util.concurrent.BlockingQueue<String> typed = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (java.io.IOException e) {
                System.out.println("!! " + e);
            }
            typed.add(END_OF_INPUT);
        }, "TypedInput");
        reader.setDaemon(true);
        reader.start();
        return typed;
    }

    /**
     * The next line typed, or null at the end. Until it comes the main thread is idle, as a device's is while the user
     * reads the screen: it runs what is posted to it (the app's watchdog sees it answer); the clock moves with commands.
     */
    private static String nextLine(java.util.concurrent.BlockingQueue<String> typed) throws InterruptedException {
        for (String line; ; ) {
            if ((line = typed.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS)) != null) return line == END_OF_INPUT ? null : line;
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) { // the app's: printed, and the user goes on
                System.out.println("!! " + e);
            }
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** The screens shown: the top activity, then the screen in its current tab (and in that one's tab...). */
    List<Activity> screens() {
        List<Activity> shown = new ArrayList<>();
        for (Activity a = top(); a != null; a = shownTab.containsKey(a) ? shownTab.get(a).get() : null) shown.add(a);
        return shown;
    }

    /** The screen in front. */
    private Activity screen() {
        return screens().get(screens().size() - 1);
    }

    /**
     * Shows the current tab of each tab screen in front, as the platform's tab host does: its screen
     * is started the first time (hosted in the tab screen), resumed when its tab comes back, and the
     * tab left is paused.
     */
    private void followTabs() throws Exception {
        for (Activity host = top(); host instanceof TabActivity; ) {
            TabHost tabHost = ((TabActivity) host).getTabHost();
            if (tabHost.getCurrentTabTag() == null) return;
            Intent content = Shadows.shadowOf(Shadows.shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
            ActivityController<? extends Activity> tab = tabScreens.get(content);
            ActivityController<? extends Activity> left = shownTab.get(host);
            if (tab == null || tab != left) {
                if (left != null) pauseTabs(left.pause().get());
                if (tab == null) {
                    System.out.println("-> tab " + tabHost.getCurrentTabTag() + ": " + content.getComponent().getClassName());
                    tab = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
                            .asSubclass(Activity.class), content);
                    Shadows.shadowOf(tab.get()).setParent(host);
                    tabScreens.put(content, tab.setup().windowFocusChanged(true));
                } else {
                    tab.resume();
                }
                shownTab.put(host, tab);
            }
            Shadows.shadowOf((android.app.ActivityGroup) host).setCurrentActivity(tab.get());
            host = tab.get();
        }
    }

    /** Pauses the tabs shown in a tab screen that leaves the front (they resume with it). */
    private void pauseTabs(Activity host) {
        for (ActivityController<? extends Activity> tab = shownTab.remove(host); tab != null;
             tab = shownTab.remove(tab.get())) {
            tab.pause();
        }
    }

    /** Ends the screens started in the tabs of a tab screen that ends. */
    private void endTabs(Activity host) {
        for (ActivityController<? extends Activity> tab : new ArrayList<>(tabScreens.values())) {
            if (tab.get().getParent() != host) continue;
            tabScreens.values().remove(tab);
            endTabs(tab.get());
            tab.pause().stop().destroy();
        }
        shownTab.remove(host);
    }

    @SuppressWarnings("unchecked")
    private void open(String name, Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(screen -> screen.get().getClass() == cls)) {
            // the screens above the running one of this class go, and it too: the new one takes its place
            for (boolean last = false; !last; ) {
                last = top().getClass() == cls;
                endTabs(top());
                stack.pop().pause().stop().destroy();
            }
        }
        if (!stack.isEmpty()) {
            pauseTabs(top());
            stack.peek().pause().stop();
        }
        listTask(cls);
        stack.push(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true)); // its window takes the focus
    }

    /** Runs the main looper and background work for the given time, following started and finished activities. */
    void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // the main thread's clock moves on with real time, so delayed work comes due
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            fireDueAlarm();
            runServices();
            listTask(null);
            if (!stack.isEmpty()) followTabs();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !stack.isEmpty()) next = Shadows.shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) { // an action: the app's screen that takes it, if any
                ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                if (taker != null) next.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
            }
            if (next != null && next.getComponent() == null && cameraAnswers(next)) continue;
            if (next != null && next.getComponent() != null) {
                System.out.println("-> " + next.getComponent().getClassName());
                open(next.getComponent().getClassName(), next);
                continue;
            }
            // a tab's screen that ends ends the screen holding it (finishFromChild), as on a device
            List<Activity> shown = stack.isEmpty() ? new ArrayList<>() : screens();
            for (int i = shown.size() - 1; i > 0; i--) {
                if (shown.get(i).isFinishing() && !shown.get(i - 1).isFinishing()) shown.get(i - 1).finishFromChild(shown.get(i));
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                endTabs(top());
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
                handBack(done.getIntent(), code, data);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The screen that started `asked` for a result takes it, as the screen on top comes back to the front. */
    private void handBack(Intent asked, int code, Intent data) {
        Activity asker = asker();
        try {
            Shadows.shadowOf(asker).receiveResult(asked, code, data);
        } catch (RuntimeException notForResult) {
            // started without startActivityForResult: nothing to hand back
        }
        org.robolectric.util.ReflectionHelpers.setField(Activity.class, asker, "mStartedActivity", false);
        stack.peek().restart().resume();
    }

    /**
     * The screen a result goes to: the screen in front, or the screen in one of its tabs that started a screen
     * for a result (the platform marks it, mStartedActivity), as on a device the tab screen's parent hands the
     * result on to it (ActivityGroup.dispatchActivityResult).
     */
    private Activity asker() {
        for (ActivityController<? extends Activity> tab : tabScreens.values()) {
            Activity a = tab.get();
            Activity p = a.getParent();
            while (p != null && p != top()) p = p.getParent();
            if (p != null && org.robolectric.util.ReflectionHelpers.<Boolean>getField(a, "mStartedActivity")) {
                return a;
            }
        }
        return top();
    }

    /** The services the app starts run, as on a device (Robolectric only notes the start); stopped ones end. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            if (i.getComponent() != null && services.containsKey(i.getComponent().getClassName())) {
                services.remove(i.getComponent().getClassName()).destroy();
            }
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (i.getComponent() == null) continue;
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                System.out.println("-> service " + name);
                services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), i).create());
            }
            services.get(name).withIntent(i).startCommand(0, ++startId);
        }
        services.values().removeIf(s -> Shadows.shadowOf(s.get()).isStoppedBySelf() && s.destroy() != null);
    }

    /**
     * The device's alarm clock: a due alarm's PendingIntent is sent. An alarm that starts an activity
     * is how the app restarts itself (it schedules its launcher, then kills its process): the running
     * screens go away, as with the process, a new process starts (newProcess), and the alarm's activity starts.
     */
    private void fireDueAlarm() throws Exception {
        android.app.AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = Shadows.shadowOf(alarms).peekNextScheduledAlarm();
        if (next == null || next.getTriggerAtMs() > System.currentTimeMillis() || next.operation == null) return;
        Shadows.shadowOf(alarms).getNextScheduledAlarm();
        android.app.PendingIntent operation = next.operation;
        if (Shadows.shadowOf(operation).isActivityIntent()) {
            restart(Shadows.shadowOf(operation).getSavedIntent());
        } else {
            operation.send();
        }
    }

    /** The app's launcher screen, as its icon starts it. */
    private static Intent launcher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * The app's process ends and a new one starts the screen `intent` names (the app's own restart's alarm, or the user
     * closing the app and starting it again from its icon): the running screens go away, as with the process.
     */
    private void restart(Intent intent) throws Exception {
        System.out.println("(the app restarts)");
        while (!stack.isEmpty()) {
            endTabs(top());
            stack.pop().pause().stop().destroy();
        }
        newProcess();
        open(intent.getComponent().getClassName(), intent);
    }

    /**
     * Where a view is looked for: an open popup or dialog, then the screen in front, then the screens holding it
     * and their tabs; then among the rows a list has not laid out, and the list scrolls to that row, as a user does.
     */
    View find(String what) {
        List<View> roots = new ArrayList<>();
        if (popup() != null) roots.add(popup());
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        List<Activity> screens = screens();
        for (int i = screens.size() - 1; i >= 0; i--) {
            roots.add(screens.get(i).getWindow().getDecorView());
            if (screens.get(i) instanceof TabActivity) roots.add(((TabActivity) screens.get(i)).getTabHost());
        }
        for (View root : roots) {
            View found = find(root, what);
            if (found != null) return found;
        }
        for (View root : roots) {
            if (scrollTo(root, what)) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the list lays the row out
                return find(what);
            }
        }
        return null;
    }

    /** Scrolls the list that has a row showing what (a text or #id) among the rows it has not laid out to that row. */
    private static boolean scrollTo(View v, String what) {
        if (v.getVisibility() != View.VISIBLE || offScreen(v)) return false;
        for (Map.Entry<Integer, View> row : rowsNotLaidOut(v).entrySet()) {
            if (find(row.getValue(), what) != null) {
                if (v instanceof AbsListView) ((AbsListView) v).setSelection(row.getKey());
                else ((RecyclerView) v).scrollToPosition(row.getKey());
                return true;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) v).getChildAt(i), what)) return true;
        }
        return false;
    }

    /**
     * The rows of a list that it has not laid out (a device's user scrolls to them), by position, each made
     * by the list's adapter as the list makes a row.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Map<Integer, View> rowsNotLaidOut(View v) {
        Map<Integer, View> rows = new java.util.TreeMap<>();
        try {
            if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
                AbsListView list = (AbsListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (i < list.getFirstVisiblePosition() || i >= list.getFirstVisiblePosition() + list.getChildCount()) {
                        rows.put(i, list.getAdapter().getView(i, null, list));
                    }
                }
            } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                RecyclerView list = (RecyclerView) v;
                RecyclerView.Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (list.findViewHolderForAdapterPosition(i) == null) {
                        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                        adapter.bindViewHolder(row, i);
                        rows.put(i, row.itemView);
                    }
                }
            }
        } catch (RuntimeException e) { // a row its adapter cannot make outside the list: not shown
            System.out.println("!! " + e);
        }
        return rows;
    }

    private void tap(String what) {
        View v = find(what);
        for (Activity a : screens()) { // a tab shown by its label only (the tab bar draws it)
            List<TabHost.TabSpec> tabs = a instanceof TabActivity ? tabs(((TabActivity) a).getTabHost()) : new ArrayList<>();
            for (int i = 0; v == null && i < tabs.size(); i++) {
                if (what.equals(label(tabs.get(i)))) {
                    ((TabActivity) a).getTabHost().setCurrentTab(i);
                    return;
                }
            }
        }
        if (v == null) throw new IllegalArgumentException("no view " + what);
        // a touch goes to the view, else to the first one holding it that takes clicks (or touches): a list's row, a tab's button
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.isClickable() || t.hasOnClickListeners()) {
                touch(t);
                return;
            }
            if (listensToTouches(t) && touch(t)) return; // one it does not take goes on to the view holding it, as on a device
            if (t.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) t.getParent();
                int pos = list.getPositionForView(t);
                list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (t.getParent() instanceof TabHost) { // the tab bar opens the button's tab
                TabHost bar = (TabHost) t.getParent();
                bar.setCurrentTab(bar.indexOfChild(t));
                return;
            }
        }
    }

    /** Down and up at the view's middle, as a finger does; whether the view took the touch (one that did not take the down gets no up). */
    private static boolean touch(View t) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, t.getWidth() / 2f, t.getHeight() / 2f, 0);
            boolean taken = t.dispatchTouchEvent(e);
            e.recycle();
            if (!taken) return false;
        }
        return true;
    }

    /** Whether the view listens to touches itself (an OnTouchListener, as a repeat section's delete and collapse take them). */
    private static boolean listensToTouches(View t) {
        Object listeners = org.robolectric.util.ReflectionHelpers.getField(t, "mListenerInfo");
        return listeners != null && org.robolectric.util.ReflectionHelpers.getField(listeners, "mOnTouchListener") != null;
    }

    /** The menu key (the screen's own key handling, then its options menu listed), or the item with the given title picked. */
    private void menu(String title) {
        Activity a = screen();
        if (title.isEmpty()) {
            a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
            a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MENU));
        }
        MenuBuilder menu = new MenuBuilder(a);
        if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            if (title.isEmpty()) return; // the screen has no options menu
            throw new IllegalArgumentException("no menu");
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            if (title.isEmpty()) System.out.println("  menu: " + item.getTitle());
            else if (title.equals(String.valueOf(item.getTitle()))) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        if (!title.isEmpty()) throw new IllegalArgumentException("no menu item " + title);
    }

    void type(String arg) {
        int quote = arg.startsWith("\"") ? arg.indexOf('"', 1) : -1; // a label with spaces is quoted: type "Site *" Acme
        String[] p = quote > 0 ? new String[] {arg.substring(1, quote), arg.substring(quote + 1).trim()} : arg.split("\\s+", 2);
        View v = find(p[0]);
        if (!p[0].startsWith("#") && v != null) { // a field without id: the first one after its label (a question's)
            View label = v;
            boolean[] past = {false};
            v = TestSupport.find(label.getRootView(), f -> (past[0] |= f == label) && f instanceof EditText && f.isShown());
        }
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + p[0]);
        touch(v); // the field takes focus first, as on a device
        ((EditText) v).setText(p.length > 1 ? p[1] : "");
    }

    /** TEXT#N, #id#N: the Nth view (in the order printed) showing TEXT or with that id, as a repeat's sections show the same ones. */
    private static final java.util.regex.Pattern NTH = java.util.regex.Pattern.compile("(.+)#(\\d+)");

    private static View find(View v, String what) {
        java.util.regex.Matcher nth = NTH.matcher(what);
        View found = find(v, what, new int[] {1});
        return found == null && nth.matches() ? find(v, nth.group(1), new int[] {Integer.parseInt(nth.group(2))}) : found;
    }

    /** The view of the tree that is the match numbered left[0], counting down as matches go by. */
    private static View find(View v, String what, int[] left) {
        if (v.getVisibility() != View.VISIBLE || offScreen(v)) return null;
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()).trim() : "";
        if ((what.startsWith("#") ? what.substring(1).equals(idName(v)) : what.equals(text)
                || text.isEmpty() && idName(v).isEmpty() && what.equals(v.getClass().getSimpleName())) // one with neither: by its class
                && --left[0] == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), what, left);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A page of a pager that is not its current one (the pager keeps its neighbours beside it, off screen). */
    static boolean offScreen(View v) {
        if (!(v.getParent() instanceof androidx.viewpager.widget.ViewPager)) return false;
        int page = org.robolectric.util.ReflectionHelpers.getField(v.getLayoutParams(), "position");
        return page != ((androidx.viewpager.widget.ViewPager) v.getParent()).getCurrentItem();
    }

    private static String idName(View v) {
        try {
            // an id a screen's code gave (setId(1)) names no resource: asking for it only logs "Invalid ID"
            return v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Back, as the key reaches a device's front window: an open popup or dialog, else the screen in front. */
    private void back() {
        if (popup() != null) { // the popup takes the key and closes
            popup().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            popup().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return;
        }
        if (dialog() != null) {
            dialog().onBackPressed();
            return;
        }
        screen().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    /** The tabs of a tab screen's TabHost, in order (Robolectric's TabHost keeps them in its shadow). */
    private static List<TabHost.TabSpec> tabs(TabHost host) {
        return org.robolectric.util.ReflectionHelpers.getField(Shadows.shadowOf(host), "tabSpecs");
    }

    /** The label of a tab that has no view of its own as its button (as its button in the tab bar shows it), else null. */
    private static String label(TabHost.TabSpec tab) {
        CharSequence label = ClearingTabHost.BUTTONS.containsKey(tab) ? ClearingTabHost.BUTTONS.get(tab).getText()
                : org.robolectric.util.ReflectionHelpers.getField(Shadows.shadowOf(tab), "label");
        return Shadows.shadowOf(tab).getIndicatorAsView() == null && label != null ? label.toString() : null;
    }

    /** The popup window open over the screens shown (a dropdown's list, a date picker, a menu), else null. */
    View popup() {
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            android.content.Context owner = windows.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (windows.get(i).getClass().getName().startsWith(android.widget.PopupWindow.class.getName())
                    && windows.get(i).isShown() && screens().contains(owner)) {
                return windows.get(i);
            }
        }
        return null;
    }

    /** The dialog open over the screens shown (one that a screen behind them left open is not seen). */
    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean shown = d != null && d.isShowing() && (d.getOwnerActivity() == null || screens().contains(d.getOwnerActivity()));
        return shown ? d : null;
    }

    private void show() {
        for (Activity a : screens()) {
            createSurfaces(a.getWindow().getDecorView());
            System.out.println("== " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
            print(a.getWindow().getDecorView().findViewById(android.R.id.content), "");
            if (a instanceof TabActivity) {
                System.out.println("-- tabs (" + ((TabActivity) a).getTabHost().getCurrentTabTag() + " shown)");
                print(((TabActivity) a).getTabHost(), "");
                for (TabHost.TabSpec tab : tabs(((TabActivity) a).getTabHost())) {
                    if (label(tab) != null) System.out.println("Tab \"" + label(tab) + "\"");
                }
            }
        }
        if (dialog() != null) {
            System.out.println("== dialog");
            print(dialog().getWindow().getDecorView(), "");
        }
        if (popup() != null) {
            System.out.println("== popup");
            print(popup(), "");
        }
        printToasts();
    }

    /** The surfaces whose holder callbacks were told they exist. */
    private final Set<SurfaceView> surfacesCreated = java.util.Collections.newSetFromMap(new WeakHashMap<>());

    /** A device creates a shown SurfaceView's surface and tells its holder's callbacks (the sketch pad's drawing starts so). */
    private void createSurfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && surfacesCreated.add((SurfaceView) v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void print(View v, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE || offScreen(v)) return;
        String id = idName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
                : v instanceof android.webkit.WebView ? shown((android.webkit.WebView) v) : "";
        boolean plain = id.isEmpty() && text.isEmpty() && v instanceof ViewGroup;
        if (!plain) System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), plain ? indent : indent + "  ");
            Map<Integer, View> more = rowsNotLaidOut(v);
            if (!more.isEmpty()) System.out.println(indent + "  (" + more.size() + " more rows, not laid out: a tap scrolls to one)");
            for (View row : more.values()) print(row, plain ? indent : indent + "  ");
        }
    }

    /** What a web view shows, as a user reads it, quoted: the text of the HTML it was given (tags dropped), else the address it loaded. */
    private static String shown(android.webkit.WebView web) {
        org.robolectric.shadows.ShadowWebView page = Shadows.shadowOf(web);
        String html = page.getLastLoadDataWithBaseURL() != null ? page.getLastLoadDataWithBaseURL().data
                : page.getLastLoadData() == null ? null
                : "base64".equals(page.getLastLoadData().encoding) ? new String(android.util.Base64.decode(page.getLastLoadData().data, 0))
                : page.getLastLoadData().data;
        if (html == null) return page.getLastLoadedUrl() == null ? "" : " \"" + page.getLastLoadedUrl() + "\"";
        return " \"" + android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim() + "\"";
    }

    // The device's inputs: NFC, a finger that draws, the camera app and the microphone, a Bluetooth scanner, and the
    // toasts the user sees (README, "The device's inputs").

    /** The toasts printed so far (the next print shows those the app showed since). */
    private int toastsPrinted;

    /** A phone's NFC, present and on; the Bluetooth scanner -Dbluetooth.scanner=ADDRESS names, paired and connected. */
    private static void prepareInputs() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        Shadows.shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        String scanner = System.getProperty("bluetooth.scanner");
        if (scanner != null) {
            android.bluetooth.BluetoothAdapter bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            Shadows.shadowOf(bluetooth).setEnabled(true);
            Shadows.shadowOf(bluetooth).setBondedDevices(java.util.Collections.singleton(bluetooth.getRemoteDevice(scanner)));
            Shadows.shadowOf(bluetooth).setProfileConnectionState(android.bluetooth.BluetoothProfile.HID_HOST,
                    android.bluetooth.BluetoothProfile.STATE_CONNECTED); // a scanner connects as a keyboard does
        }
        if (System.getProperty("bluetooth.le") != null) { // -Dbluetooth.le=on: the phone has Bluetooth LE, on
            Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
            Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
    }

    /** A Bluetooth LE tag near the device advertises service data (SERVICE: a 16-bit service UUID in hex) holding TEXT: the scans running hear it. */
    private void ble(String arg) {
        String[] words = arg.split(" ", 2);
        int service = Integer.parseInt(words[0], 16);
        byte[] text = words[1].getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] advertisement = new byte[4 + text.length];
        advertisement[0] = (byte) (3 + text.length); // the length of the structure, then its type: service data with a 16-bit UUID
        advertisement[1] = 0x16;
        advertisement[2] = (byte) service;
        advertisement[3] = (byte) (service >> 8);
        System.arraycopy(text, 0, advertisement, 4, text.length);
        android.bluetooth.BluetoothAdapter bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        int tag = words[1].hashCode(); // each tag its own address
        android.bluetooth.le.ScanResult heard = new android.bluetooth.le.ScanResult(bluetooth.getRemoteDevice(String.format(
                "00:00:%02X:%02X:%02X:%02X", (tag >>> 24) & 0xff, (tag >>> 16) & 0xff, (tag >>> 8) & 0xff, tag & 0xff)),
                android.bluetooth.le.ScanRecord.parseFromBytes(advertisement), -50, android.os.SystemClock.elapsedRealtimeNanos());
        java.util.Set<android.bluetooth.le.ScanCallback> scans = bluetooth.getBluetoothLeScanner() == null
                ? java.util.Collections.emptySet() : Shadows.shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks();
        if (scans.isEmpty()) System.out.println("(no scan is running: the tag is not heard)");
        for (android.bluetooth.le.ScanCallback scan : scans) scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
    }

    /**
     * A tag with one NDEF text record held to the device. The NFC service hands it to the screen in front that asked
     * for tags (foreground dispatch): it sends that screen's PendingIntent filled in with the tag, which reaches the
     * running screen as a new intent.
     */
    private void nfc(String text) {
        org.robolectric.shadows.ShadowNfcAdapter nfc = Shadows.shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        if (nfc.getEnabledActivity() != screen() || nfc.getIntent() == null) {
            System.out.println("(no screen in front reads tags: the tag is not read)");
            return;
        }
        android.nfc.Tag tag = org.robolectric.shadows.ShadowNfcAdapter.createMockTag();
        android.nfc.NdefMessage message = new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", text));
        Intent delivered = new Intent(Shadows.shadowOf(nfc.getIntent()).getSavedIntent());
        delivered.fillIn(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag).putExtra(android.nfc.NfcAdapter.EXTRA_ID, tag.getId())
                .putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] {message}), 0);
        for (ActivityController<? extends Activity> running : screenControllers()) {
            if (running.get() == screen()) running.newIntent(delivered); // paused, given the intent, resumed
        }
    }

    /** The screens running: the stack's and the tabs'. */
    private List<ActivityController<? extends Activity>> screenControllers() {
        List<ActivityController<? extends Activity>> running = new ArrayList<>(stack);
        running.addAll(tabScreens.values());
        return running;
    }

    /** A finger put down on the view at the first point (the view's own pixels), moved through the others, lifted at the last. */
    private void draw(String arg) {
        String[] p = arg.trim().split("\\s+");
        View v = find(p[0]);
        if (v == null) throw new IllegalArgumentException("no view " + p[0]);
        if (p.length < 2) throw new IllegalArgumentException("draw #id|Class X1,Y1 X2,Y2 ...");
        long down = SystemClock.uptimeMillis();
        for (int i = 1; i <= p.length; i++) {
            String[] xy = p[Math.min(i, p.length - 1)].split(",");
            int action = i == 1 ? MotionEvent.ACTION_DOWN : i == p.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + 10L * i, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * The device's camera app answers a photo or video capture with the file the user names (-Dcamera.image=PATH,
     * -Dcamera.video=PATH): written where the intent asks (EXTRA_OUTPUT, a Uri), else kept in the camera's folder
     * (DCIM/Camera) and returned as the result's data. With none named the user backs out of it. The screen that
     * asked is paused while the camera is in front, and takes the result as it comes back.
     */
    private boolean cameraAnswers(Intent capture) throws Exception {
        boolean video = android.provider.MediaStore.ACTION_VIDEO_CAPTURE.equals(capture.getAction());
        if (!video && !android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) return false;
        String taken = System.getProperty(video ? "camera.video" : "camera.image");
        Object asked = capture.getExtras() == null ? null : capture.getExtras().get(android.provider.MediaStore.EXTRA_OUTPUT);
        android.net.Uri output = asked instanceof android.net.Uri ? (android.net.Uri) asked : null;
        Intent data = null;
        if (taken != null) {
            if (output == null) {
                java.io.File folder = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DCIM), "Camera");
                folder.mkdirs();
                output = android.net.Uri.fromFile(new java.io.File(folder, (video ? "VID_" : "IMG_") + System.currentTimeMillis()
                        + (video ? ".mp4" : ".jpg")));
            }
            try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                java.nio.file.Files.copy(java.nio.file.Paths.get(taken), out);
            }
            if (video || output != asked) data = new Intent().setData(output); // a photo written where asked returns none
        }
        System.out.println("-> camera " + capture.getAction() + (taken == null ? ": nothing to take (-Dcamera."
                + (video ? "video" : "image") + "), cancelled" : ": " + taken + " to " + output));
        pauseTabs(top());
        stack.peek().pause().stop();
        handBack(capture, taken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return true;
    }

    /**
     * The device's microphone: what it hears is the sound file the user names (-Dmicrophone.audio=PATH). A recording
     * holds it once stopped, where the app told the recorder to write (Robolectric's recorder writes no file).
     */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class Microphone extends org.robolectric.shadows.ShadowMediaRecorder {
        @org.robolectric.annotation.Implementation
        @Override
        protected void stop() {
            super.stop();
            String heard = System.getProperty("microphone.audio");
            if (heard == null || getOutputPath() == null) return;
            try {
                java.nio.file.Files.copy(java.nio.file.Paths.get(heard), java.nio.file.Paths.get(getOutputPath()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("the recording could not be written", e); // as a device's stop() fails
            }
        }
    }

    /** The toasts the app showed since the last print, as the user saw them. */
    private void printToasts() {
        List<android.widget.Toast> shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < shown.size(); toastsPrinted++) {
            String text = org.robolectric.util.ReflectionHelpers.getField(Shadows.shadowOf(shown.get(toastsPrinted)), "text");
            System.out.println("== toast" + (text != null ? " \"" + text + "\"" : ""));
            if (text == null) print(shown.get(toastsPrinted).getView(), "  ");
        }
    }
}
