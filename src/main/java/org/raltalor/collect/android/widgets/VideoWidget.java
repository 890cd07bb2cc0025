/*
 * Shows one video answer as a vertical stack of a capture button, a play button and a status line,
 * and keeps that answer as a bare file name. setPrompt builds the three views, then
 * setupLayoutLogic reads the prompt's current answer and decides which views to add, based on
 * camera availability. Pressing capture checks the camera permission first and, when it is
 * granted, starts a capture activity for result. onValueChanged receives a Uri of captured media,
 * copies it to a record-specific path derived from mediaPath, and stores only the last path
 * segment in fileName. getAnswer returns that name, and playVideo resolves it against mediaDir.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Widget that allows user to take video and associates
 * the result with a given FormEntryPrompt.
 */
public class VideoWidget extends LinearLayout implements FormWidget, ValueListener, HintSettable, ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * getClass() is used rather than a literal, so a subclass logs under its own simple name.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Holds the answer as a name without a directory, or null when nothing is captured;
     * setupLayoutLogic may also set it to the text "no media".
     */
    public String fileName;
    /**
     * mediaDir is the directory part of mediaPath, kept with its trailing slash; mediaPath itself
     * is passed whole to getNewMediaFilePathForRecord.
     */
    public final String mediaDir, mediaPath;
    public Button playButton;
    public Button captureButton;
    public final String captureAction;
    public final Uri captureUri;
    public TextView statusText;
    /**
     * Passed to startActivityForResult so the capture result can be told apart from the permission
     * request, which uses 27.
     */
    public final int requestCode;
    /**
     * These hold string resource ids, not text, and are resolved through getString or
     * setText(int).
     */
    public int captureLabel, replaceLabel, playLabel;

    /**
     * For "/sdcard/forms/a.mp4", mediaDir becomes "/sdcard/forms/"; a path with no slash gives
     * lastIndexOf -1, so the substring end is 0 and mediaDir is empty.
     */
    public VideoWidget(Context context, String _mediaPath)
    {
        super(context);

        // strip file name off media path
        mediaDir = _mediaPath.substring(0, _mediaPath.lastIndexOf("/") + 1);
        mediaPath = _mediaPath;
        captureUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        captureAction = MediaStore.ACTION_VIDEO_CAPTURE;
        requestCode = 4;
        captureLabel = R.string.capture_video;
        replaceLabel = R.string.replace_video;
        playLabel = R.string.play_video;
    }

    /**
     * The hint text is ignored and both buttons are hidden instead; the null checks let this run
     * before setPrompt has created them.
     */
    @Override
    public void setHint(final String _hint)
    {
        if (playButton != null)
            playButton.setVisibility(GONE);

        if (captureButton != null)
            captureButton.setVisibility(GONE);
    }

    /**
     * Set the prompt for this widget
     * @param prompt the prompt
     */
    @Override
    public void setPrompt(FormEntryPrompt prompt)
    {
        // Vertical orientation makes the views stack in the order showView adds them.
        setOrientation(LinearLayout.VERTICAL);

        captureButton = new Button(getContext());
        captureButton.setText(getContext().getString(captureLabel));
        captureButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        captureButton.setPadding(20, 20, 20, 20);
        // disable capture button if the prompt is read only
        captureButton.setEnabled(!prompt.isDisabled());
        captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));

        captureButton.setTypeface(null, Typeface.BOLD);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 35, 10, 0);
        captureButton.setLayoutParams(params);
        ColorStateList cl = getResources().getColorStateList(R.drawable.button_text_color);
        captureButton.setTextColor(cl);
        // This camera check only logs; which views appear is decided later in setupLayoutLogic.
        if (AppUtils.instance.isCameraAvailable(getContext()))
        {
            Log.i(TAG,"Camera ready !");
        }
        captureButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                capture();
            }
        });

        // Styled like the capture button, but with a top margin of 15 instead of 35.
        playButton = new Button(getContext());
        playButton.setText(getContext().getString(playLabel));
        playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        playButton.setPadding(20, 20, 20, 20);
        playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
        playButton.setTypeface(null, Typeface.BOLD);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 15, 10, 0);
        playButton.setLayoutParams(params);
        cl = getResources().getColorStateList(R.drawable.button_text_color);
        playButton.setTextColor(cl);
        playButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                playVideo();
            }
        });
        // The status text is created for every prompt but is only added to the layout when no
        // camera is available.
        statusText = new TextView(getContext());
        statusText.setPadding(5, 0, 0, 0);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        statusText.setGravity(Gravity.CENTER);
        // This must come last, because it writes to and adds the three views built above.
        setupLayoutLogic(prompt);
    }

    /**
     * Wraps the stored name in StringData; a null return means the question has no answer.
     */
    @Override
    public IAnswerData getAnswer()
    {
        if (fileName != null)
        {
            return new StringData(fileName.toString());
        }
        return null;
    }

    /**
     * Needs setPrompt to have run first, since it dereferences playButton and statusText.
     */
    @Override
    public void clearAnswer()
    {
        fileName = null;
        playButton.setEnabled(false);
        captureButton.setText(getContext().getString(captureLabel));
        statusText.setText(getContext().getString(R.string.no_capture));
    }

    /**
     * Without the camera permission, it requests it with code 27 and returns; capture then
     * restarts from onRequestPermissionsResult. The context is cast to Activity, so this widget
     * must live in an Activity.
     */
    public void capture()
    {
        boolean bPermGranted = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        Log.d(TAG,"capture bPermGranted:" + bPermGranted);
        if (! bPermGranted)
        {
            // let the activity forward the permission result to this widget
            if (getContext() instanceof FormEntryActivity)
                ((FormEntryActivity) getContext()).permissionResultCallback = this;
            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.CAMERA}, 27);
            return;
        }

        final Intent i = new Intent(captureAction);
        i.putExtra(MediaStore.EXTRA_OUTPUT, captureUri.toString());
        ((Activity) getContext()).startActivityForResult(i, this.requestCode);
    }

    /**
     * The arguments are ignored and the permission is checked again directly; if it is still
     * denied, nothing happens until the user presses capture again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        boolean bPermGranted = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        Log.d(TAG,"onRequestPermissionsResult bPermGranted:" + bPermGranted);
        if (bPermGranted)
            capture();
    }

    /**
     * Finds the media store row whose _data column equals path f and appends its _id to the store
     * URI, so id 57 gives captureUri + "/57". If the external store query throws, for example on a
     * null cursor or an empty result, it tries the phone storage store. If both fail, the result
     * ends in "/" with no id, which onValueChanged checks for.
     */
    public Uri resolveMediaUri(String f)
    {
        String VIDEO_CONTENT_URI = captureUri + "/";
        String mPhoneStorageUri = "content://media/phoneStorage/video/media";

        boolean croak = false;

        try
        {
            Cursor x = getContext().getContentResolver().query(captureUri, null, "_data=?", new String[]{f}, null);
            x.moveToFirst();
            Log.d(TAG, "----------------------------- _id: " + x.getColumnIndex("_id"));
            VIDEO_CONTENT_URI += x.getInt(x.getColumnIndex("_id"));
            Log.d(TAG, "----------------------------- newPath: " + VIDEO_CONTENT_URI);
            x.close();
        }
        catch (Exception e)
        {
            croak = true;
        }

        // fall back to the phone storage media store
        if (croak)
        {
            try
            {
                Cursor x = getContext().getContentResolver().query(Uri.parse(mPhoneStorageUri), null, "_data=?", new String[]{f}, null);
                x.moveToFirst();
                Log.d(TAG, "----------------------------- phone _id: " + x.getColumnIndex("_id"));
                VIDEO_CONTENT_URI = mPhoneStorageUri + "/" + x.getInt(x.getColumnIndex("_id"));
                Log.d(TAG, "-----------------------------phone newPath: " + VIDEO_CONTENT_URI);
                x.close();
            }
            catch (Exception e)
            {
                Log.d(TAG, "----------------------------- mPhoneStorageUri failed");
            }
        }
        return Uri.parse(VIDEO_CONTENT_URI);
    }

    /**
     * The second setDataAndType replaces the first, so the viewer gets a FileProvider Uri under
     * the authority packageName + ".provider". The read-permission flag lets it open that Uri.
     * mediaDir already ends in a slash, so the path contains "//", which File accepts.
     */
    public void playVideo()
    {
        Intent i = new Intent("android.intent.action.VIEW");
        File f = new File(mediaDir + "/" + fileName);
        i.setDataAndType(Uri.fromFile(f), "video/*");
        i.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", f), "video/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(i);
    }

    /**
     * Sets the focus in the widget
     * @param c the context
     */
    @Override
    public void setFocus(Context c)
    {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);

    }

    /**
     * Adds v as the last child, so the order of calls sets the order on screen.
     */
    public void showView(View v)
    {
        addView(v);
    }

    /**
     * Does nothing; a view counts as hidden simply because it is never added.
     */
    public void hideView(View v)
    {
    }

    /**
     * value must be a Uri. Its file path supplies the original name, and
     * getNewMediaFilePathForRecord builds the destination path from the prefix "V", mediaPath,
     * that name and formId.
     */
    @Override
    public void onValueChanged(Object value, String formId)
    {
        Context context = getContext();
        String f = FileUtils.getPathFromUri(context, (Uri) value, false);

        File f2 = new File(f);
        String lastFileName = AppUtils.instance.getNewMediaFilePathForRecord(getContext(), "V", mediaPath, f.substring(f.lastIndexOf('/') + 1), formId, false);
        File f3 = new File(lastFileName);

        // On Q and later, bytes are copied from the Uri through the content resolver instead of
        // through the source file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // copy the captured media through the content resolver
            ContentResolver resolver = getContext().getContentResolver();
            Log.d("FileUtils", "-------------------------------------- starting copyMediaFile " + value);
            try
            {
                InputStream in = resolver.openInputStream((Uri) value);
                OutputStream out = new FileOutputStream(f3);
                // Copies in 1024-byte chunks, until read returns -1 at end of stream, or 0.
                byte[] buffer = new byte[1024];
                boolean readFailed = false;
                try
                {
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                    in.close();
                    out.close();
                }
                catch (IOException e)
                {
                    Log.e("FileUtils", "Cannot read " + value);
                    e.printStackTrace();
                    readFailed = true;
                }
                // On success, fileName takes the new file's last segment and the method returns.
                // Any failure falls through to the error log and leaves fileName unchanged.
                if (!readFailed)
                {
                    try
                    {
                        out.flush();
                        out.close();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        in.close();
                    }
                    catch (Exception e)
                    {
                    }
                    Log.d("FileUtils", "-------------------------------------- outFile size: " + f3.length());
                    fileName = lastFileName.substring(lastFileName.lastIndexOf('/') + 1);
                    return;
                }
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Log.e(TAG, "Failed to copy " + f);
        }
        else
            try
            {
                // Before Q, the file is copied directly; on success, the source file is removed
                // along with its media store row.
                if (!FileUtils.copyFile(f2, f3))
                {
                    Log.i(TAG, "Failed to rename " + f2.getAbsolutePath());
                }
                else
                {
                    f2.delete();  // in capture mode, delete the temporary file
                    Uri mediaUri = resolveMediaUri(f);
                    // A trailing slash means resolveMediaUri found no id, so the delete is
                    // skipped.
                    if (!mediaUri.toString().endsWith("/"))
                        getContext().getContentResolver().delete(mediaUri, null, null);  // remove media store entry to prevent duplication
                    fileName = lastFileName.substring(lastFileName.lastIndexOf('/') + 1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                fileName = lastFileName.substring(lastFileName.lastIndexOf('/') + 1);
                Log.w(TAG, "setBinaryData " + fileName);
            }
    }

    /**
     * Examples: answer "v1.mp4" with the file present enables play and shows the replace label;
     * the same answer with the file missing disables play. A null answer disables play and shows
     * the no-capture status.
     */
    public void setupLayoutLogic(FormEntryPrompt prompt)
    {
        // get recording
        fileName = prompt.getAnswerDisplayText();

        // This is built before the null check, but it is only read inside the non-null branch.
        File f = new File(mediaDir + "/" + fileName);

        if (fileName != null)
        {
            playButton.setEnabled(true);
            captureButton.setText(replaceLabel);
            statusText.setText(R.string.one_capture);
            if (!f.exists())
                playButton.setEnabled(false);
        }
        else
        {
            playButton.setEnabled(false);
            statusText.setText(R.string.no_capture);
        }

        // With a camera, only the two buttons are added, capture first; the status text stays out
        // of the layout.
        if (AppUtils.instance.isCameraAvailable(getContext()))
        {
            showView(captureButton);
            showView(playButton);
            hideView(statusText);
        }
        else if (fileName != null)
        {
            // These two strings are treated as markers and shown as the status instead of a
            // playable file.
            if (fileName.equals("media error") || fileName.equals("no media"))
            {
                statusText.setText(fileName);
                showView(statusText);
                hideView(captureButton);
                hideView(playButton);
            }
            else
            {
                showView(playButton);
                hideView(captureButton);
                hideView(statusText);
            }
        }
        else
        {
            // With no camera and no answer, fileName becomes "no media", which getAnswer then
            // returns as the answer.
            fileName = "no media";
            statusText.setText(fileName);
            showView(statusText);
            hideView(captureButton);
            hideView(playButton);
        }
    }
}
