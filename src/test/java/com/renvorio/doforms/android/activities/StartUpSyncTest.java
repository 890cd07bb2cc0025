package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.raltalor.collect.android.database.FileDbAdapter;
import paths.StoragePaths;

/**
 * The launcher's start on a registered device: the PIN is asked, the forms and their lookups are
 * synced from the data-center stand-in, then the main tabs open on the form list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class StartUpSyncTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void aRegisteredDeviceAsksItsPinSyncsItsFormsAndLookupsAndOpensTheMainTabs() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><lookup table='parts'/><h:title>Safety check</h:title></h:head></h:html>");
        device.write("lookups/parts.csv", "P-100,Bolt\nP-200,Nut\n");
        Context context = device.context;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityController<StartUpSignUpActivity> first = Robolectric.buildActivity(StartUpSignUpActivity.class, launch).setup();
        // a registered device asks for its PIN first; the right PIN restarts the app
        Intent pinScreen = Shadows.shadowOf(first.get()).getNextStartedActivity();
        assertEquals(doFormsEmptyFragment.class.getName(), pinScreen.getComponent().getClassName());
        doFormsEmptyFragment pin = Robolectric.buildActivity(doFormsEmptyFragment.class, pinScreen).setup().get();
        ((TextView) pin.findViewById(R.id.pin)).setText("1234");
        pin.findViewById(R.id.next).performClick();
        Intent restart = Shadows.shadowOf(pin).getNextStartedActivity();
        assertTrue(pin.isFinishing());
        first.pause().stop().destroy();

        Activity start = Robolectric.buildActivity(StartUpSignUpActivity.class, restart).setup().get();
        // the sync runs in the background; when it is done (and notices are read) the main tabs open
        TestSupport.waitFor(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(NavBarStyleMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(StoragePaths.formsDir + "Safety check.xml").exists());
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        android.database.Cursor parts = fda.getLookupAllCursor("parts", null, "col2", null, false, null, null);
        assertEquals("the form's lookup is on the device", 2, parts.getCount());
        parts.close();
        fda.release();
        NavBarStyleMainActivity main = Robolectric.buildActivity(NavBarStyleMainActivity.class, next).setup().get();
        assertEquals(NavBarStyleMainActivity.TAB_FORM, main.tabHost.getCurrentTabTag());
        // back on the home tab leaves the app: the start screen under the main tabs closes too
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        Shadows.shadowOf(start).receiveResult(next, Shadows.shadowOf(main).getResultCode(), Shadows.shadowOf(main).getResultIntent());
        assertTrue(start.isFinishing());
    }

    @Test
    public void theMainMenusUpdateSyncsAFormAddedSinceAndComesBack() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.syncForms();
        device.write("forms/Inspections/fire.xml", "<h:html><h:head><h:title>Fire drill</h:title></h:head></h:html>");
        NavBarStyleMainActivity main = Robolectric.buildActivity(NavBarStyleMainActivity.class).setup().get();

        main.showMenu();
        Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0); // Update
        Intent update = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(StartUpSignUpActivity.class.getName(), update.getComponent().getClassName());
        Activity sync = Robolectric.buildActivity(StartUpSignUpActivity.class, update).setup().get();
        TestSupport.waitFor(sync::isFinishing);

        assertTrue(sync.isFinishing()); // back on the main screen
        assertTrue(new File(StoragePaths.formsDir + "Fire drill.xml").exists());
        assertTrue(!main.isFinishing());
    }

    /** A sync takes a changed form in place of the old one and drops the form the data center no longer offers. */
    @Test
    public void aSyncReplacesAChangedFormAndDropsARemovedOne() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head><h:body>one</h:body></h:html>");
        device.write("forms/Inspections/fire.xml", "<h:html><h:head><h:title>Fire drill</h:title></h:head></h:html>");
        device.syncForms();
        File changed = device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head><h:body>two</h:body></h:html>");
        changed.setLastModified(changed.lastModified() + 60000); // the form list gives it a newer version
        new File(device.getRoot(), "forms/Inspections/fire.xml").delete();
        device.syncForms();

        String form = new String(java.nio.file.Files.readAllBytes(new File(StoragePaths.formsDir + "Safety check.xml").toPath()), "UTF-8");
        assertTrue(form, form.contains("two"));
        assertTrue("the removed form left the device", !new File(StoragePaths.formsDir + "Fire drill.xml").exists());
    }

    /** A form whose name holds a space ("Site visit") is synced as the others. */
    @Test
    public void aFormNamedWithASpaceIsSynced() throws Exception {
        device.write("forms/Field Service/Site visit.xml", "<h:html><h:head><h:title>Site visit</h:title></h:head></h:html>");
        device.syncForms();

        assertTrue(new File(StoragePaths.formsDir + "Site visit.xml").exists());
    }

    /**
     * A form named as one already on the device (another project's "Safety check") is kept beside
     * it, numbered, and the order number the data center gives it (the form list's customSeqNo) is
     * its own: the form already there keeps its own.
     */
    @Test
    public void aFormNamedAsOneOnTheDeviceTakesItsOwnOrderNumber() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.syncForms();
        File plant = device.write("forms/Plant/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        com.renvorio.doforms.android.tasks.FormSynchronizerTask sync = new com.renvorio.doforms.android.tasks.FormSynchronizerTask();
        sync.context = device.context;
        sync.serverUrl = com.renvorio.doforms.android.utilities.AppUtils.getDataCenterUrl(device.context) + "/formList2";
        // the form list's entry for the new form: url, project, project name, form id, name, key, (no update), version, record name, order number
        assertTrue(sync.downloadFile(new String[] {device.server.baseUrl() + "/forms/Plant/safety.xml?version=" + plant.lastModified(),
                "Plant", "Plant", "safety", "Safety check", "Plant/safety", "", String.valueOf(plant.lastModified()), "", "2"}));

        java.util.Map<String, String> order = new java.util.HashMap<>();
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.openReadOnly();
        android.database.Cursor forms = fda.baseAdapter.queryDb(true, "files", new String[] {"path", "custom_seq_no"}, "type='form'", null, null, null, null);
        for (boolean row = forms.moveToFirst(); row; row = forms.moveToNext()) {
            order.put(new File(forms.getString(0)).getName(), String.valueOf(forms.getString(1)));
        }
        forms.close();
        fda.release();
        assertEquals("2", order.get("Safety check 2.xml"));
        assertTrue(order.toString(), !"2".equals(order.get("Safety check.xml")));
    }

    /** A lookup a sync refreshes clears the stored start values (.inixml) of the forms that fill from it. */
    @Test
    public void aRefreshedLookupClearsTheStartValuesOfTheFormsUsingIt() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><lookup table='parts'/><h:title>Safety check</h:title></h:head></h:html>");
        File parts = device.write("lookups/parts.csv", "P-100,Bolt\n");
        device.syncForms();
        com.renvorio.doforms.android.utilities.AppUtils.addFormPathByLookupTable(device.context, "parts", StoragePaths.formsDir + "Safety check.xml");
        File ini = TestSupport.write(new File(StoragePaths.formlistDir), "Safety check.inixml", "<data/>");
        device.write("lookups/parts.csv", "P-100,Bolt\nP-200,Nut\n");
        parts.setLastModified(parts.lastModified() + 60000); // the form list gives the lookup a newer version
        device.syncForms();

        assertTrue("the form's start values were cleared", !ini.exists());
    }

    /** A proof-of-delivery lookup (its URL names podNum) has its first row on a line of its own, below the header the device writes. */
    @Test
    public void aPodLookupsFirstRowIsNotJoinedToItsHeader() throws Exception {
        device.write("lookups/stops.csv", "S-1,Main St\nS-2,Oak Ave\n");
        com.renvorio.doforms.android.tasks.FormSynchronizerTask sync = new com.renvorio.doforms.android.tasks.FormSynchronizerTask();
        sync.context = device.context;
        assertEquals(200, sync.downloadSequenceLookupFileNew(device.server.baseUrl() + "/client/lookupXml?id=stops&podNum=1", "stops"));

        assertEquals(java.util.Arrays.asList("col0,col1", "\"S-1\",\"Main St\"", "\"S-2\",\"Oak Ave\""),
                java.nio.file.Files.readAllLines(new File(StoragePaths.lookupDir + "stops.csv").toPath()));
    }

    /** A lookup page that arrives cut short is not taken as written, so no part of the lookup is renamed over its csv. */
    @Test
    public void aLookupPageCutShortIsNotTakenAsWritten() throws Exception {
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
            gz.write("[{\"Column_0\":\"P-100\"},{\"Column_0\":\"P-200\"}]".getBytes("UTF-8"));
        }
        byte[] cut = java.util.Arrays.copyOf(zipped.toByteArray(), zipped.size() - 12);
        com.renvorio.doforms.android.tasks.FormSynchronizerTask sync = new com.renvorio.doforms.android.tasks.FormSynchronizerTask();
        sync.context = device.context;

        org.junit.Assert.assertThrows(java.io.IOException.class,
                () -> sync.unzipAndSaveData(cut, StoragePaths.lookupDir + "parts.tmp", "parts", false));
    }
}
