/*
 * Handles the audio recorder screen's buttons according to the action code fixed at construction.
 * Code 0 starts a recording or toggles pause and resume, 1 stops and saves the file, and any other
 * value deletes the file and cancels. All state lives on the shared AudioRecorderActivity, and
 * this listener reads and writes it directly: the recorder, the recording flag, the output path
 * and the timer fields timerRunning, timerBaseTime and elapsedMillis. On pause the chronometer
 * stops and the elapsed time is stored; on start or resume the timer is rebased from that value.
 * On Android 10 and later, saving copies the file into the shared audio collection and returns its
 * URI to the caller.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public final class AudioRecorderClickListener implements View.OnClickListener {

	private static final String TAG = "AudioRecorderActivity";
	
	public final AudioRecorderActivity audioActivity;
	
	public final int action;
	
	public AudioRecorderClickListener(AudioRecorderActivity activity, int action){
		this.action = action;
		this.audioActivity = activity;
	}

	/**
	 * Handles button click actions.
	 */
	@Override
	public final void onClick(View v) {
		
		switch (action) {
		case 0:

			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onActionClick: isRecordingStarted = "),
					audioActivity.recorder != null, TAG);
			Handler handler = audioActivity.timerHandler;
			Runnable timerTask = audioActivity.timerRunnable;
	        
	        // A non-null recorder means a session is already open, so this click toggles pause and
	        // resume instead of building a new recorder.
	        if (audioActivity.recorder != null) {
	            // Toggle between pause and resume
	            Log.e(TAG, "togglePauseRecording: isRecording: " + audioActivity.recording);
	            if (audioActivity.recording) {
	                try {
	                    audioActivity.recorder.pause();
	                    // The guard keeps a repeated pause from overwriting elapsedMillis with a
	                    // later, wrong value.
	                    if (audioActivity.timerRunning) {
	                        audioActivity.timerRunning = false;
	                        audioActivity.chronometer.stop();
	                        handler.removeCallbacks(timerTask);
	                        // Stores the time recorded so far so that resume can continue the
	                        // count; for example, base 10,000 ms and now 25,000 ms gives 15,000
	                        // ms.
	                        audioActivity.elapsedMillis = SystemClock.elapsedRealtime() - audioActivity.timerBaseTime;
	                    }
	                    audioActivity.recording = false;
	                } catch (Exception e) {
	                    Log.e(TAG, "Pause failed: " + e.getMessage());
	                }
	            } else {
	                try {
	                    audioActivity.recorder.resume();
	                    if (!audioActivity.timerRunning) {
	                        // Moves the base back by the stored elapsed time so the display
	                        // continues where it paused; for example, now 40,000 and elapsed
	                        // 15,000 give base 25,000, and the display resumes at 0:15.
	                        audioActivity.timerBaseTime = SystemClock.elapsedRealtime() - audioActivity.elapsedMillis;
	                        audioActivity.chronometer.setBase(audioActivity.timerBaseTime);
	                        audioActivity.chronometer.start();
	                        handler.post(timerTask);
	                        audioActivity.timerRunning = true;
	                    }
	                    audioActivity.recording = true;
	                } catch (Exception e) {
	                    Log.e(TAG, "Resume failed: " + e.getMessage());
	                }
	            }
	            // Runs after success or failure of either branch, so the buttons match the flag as
	            // it ended up.
	            audioActivity.updateButtons(audioActivity.recording);
	        } else {
	            // Start a new recording
	            try {
	                audioActivity.recorder = new MediaRecorder();
	                audioActivity.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	                audioActivity.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	                audioActivity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	                audioActivity.recorder.setAudioSamplingRate(44100);
	                audioActivity.recorder.setAudioEncodingBitRate(192000);
	                // The path is kept on the activity so that the save and cancel branches can
	                // find the file later.
	                audioActivity.outputPath = audioActivity.createOutputPath();
	                audioActivity.recorder.setOutputFile(audioActivity.outputPath);
	                // prepare must come before start, and an IOException from either call lands in
	                // the catch below.
	                audioActivity.recorder.prepare();
	                audioActivity.recorder.start();
	                audioActivity.recording = true;
	                if (!audioActivity.timerRunning) {
	                    audioActivity.timerRunning = true;
	                    // Uses the same rebase as resume, so any elapsedMillis left from earlier
	                    // carries into the count.
	                    audioActivity.timerBaseTime = SystemClock.elapsedRealtime() - audioActivity.elapsedMillis;
	                    audioActivity.chronometer.setBase(audioActivity.timerBaseTime);
	                    audioActivity.chronometer.start();
	                    handler.post(timerTask);
	                }
	                audioActivity.updateButtons(true);
	            } catch (IOException e) {
	                Log.e(TAG, "Recording failed: " + e.getMessage());
	                Toast.makeText(audioActivity, "Recording failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
	                audioActivity.releaseRecorder();
	            }
	        }
	        break;
		
		case 1:
			// stopRecording runs before the file is checked and copied.
			audioActivity.stopRecording();
            if (audioActivity.outputPath != null && new File(audioActivity.outputPath).exists()) {
                File recordedFile = new File(audioActivity.outputPath);
 
                Uri saveUri = null;
                
                // Below Android 10 no copy is made, and saveUri stays null; the result intent then
                // carries no data, although RESULT_OK is still set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                	ContentValues values = new ContentValues();
                	values.put(MediaStore.MediaColumns.DISPLAY_NAME, recordedFile.getName());
                	values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                	values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Recordings");
                	// IS_PENDING 1 hides the new entry from other apps while it is written, and it
                	// is reset to 0 after the copy.
                	values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                	
                	Uri collection = MediaStore.Audio.Media.getContentUri(
                	    MediaStore.VOLUME_EXTERNAL_PRIMARY
                	);

                	// insert may return null; nothing is then copied and the result carries no
                	// URI.
                	Uri uri = audioActivity.getContentResolver().insert(collection, values);

                	if (uri != null) {
                	    try {
                	        OutputStream out = audioActivity.getContentResolver().openOutputStream(uri);
                	        InputStream in = Files.newInputStream(recordedFile.toPath());

                	        byte[] buf = new byte[4096];
                	        int len;
                	        // Copies in 4 KB chunks until read returns -1 at the end of the file.
                	        while ((len = in.read(buf)) != -1) {
                	            out.write(buf, 0, len);
                	        }

                	        in.close();
                	        out.close();

                	        // The columns are cleared so that the update changes only IS_PENDING.
                	        values.clear();
                	        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                	        audioActivity.getContentResolver().update(uri, values, null, null);

                	        saveUri = uri;

                	    } catch (IOException e) {
                	        // On a copy error saveUri stays null, yet the activity still finishes
                	        // with RESULT_OK.
                	        Log.e(TAG, "Error saving to MediaStore: " + e.getMessage());
                	    }
                	}
                }

                Intent resultIntent = new Intent();
                resultIntent.setData(saveUri); 
                audioActivity.setResult(Activity.RESULT_OK, resultIntent);
                Log.i(TAG, "Audio saved successfully");
                audioActivity.finish();
                
            } else {
                // When there is no file, no result is set and the activity stays open.
                Toast.makeText(audioActivity, "No recording to save", Toast.LENGTH_SHORT).show();
            }
            break;

		default:
            // Only an active recording is stopped here; a paused recorder has recording false and
            // skips this call.
            if (audioActivity.recording) {
                audioActivity.stopRecording();
            }
            // Delete the temporary file if it exists
            if (audioActivity.outputPath != null) {
                File file = new File(audioActivity.outputPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            audioActivity.setResult(Activity.RESULT_CANCELED);
            audioActivity.finish();
            break;
		}
	}
	
}
