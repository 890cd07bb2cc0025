/*
 * Records an audio answer and plays it back, storing only the recording's file name as the answer.
 * setPrompt creates the capture and play buttons and a status label in code, then setupLayoutLogic
 * sets their text and enabled state from the saved answer and adds them to this layout;
 * clearAnswer and the click handlers use these views, so setPrompt must run first. Capture goes
 * through launchRecorder, which first obtains the record-audio permission and then starts either
 * the system recorder or the app's own recorder activity for a result. A Uri passed to
 * onValueChanged is renamed into the instance directory, and playRecording opens the stored file
 * through a FileProvider Uri.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.AudioRecorderActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.File;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.utilities.FileUtils;

public class AudioWidget extends LinearLayout implements FormWidget, ValueListener, ActivityCompat.OnRequestPermissionsResultCallback {

    public final String tag = getClass().getSimpleName();

    /**
     * Recordings are looked up in this directory when the layout is set up and when playing.
     */
    public final String instanceDir;
    /**
     * The full path as given, passed on when naming a new recording.
     */
    public final String instancePath;
    /**
     * External audio collection Uri, sent to the recorder as a string extra.
     */
    public final Uri mediaUri;
    public final String recordAction;
    /**
     * The same request code is used for the system recorder and for the fallback recorder
     * activity.
     */
    public final int requestCode;
    public int captureLabelRes;
    public int replaceLabelRes;
    public int playLabelRes;

    public TextView statusView;
    /**
     * A bare file name, null for no answer, or a status text that setupLayoutLogic stores when
     * there is no audio service.
     */
    public String recordedFileName;

    public Button captureButton;
    public Button playButton;

    public AudioWidget(Context context, String InstanceDir) {
        super(context);
        // Keeps everything up to and including the last slash: /sdcard/inst/form.xml becomes
        // /sdcard/inst/. A path with no slash gives an empty string, because lastIndexOf returns
        // -1 and the end index becomes 0.
        instanceDir = InstanceDir.substring(0, InstanceDir.lastIndexOf("/") + 1);
        // MediaStore.Audio.Media.RECORD_SOUND_ACTION = "android.provider.MediaStore.RECORD_SOUND"
        
        instancePath = InstanceDir;
        mediaUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        recordAction = MediaStore.Audio.Media.RECORD_SOUND_ACTION;
        requestCode = 3;
        captureLabelRes = R.string.capture_audio;
        replaceLabelRes = R.string.replace_audio;
        playLabelRes = R.string.play_audio;

    }

    public final void launchRecorder() {
        // Without RECORD_AUDIO, the widget registers itself for the result (only when hosted by
        // FormEntryActivity), requests the permission with code 30 and returns;
        // onRequestPermissionsResult calls back here once it is granted.
        boolean bPermGranted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        Log.d(tag, "capture bPermGranted:" + bPermGranted);
        if(!bPermGranted){
            if(getContext() instanceof FormEntryActivity) {
                ((FormEntryActivity)getContext()).permissionResultListener = this;
            }
            ((Activity)getContext()).requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                    30);
            return;
        }
        Intent i = new Intent(recordAction);

        // resolveActivity returns null when no installed app handles the record action; in that
        // case the app's own AudioRecorderActivity is started with the same request code.
        ComponentName cn = i.resolveActivity(getContext().getPackageManager());
        if (null != cn) {
            Log.e(tag, cn.getPackageName());
            i.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri.toString());
            ((Activity) getContext()).startActivityForResult(i, requestCode);
        }
        else {
            Log.e(tag, "Failed to open sound recorder !");
            Intent intent = new Intent(getContext(), AudioRecorderActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, requestCode);
        }

    }

    @Override
    public final void clearAnswer() {
        // Disables play and restores the capture label; the buttons must already exist.
        recordedFileName = null;
        playButton.setEnabled(false);
        captureButton.setText(getContext().getString(captureLabelRes));
        statusView.setText(getContext().getString(R.string.no_capture));
    }

    public void prepareForPlayback() {}
    /**
     * hideView does nothing, so a hidden view is simply never added, and showView appends its view
     * as a new child.
     */
    public void hideView(View view) {}
    public void showView(View view) {
        this.addView(view);
    }

    @Override
    public final void onValueChanged(Object newUri, String valueFor) {
        // Dropped first, so a failed rename leaves no answer.
        if (recordedFileName != null) {
            recordedFileName = null;  // invalidate
        }

        // The cast requires the value object to be a Uri.
        String sCurrentFile  = FileUtils.getPathFromUri(getContext(), (Uri)newUri, false);

        String sNewFile      = AppUtils.instance.getNewMediaFilePathForRecord(getContext(), "A", instancePath,
                        sCurrentFile.substring(sCurrentFile.lastIndexOf('/') + 1), valueFor, false);

        File f = new File(sCurrentFile);
        if (!f.renameTo(new File(sNewFile))) {
            Log.e(tag, "Failed to rename " + f.getAbsolutePath());
        }
        else {
            // Keeps only the last segment, for example /inst/rec.m4a gives rec.m4a.
            recordedFileName = sNewFile.substring(sNewFile.lastIndexOf('/') + 1);
        }
    }

    @Override
    public void setPrompt(FormEntryPrompt prompt) {

        // New views are built on each call; their margins are in pixels, 35 above capture and 15
        // above play.
        super.setOrientation(LinearLayout.VERTICAL);
        // setup capture button
        captureButton = new Button(getContext());
        captureButton.setText(getContext().getString(captureLabelRes));
        captureButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        captureButton.setPadding(20, 20, 20, 20);
        // Capture is disabled for read-only prompts; play keeps its own enabled rule in
        // setupLayoutLogic.
        captureButton.setEnabled(!prompt.isReadOnly());
        captureButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.new_style_blue_button));
        captureButton.setTextColor(this.getResources().getColorStateList(R.drawable.button_text_color));
        captureButton.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 35, 10, 0);
        captureButton.setLayoutParams(params);
        captureButton.setTextColor(this.getResources().getColorStateList(R.drawable.button_text_color));
        captureButton.setOnClickListener(
           new OnClickListener() {
              @Override
              public void onClick(View v) {
                 launchRecorder();
              }
           }
        );

        // setup play button
        playButton = new Button(getContext());
        playButton.setText(getContext().getString(playLabelRes));
        playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        playButton.setPadding(20, 20, 20, 20);
        playButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.new_style_blue_button));
        playButton.setTypeface(null, Typeface.BOLD);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 15, 10, 0);
        playButton.setLayoutParams(params);
        playButton.setTextColor(this.getResources().getColorStateList(R.drawable.button_text_color));
        playButton.setOnClickListener(
           new OnClickListener() {
              @Override
              public void onClick(View v) {
                 playRecording();
              }
           }
        );

        statusView = new TextView(getContext());
        statusView.setPadding(5, 0, 0, 0);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        statusView.setGravity(Gravity.CENTER);

        // also wrap up answer-related layout logic
        setupLayoutLogic(prompt);
    }

    public void setupLayoutLogic(FormEntryPrompt prompt){
       // set last capture text
       recordedFileName = prompt.getAnswerText();
       // When the name is null, string concatenation makes the path end in "null"; the file is
       // only checked in the non-null branch.
       File f = new File(instanceDir + '/' + recordedFileName);

       if (recordedFileName != null) {
          playButton.setEnabled(true);
          captureButton.setText(replaceLabelRes);
          statusView.setText(R.string.one_capture); 
          
          // play button stays disabled when the recorded file is missing
          if (!f.exists()){
             playButton.setEnabled(false);
          }
       }
       else {
          playButton.setEnabled(false);
          statusView.setText(R.string.no_capture);
       }

       // A null audio service selects the degraded branch, which shows status text instead of the
       // recorder.
       AudioManager audioManager =
          (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

       // Only capture and play are added here, because hideView adds nothing.
       if (audioManager != null) {
          // show widget when an audio service is available
          this.showView(captureButton);
          this.showView(playButton);
          this.hideView(statusView);
       }
       else {
          // handle media degration by showing only status

          if (recordedFileName != null) {
              // These two strings are recognised as placeholders rather than files, so only the
              // label is shown.
              if (recordedFileName.equals("media error") || recordedFileName.equals("no media")) {
                  statusView.setText(recordedFileName);
                  this.showView(statusView);
                  this.hideView(captureButton);
                  this.hideView(playButton);
              }
              else {
                  this.showView(playButton);
                  this.hideView(captureButton);
                  this.hideView(statusView);
              }
          }
          else {  // recorded file null
              // The placeholder becomes the answer itself, so getAnswer returns "no media" rather
              // than null.
              recordedFileName =  "no media";
              statusView.setText("no media");
              this.showView(statusView);
              this.hideView(captureButton);
              this.hideView(playButton);
          }
       }
    }

    public final void playRecording() {
        prepareForPlayback();

        Intent i = new Intent("android.intent.action.VIEW");
        // The stored name is used as is, so a placeholder name points at a file that does not
        // exist.
        File f = new File(instanceDir + "/" + recordedFileName);
        i.setDataAndType(Uri.fromFile(f), "audio/*");
        // open the file through the FileProvider and grant the viewer read access
        Uri uri = null;
        // The authority is the package name plus ".provider" and must match a provider declared in
        // the app; getUriForFile throws IllegalArgumentException for a file outside that
        // provider's configured paths.
        uri = FileProvider.getUriForFile(getContext(),
            getContext().getApplicationContext().getPackageName() + ".provider", f);
        i.setDataAndType(uri, "audio/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // If no app can view audio, the user sees a short toast and the app does not crash.
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getContext(),
                    R.string.app_not_found_to_open_file,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public IAnswerData getAnswer() {


        if (recordedFileName != null) {
            return new StringData(recordedFileName.toString());
        } else {
            return null;
        }
    }

    @Override
    public void setFocus(Context context) {
        // Nothing here takes typed input, so focusing the widget just hides the soft keyboard.
        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                getWindowToken(), 0);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Ignores the passed request code and results and rechecks the permission directly; if it
        // was denied, nothing happens.
        boolean flgPermGranted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Check for granted permission and record audio on permission granted
        Log.d(tag, "onRequestPermissionsResult bPermGranted:" + flgPermGranted);
        if (flgPermGranted){
            launchRecorder();
        }
    }
}
