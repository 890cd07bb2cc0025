package com.renvorio.doforms.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import org.junit.rules.TemporaryFolder;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;
import serialization.FormSerializer;
import server.DataCenterServer;

/**
 * What the tests share. As a rule: the data-center stand-in on 127.0.0.1 serving the files of a
 * temporary folder, the app's data_center_url pointing at it, shared storage mounted; the device
 * signed in and its forms synced on call. Static: waiting on the main looper for a condition, the
 * form screen on a form, and finding views in a view tree.
 */
public class TestSupport extends TemporaryFolder {
    /** How long a wait goes on at most. */
    public static final Duration WAIT_LIMIT = Duration.ofSeconds(30);
    /** The stand-in's account acme: the number, PIN and key the device signs in with. */
    public static final String ACME_ACCOUNT =
            "{\"Account\":\"acme\",\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\",\"MobileKey\":\"K-1\"}";
    /** A clock step of a wait's round that keeps the main looper's clock with real time (a round sleeps 20 ms). */
    public static final Duration REAL_TIME = Duration.ofMillis(20);

    public DataCenterServer server;
    public Context context;

    @Override
    protected void before() throws Throwable {
        super.before();
        server = new DataCenterServer(getRoot(), 0);
        server.start();
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(context);
        AppUtils.setGlobalContext(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("data_center_url", server.baseUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
        super.after();
    }

    /** Signs the device in to account acme: the account on the stand-in, the device's mobile row as the sign-in leaves it. */
    public void signIn() throws Exception {
        write("accounts/acme.json", ACME_ACCOUNT);
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        fda.savePodMobileKey("5551234567", "1234", "me", "K-1");
        fda.close2();
    }

    /** This column of each of the device's mobile rows (the sign-in's number, PIN, key), decrypted, in row order. */
    public static List<String> mobileRows(String column) {
        FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
        fda.openReadOnly();
        Cursor mobile = fda.fetchMobiles();
        List<String> values = new ArrayList<>();
        for (boolean row = mobile.moveToFirst(); row; row = mobile.moveToNext()) {
            values.add(KeyStoreCrypto.instance.decrypt(mobile.getString(mobile.getColumnIndexOrThrow(column))));
        }
        mobile.close();
        fda.release();
        return values;
    }

    /** Downloads the stand-in's forms, as the start's sync does; its result. */
    public ArrayList syncForms() {
        FormSynchronizerTask sync = new FormSynchronizerTask();
        sync.context = context;
        sync.serverUrl = AppUtils.getDataCenterUrl(context) + "/formList2";
        return sync.syncForms();
    }

    /** Puts a file in the stand-in's data folder. */
    public File write(String path, String text) throws Exception {
        return write(getRoot(), path, text);
    }

    /** Writes a file under a folder, making the folders on its path. */
    public static File write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper, its clock moving on 100 ms a round, until done holds (background work runs on its own threads). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(Duration.ofMillis(100), WAIT_LIMIT, done);
    }

    /** Runs the main looper until done holds; its clock moves on by clockStep a round (zero: only what is due runs). */
    public static void waitFor(Duration clockStep, Callable<Boolean> done) throws Exception {
        waitFor(clockStep, WAIT_LIMIT, done);
    }

    /** Runs the main looper until done holds or limit has passed; its clock moves on by clockStep a round. */
    public static void waitFor(Duration clockStep, Duration limit, Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + limit.toNanos();
        while (!done.call() && System.nanoTime() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            Thread.sleep(20);
        }
    }

    /** The device's GPS reports a fix at this place, 5 m accurate, taken now. */
    public static void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /**
     * Waits, the main looper's clock moving on by clockStep a round, for the first upload the stand-in
     * stored under path to hold a part whose name starts with prefix; that part, null if none came.
     */
    public File uploadedPart(Duration clockStep, String path, String prefix) throws Exception {
        File[] sent = {null};
        waitFor(clockStep, () -> {
            File[] uploads = new File(getRoot(), path).listFiles();
            File[] parts = uploads != null && uploads.length > 0
                    ? uploads[0].listFiles((dir, name) -> name.startsWith(prefix)) : null;
            sent[0] = parts != null && parts.length > 0 ? parts[0] : null;
            return sent[0] != null;
        });
        return sent[0];
    }

    /**
     * Lets the form screen's posted and background work (redraws, page changes) run: 1.2 s of the
     * main looper's clock, and each round until the work handed to the screen's loading thread (a
     * choice's follow-up, ...) has ended.
     */
    public static void settle(FormEntryTabletActivity screen) throws Exception {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Future<?> queued = screen == null || screen.executorService == null ? null
                    : screen.executorService.executor.submit(() -> { });
            waitFor(Duration.ZERO, () -> queued == null || queued.isDone());
        }
    }

    /**
     * Opens the form screen on this form, written to the forms folder of the mounted shared storage
     * (with the folders the app makes at its first start), once the form has loaded (a form another
     * screen left open is not this one); the screen settles meanwhile.
     */
    public static FormEntryTabletActivity openForm(String name, String xml) throws Exception {
        FormEntryTabletActivity screen = startForm(name, xml);
        for (int i = 0; i < 100 && FormEntryActivity.mFormEntryController == null; i++) {
            settle(screen);
        }
        return screen;
    }

    /** Opens the form screen on this form as openForm does; the main looper's clock moves on by clockStep a round meanwhile. */
    public static FormEntryTabletActivity openForm(String name, String xml, Duration clockStep) throws Exception {
        FormEntryTabletActivity screen = startForm(name, xml);
        waitFor(clockStep, () -> FormEntryActivity.mFormEntryController != null);
        return screen;
    }

    private static FormEntryTabletActivity startForm(String name, String xml) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(context);
        new File(StoragePaths.formlistDir).mkdirs();
        new File(StoragePaths.instancesDir).mkdirs();
        File form = write(new File(StoragePaths.formsDir), name + ".xml", xml);
        FormEntryActivity.mFormEntryController = null;
        return Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(context, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", name)).setup().get();
    }

    /**
     * Taps the form screen's Next as a finger does, down and up (and the click the lift makes), once
     * its debouncer takes a tap again (a second after the last one), and lets the screen settle.
     */
    public static void next(FormEntryTabletActivity screen) throws Exception {
        View button = screen.findViewById(R.id.bottom_menu_controlling_button_next);
        Thread.sleep(Math.max(0, 1001 - (System.currentTimeMillis() - screen.nextButtonDebouncer.touchDate.getTime())));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        settle(screen);
    }

    /** The question the open form is at, as drawn on the screen's page. */
    public static QuestionView current(FormEntryTabletActivity screen) {
        return screen.findViewByIndex(FormEntryActivity.mFormEntryController.getModel().getCurrentIndex());
    }

    /** The reference of the question the open form is at. */
    public static String at() {
        return FormEntryActivity.mFormEntryController.getModel().getCurrentIndex().getReference().toString();
    }

    /** The open form's record as the app saves it. */
    public static String instanceXml() throws Exception {
        return new String(new FormSerializer().createSerializedPayload(
                FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance()).data, "UTF-8");
    }

    /** The first view of the tree (depth first, the root first) that passes the test, or null. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the tree of this type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /** The first shown text view of the tree whose text (trimmed) is this one, or null. */
    public static View findText(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equals(text));
    }

    /** Every view of the tree of this type, in tree order. */
    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        find(view, v -> {
            if (type.isInstance(v)) found.add(type.cast(v));
            return false;
        });
        return found;
    }
}
