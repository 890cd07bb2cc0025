/*
 * Records microphone audio to an AAC-encoded MPEG-4 file in the app's external music folder and
 * returns the file path to the caller. The record button toggles between startRecording and
 * stopRecording. These share the recorder, the recording and hasRecording flags and the timer
 * fields, and updateButtons redraws the controls from that state after each change. A
 * Handler-posted runnable redraws the elapsed time every 100 ms while timerRunning is set, and
 * stopTimer ends it. Save returns RESULT_OK with the path under the "file" extra.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecorderActivity extends DoFormsBaseActivity {

    public static final int STATE_IDLE = 0;

    public Button recordButton, saveButton, cancelButton;
    public MediaRecorder recorder;
    public Chronometer chronometer;
    public boolean recording = false;
    /**
     * Set only after a successful stop and reset by each new start, so save is enabled only for a
     * finished file.
     */
    public boolean hasRecording = false;

    public boolean timerRunning = false;
    public final Handler timerHandler = new Handler();
    public long timerBaseTime = 0;
    public long elapsedMillis = 0;

    public final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (timerRunning) {
                // Counts ticks instead of reading the clock, so the display advances exactly 100
                // ms per run; stopTimer later overwrites this with the real elapsed time.
                elapsedMillis += 100;

                // Example: 65300 ms gives seconds 65 % 60 = 5, minutes 1, tenths 300 / 100 = 3,
                // shown as "01:05.3".
                long seconds = (elapsedMillis / 1000) % 60;
                long minutes = (elapsedMillis / 1000) / 60;
                long tenths = (elapsedMillis % 1000) / 100;

                chronometer.setText(String.format("%02d:%02d.%d", minutes, seconds, tenths));
                // Reschedules itself, so the chain runs until timerRunning is cleared or the
                // callback is removed.
                timerHandler.postDelayed(this, 100);
            }
        }
    };

    public String outputPath;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recorder);

        recordButton = findViewById(R.id.btn_record);
        saveButton = findViewById(R.id.btn_save);
        cancelButton = findViewById(R.id.btn_cancel);
        chronometer = findViewById(R.id.chronometer);

        // hasRecording is still false here, so save starts disabled.
        updateButtons(false);

        recordButton.setOnClickListener(v -> {
            if (!recording) startRecording();
            else stopRecording();
        });

        saveButton.setOnClickListener(v -> {
            // Clicks are ignored while recording, so the returned path always refers to a stopped
            // file.
            if (!recording) {
                setResult(RESULT_OK, new Intent().putExtra("file", outputPath));
                finish();
            }
        });

        cancelButton.setOnClickListener(v -> {
            if (!recording) finish();
        });

        // Reset timer display and clean any listener
        chronometer.setText("00:00.0");
        chronometer.setOnChronometerTickListener(null);

        String[] permissions;

        // Request recording and storage permissions if not granted yet
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            permissions = new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Request code 200 is matched in onRequestPermissionsResult.
            requestPermissions(permissions, 200);
        }
    }

    public final String createOutputPath() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (!dir.exists()) dir.mkdirs();
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        // The shared helper is given the directory path, separator, "RECORDING_" prefix, timestamp
        // and ".m4a" extension, and its string becomes the output path.
        return com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(File.separator, "RECORDING_", timestamp, ".m4a", new StringBuilder().append(dir.getAbsolutePath()));
    }

    private void startRecording() {
        outputPath = createOutputPath();
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the file and encoder, then
        // prepare before start. A different order makes it throw IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        recorder.setOutputFile(outputPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            recorder.prepare();
            recorder.start();
            recording = true;
            // A new take clears the previous one, so save stays disabled until this take stops
            // cleanly.
            hasRecording = false;
            updateButtons(true);

            elapsedMillis = 0;
            // Kept so stopTimer can compute the true duration from the same clock.
            timerBaseTime = SystemClock.elapsedRealtime();

            timerRunning = true;
            chronometer.setBase(timerBaseTime);
            chronometer.start();
            timerHandler.post(timerRunnable);
        } catch (IOException e) {
            // A failed prepare or start still leaves a recorder object, so it is released and the
            // recording flag reset.
            releaseRecorder();
            Toast.makeText(this, "Start failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public final void stopTimer() {
        if (timerRunning) {
            timerRunning = false;
            chronometer.stop();
            timerHandler.removeCallbacks(timerRunnable);
            // Replaces the tick count with real elapsed time, which also includes any delay in the
            // Handler.
            elapsedMillis = SystemClock.elapsedRealtime() - timerBaseTime;
        }
    }

    public final void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Reset even when there was no recorder, so the next record click always starts a new
        // take.
        recording = false;
    }

    public final void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no usable audio was captured, for example if
                // stop follows start almost at once. hasRecording then stays false.
                recorder.stop();
                recording = false;
                hasRecording = true;
            } catch (RuntimeException e) {
                Log.e("AudioRecorderActivity", "Stop failed: " + e.getMessage());
                Toast.makeText(this, "Stop failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // Runs whether or not stop succeeded, so the recorder is always freed and the UI
                // returns to idle.
                releaseRecorder();
                stopTimer();
                updateButtons(false);
            }
        }
    }

    public final void updateButtons(boolean isRecording) {
        // Save is enabled only when not recording and a previous stop succeeded.
        saveButton.setEnabled(!isRecording && hasRecording);

        if (isRecording) {
            recordButton.setBackgroundResource(R.drawable.ic_stop);
        } else {
            recordButton.setBackgroundResource(R.drawable.ic_play_circle);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // A true flag means the recorder is still live, so stopping it first lets the file be
        // completed before release.
        if (recording) {
            stopRecording();
        }

        // Does nothing if stopRecording already released the recorder. The callback removal
        // ensures no timer tick touches the views afterward.
        releaseRecorder();
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Only the on-screen timer stops here. The recorder is released only through stopRecording
        // or onDestroy.
        stopTimer();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            // Only the first result is checked, which is RECORD_AUDIO because of the order of the
            // requested array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("AudioRecorderActivity", "Permissions granted");
            } else {
                Toast.makeText(this, getString(R.string.audio_permissions_denied), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
