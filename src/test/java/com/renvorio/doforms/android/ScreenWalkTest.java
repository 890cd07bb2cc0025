package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.TabActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import server.DataCenterServer;

/**
 * On a phone of 360 by 740 dp, from the first screen, by touches on the screen as a finger gives them: the start screen,
 * its sign-in page, a wrong PIN's dialog, the main screen, each of its tabs and a form's screen. On each screen every control and text shown has a size, lies
 * on the screen (or in a list or scroll view that brings it there) and is the view a touch at its middle reaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp", application = RegisteredDevice.PassedApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts at the device's start
public class ScreenWalkTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final StartApp device = new StartApp();
    private DataCenterServer server;

    @After
    public void tearDown() {
        System.clearProperty("pref.data_center_url");
        server.stop();
    }

    @Test
    public void eachScreenFromTheStartIsUsableByTouch() throws Exception {
        TestSupport.write(data.getRoot(), "accounts/acme.json", TestSupport.ACME_ACCOUNT);
        TestSupport.write(data.getRoot(), "forms/Main/Visit.xml", "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>Visit</h:title><model><instance><data id=\"visit\" encrypt=\"\"><mobilekey/><site/></data></instance>"
                + "<bind nodeset=\"/data/site\" type=\"string\"/></model></h:head><h:body><input ref=\"/data/site\"><label>Site</label></input></h:body></h:html>");
        server = new DataCenterServer(data.getRoot(), 0);
        server.start();
        System.setProperty("pref.data_center_url", server.baseUrl());
        device.start();
        device.settle(3); // the first start moves the storage and restarts: the set-up's first page
        check();
        touch("#workforce_footer_button_2"); // Sign in
        check();
        device.type("#credential 5551234567");
        device.type("#pin 9999"); // a wrong PIN: the data center's answer in a dialog
        touch("#workforce_footer_button_1");
        for (int i = 0; i < 30 && device.dialog() == null; i++) device.settle(1);
        check();
        touch("Retry");
        device.type("#pin 1234");
        touch("#workforce_footer_button_1");
        for (int i = 0; i < 30 && !(device.screens().get(0) instanceof NavBarStyleMainActivity); i++) device.settle(1);
        device.settle(2); // the forms come in
        assertEquals(NavBarStyleMainActivity.class, device.screens().get(0).getClass());
        check();
        for (String tab : new String[] {"Projects", "Jobs", "Review", "Send", "Retrieve", "Notices", "My Info", "Settings", "Help"}) {
            touch(tab);
            android.widget.TabHost tabs = ((NavBarStyleMainActivity) device.screens().get(0)).getTabHost();
            assertEquals(tab, tabs.getTabWidget().getChildTabViewAt(tabs.getCurrentTab()).<TextView>findViewById(R.id.caption_textview).getText().toString());
            check();
        }
        touch("Forms");
        touch("Visit"); // the form's screen, its question and its controls
        for (int i = 0; i < 10 && device.find("Site") == null; i++) device.settle(1);
        assertTrue("the form opens on its question", device.find("Site") != null);
        check();
    }

    /** A finger on the middle of the view: the touch goes to the window, which hands it to the view on top there. */
    private void touch(String what) throws Exception {
        View v = device.find(what);
        if (v == null) fail("no view " + what + " on " + device.screens());
        for (Activity a : device.screens()) layOut(a);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        check(root, v, what);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        device.settle(1);
    }

    /** The controls and texts of the screens shown, the dialog and popup over them. */
    private void check() {
        for (Activity a : device.screens()) {
            layOut(a);
            checkAll(a.getWindow().getDecorView(), a.getWindow().getDecorView(), a.getClass().getSimpleName());
        }
        if (device.dialog() != null) checkAll(device.dialog().getWindow().getDecorView(), device.dialog().getWindow().getDecorView(), "dialog");
        if (device.popup() != null) checkAll(device.popup(), device.popup(), "popup");
    }

    /** A tab's screen is laid out in its host's tab content area, as the tab host shows it there. */
    private static void layOut(Activity a) {
        if (!(a.getParent() instanceof TabActivity)) return;
        View area = ((TabActivity) a.getParent()).getTabHost().getTabContentView();
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(area.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(area.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, area.getWidth(), area.getHeight());
    }

    /** The window's next frame, as a device draws it (a pager's scroll to a new page moves on as frames are drawn). */
    private static void draw(View root) {
        if (root.getWidth() > 0 && root.getHeight() > 0) root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private static void checkAll(View root, View v, String screen) {
        if (v == root) draw(root);
        // a pager's page beside the one shown; a web view, whose page Robolectric does not lay out
        if (v.getVisibility() != View.VISIBLE || StartApp.offScreen(v) || v instanceof android.webkit.WebView) return;
        if (v.isClickable() || v instanceof EditText || v instanceof TextView && ((TextView) v).getText().length() > 0) {
            check(root, v, screen + " " + v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) checkAll(root, ((ViewGroup) v).getChildAt(i), screen);
    }

    /** The view has a size, lies in its window (else in a list or scroll view that shows) and is on top at its middle. */
    private static void check(View root, View v, String what) {
        assertTrue(what + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            View holder = (View) p.getParent();
            if (holder instanceof android.widget.ScrollView || holder instanceof android.widget.AbsListView
                    || holder instanceof androidx.recyclerview.widget.RecyclerView || holder instanceof android.widget.HorizontalScrollView) {
                // a user scrolls it into view
                assertTrue(what + " is in " + holder + ", which shows nothing", holder.getGlobalVisibleRect(new android.graphics.Rect()));
                return;
            }
        }
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(what + " is off the screen or cut off by the view holding it", v.getGlobalVisibleRect(shown)
                && shown.width() == v.getWidth() && shown.height() == v.getHeight());
        View top = onTop(root, shown.centerX(), shown.centerY());
        for (View p = top; p != v; p = (View) p.getParent()) {
            if (p == null || !(p.getParent() instanceof View)) fail(what + " is covered by " + top);
        }
    }

    /** The view on top at the point: the last drawn that holds it and paints or takes touches. */
    private static View onTop(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = onTop(((ViewGroup) v).getChildAt(i), x, y);
            if (child != null) return child;
        }
        return v.isClickable() || v.getBackground() != null || draws(v.getClass()) ? v : null;
    }

    /** Whether views of the class draw something of their own (an empty View, such as one laid over a screen, draws nothing). */
    private static boolean draws(Class<?> c) {
        try {
            return c != View.class && (c.getDeclaredMethod("onDraw", android.graphics.Canvas.class) != null || draws(c.getSuperclass()));
        } catch (NoSuchMethodException e) {
            return draws(c.getSuperclass());
        }
    }
}
