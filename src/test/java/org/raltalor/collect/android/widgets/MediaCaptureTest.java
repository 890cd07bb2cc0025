package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.AudioRecorderActivity;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.sketch.SketchView;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;

import paths.StoragePaths;

/**
 * Captures on the form screen: a signature drawn on the sketch pad, a recording made with the
 * audio recorder, a photo taken with the camera (and drawn on) and a video come back to the question that asked for them;
 * the file lies in the record's folder, its name is the answer and the question shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class MediaCaptureTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Proof</h:title><model><instance><data id='proof'><sign/><voice/><photo/><film/></data></instance>"
            + "<bind nodeset='/data/sign' type='binary'/><bind nodeset='/data/voice' type='binary'/><bind nodeset='/data/photo' type='binary' allowSketch='true'/><bind nodeset='/data/film' type='binary'/></model></h:head>"
            + "<h:body><upload ref='/data/sign' mediatype='image/*' appearance='signature'><label>Sign</label></upload>"
            + "<upload ref='/data/voice' mediatype='audio/*'><label>Voice</label></upload><upload ref='/data/photo' mediatype='image/*'><label>Photo</label></upload><upload ref='/data/film' mediatype='video/*'><label>Film</label></upload></h:body></h:html>";

    private FormEntryTabletActivity screen;

    /** The question the screen is at, as drawn on its page. */
    private QuestionView next() throws Exception {
        TestSupport.next(screen);
        return current(screen);
    }

    /** The answer of the record's question, and the file it names in the record's folder. */
    private File answered(String question) {
        String name = FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance().getRoot()
                .getChild(question, 0).getValue().getDisplayText();
        return new File(new File(screen.instancePath).getParentFile(), name);
    }

    @Before
    public void openForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = TestSupport.openForm("proof", FORM);
    }

    @Test
    public void aSignatureDrawnOnTheSketchPadIsTheAnswer() throws Exception {
        TabletSignatureWidget sign = (TabletSignatureWidget) next().questionWidget;
        sign.sketchButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        NewSketchActivity pad = Robolectric.buildActivity(NewSketchActivity.class, started.intent).setup().get();
        settle(screen);
        SketchView canvas = pad.sketchView;
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
        pad.findViewById(R.id.doneButton).performClick();
        settle(screen);
        shadowOf(screen).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        settle(screen);

        String name = answered("sign").getName();
        assertTrue(name, name.endsWith(".jpg"));
        // signatures are kept in the record's folder on the app's own storage (AppUtils.reLocateSignature)
        assertTrue("the signature is saved: " + sign.instanceFolder, new File(sign.instanceFolder, name).length() > 0);
    }

    @Test
    public void aRecordingMadeWithTheRecorderIsTheAnswer() throws Exception {
        next();
        TabletAudioWidget voice = (TabletAudioWidget) next().questionWidget;
        voice.captureButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, started.intent).setup().get();
        recorder.recordButton.performClick();
        // what the microphone recorded (the recorder here writes no file of its own)
        Files.write(new File(recorder.outputPath).toPath(), new byte[] {0, 0, 0, 24});
        recorder.recordButton.performClick();
        recorder.saveButton.performClick();
        assertEquals(".m4a", recorder.outputPath.substring(recorder.outputPath.lastIndexOf('.')));
        shadowOf(screen).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        settle(screen);

        File m4a = answered("voice");
        assertTrue(m4a.getName(), m4a.getName().endsWith(".m4a"));
        assertEquals("the recording is moved into the record's folder", 4, m4a.length());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsTheAnswer() throws Exception {
        next();
        next();
        QuestionView photo = next();
        photo.questionWidget.findViewById(R.id.capture).performClick();
        settle(screen);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // the camera writes the picture where it is asked to and returns no data
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(StoragePaths.tmpImagePath));
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle(screen);

        File jpg = answered("photo");
        assertTrue(jpg.getName(), jpg.getName().endsWith(".jpg"));
        assertTrue("the photo is moved into the record's folder", jpg.length() > 0);
        assertEquals("the question shows the photo", android.view.View.VISIBLE, photo.questionWidget.findViewById(R.id.img).getVisibility());

        // drawn on with the sketch pad (the photo's Sketch button): the drawing, a new file, is the answer
        photo.questionWidget.findViewById(R.id.sketch).performClick();
        settle(screen);
        started = shadowOf(screen).getNextStartedActivityForResult();
        NewSketchActivity pad = Robolectric.buildActivity(NewSketchActivity.class, started.intent).setup().get();
        settle(screen);
        long t = SystemClock.uptimeMillis();
        pad.sketchView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.sketchView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
        pad.findViewById(R.id.doneButton).performClick();
        settle(screen);
        shadowOf(screen).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        settle(screen);
        File drawn = answered("photo");
        assertTrue(drawn.getName() + " after " + jpg.getName(), !drawn.getName().equals(jpg.getName()) && drawn.length() > 0);
    }

    @Test
    public void aVideoRecordedWithTheCameraIsTheAnswer() throws Exception {
        next();
        next();
        next();
        QuestionView film = next();
        film.questionWidget.findViewById(R.id.capture).performClick();
        settle(screen);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        // the camera returns the video it recorded
        File recorded = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "VID_1.mp4");
        Files.write(recorded.toPath(), new byte[] {0, 0, 0, 32, 'f', 't', 'y', 'p'});
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        settle(screen);

        File mp4 = answered("film");
        assertTrue(mp4.getName(), mp4.getName().endsWith(".mp4"));
        assertEquals("the video is copied into the record's folder", 8, mp4.length());
    }

    /** A drawing's default image from the form's media (its defaultImage, fetched by the form sync) is offered by the sketch pad's Clear. */
    @Test
    public void aDrawingsDefaultImageIsOfferedOnClear() throws Exception {
        String link = "http://127.0.0.1:1/media/plan.jpg";
        File image = new File(StoragePaths.mediasDir, "plan.jpg");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "jpg", image);
        com.renvorio.doforms.android.utilities.StringUtils.saveDefaultImage(RuntimeEnvironment.getApplication(), link, image.getPath());
        screen = TestSupport.openForm("plan", FORM.replace("<bind nodeset='/data/sign' type='binary'/>",
                "<bind nodeset='/data/sign' type='binary' defaultImage='" + link + "'/>").replace("'signature'", "'draw'"));
        next().questionWidget.findViewById(R.id.sketch).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        NewSketchActivity pad = Robolectric.buildActivity(NewSketchActivity.class, started.intent).setup().get();
        pad.findViewById(R.id.clearButton).performClick();

        android.widget.ListView offered = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
        assertEquals(pad.getString(R.string.clear_default_image), offered.getAdapter().getItem(0));
    }
}
