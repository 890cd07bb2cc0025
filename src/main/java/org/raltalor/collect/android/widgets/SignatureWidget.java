/*
 * Signature question: an image widget that shows the saved signature and opens a drawing screen to
 * capture or replace it. setPrompt builds a button and an image from the stored answer, and both
 * report clicks through one shared listener to openSketch. openSketch starts the drawing screen
 * with request code 7 unless a launch is already pending. The path that comes back reaches
 * onValueChanged, which moves temporary files to a media path for the record, keeps only the file
 * name as binaryName and drops that file's cached thumbnail. clearAnswer forgets the name and
 * resets the views, while leaving the file on disk.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;

public class SignatureWidget extends ImageWidget {
    /**
     * One instance serves the button and, when editing is allowed, the image.
     */
    public final View.OnClickListener clickListener = new SketchClickListener(this);

    public SignatureWidget(Context context, String str) {
        super(context, str);
        // The folder keeps its trailing slash: "/a/b/form.xml" gives "/a/b/".
        this.instanceFolder = str.substring(0, str.lastIndexOf("/") + 1);
        this.instancePath = str;
        this.mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        this.captureAction = "android.media.action.IMAGE_CAPTURE";
        this.selectRequestCode = 1;
        // Button label once a signature exists; the sketch text id is the label when none does.
        this.replaceTextId = R.string.edit_signature;
        this.sketchTextId = R.string.signature;
    }

    @Override
    public final synchronized void openSketch(String str) {
        int i;
        // The busy flag is tested and set inside this synchronized method, so of two quick clicks
        // only the first launches; this file only ever sets the flag, never clears it.
        if (this.busy) {
            i = 1;
        } else {
            this.busy = true;
            i = 0;
        }
        if (i != 0) {
            Log.d("O", "sketch - You click too fast, please wait for a moment!");
            return;
        }
        // 0 = landscape, 1 = portrait, -1 = no orientation requested
        int requestOrientation = 0;
        Context context = getContext();
        // On tablets the prompt index is kept in lastIndex before the drawing screen takes over.
        if (context instanceof FormEntryTabletActivity) {
            FormEntryTabletActivity formEntryTabletActivity = (FormEntryTabletActivity) context;
            formEntryTabletActivity.lastIndex = this.prompt.index;
            Log.d("O", "sketch - bOnPauseIndex:" + formEntryTabletActivity.lastIndex);
        }
        Log.d("O", "sketch - ver:" + Build.VERSION.SDK_INT);
        Intent intent = new Intent(context, NewSketchActivity.class);
        intent.putExtra("sketch_type", "sketch_type_signature");
        intent.putExtra("instancepath", str);
        intent.putExtra("default_image", StringUtils.getFormMediaPath(context, this.prompt.mTreeElement.getDefaultImage()));
        intent.putExtra("showAdvancedToolbar", false);
        // With the landscape preference on, the request stays 0 whatever the device state.
        // Otherwise an existing signature gives -1, and with none the current configuration
        // decides: 2 (landscape) keeps 0, 1 (portrait) gives 1, and any other value gives -1. For
        // example, preference off, no signature and a portrait device request 1.
        if (!PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("signature_auto_rotate_landscape", false)) {
            if (this.binaryName == null) {
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation != 2) {
                    if (orientation == 1) {
                        requestOrientation = 1;
                    } else {
                        requestOrientation = -1;
                    }
                }
            } else {
                requestOrientation = -1;
            }
        }
        // No orientation extra is sent for -1, leaving the drawing screen to choose.
        if (requestOrientation != -1) {
            intent.putExtra("request_orientation", requestOrientation);
        }
        // The activity receives the result under code 7; SketchWidget uses 6.
        this.activity.startActivityForResult(intent, 7);
        postDelayedRunnable();
    }

    @Override
    public void clearAnswer() {
        // The button is made visible again because setPrompt hides it when editing
        // is not allowed.
        this.binaryName = null;
        // Only the in-memory name and the views are reset; the image file is not deleted.
        this.imageView.setImageBitmap(null);
        this.sketchButton.setText(getContext().getString(this.sketchTextId));
        this.messageView.setText(getContext().getString(R.string.no_capture));
        this.sketchButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onValueChanged(Object obj, String str) {
        Log.i("O", "setBinaryData" + obj);
        // A Uri is turned into a file path; any other value is used as its string, so obj must not
        // be null.
        String path = obj instanceof Uri ? FileUtils.getPathFromUri(getContext(), (Uri) obj, true) : obj.toString();
        if (path.contains("S_Tmp.jpg")) {
            Context context = getContext();
            // 47 is '/', so "/x/S_Tmp.jpg" yields "S_Tmp.jpg".
            String fileName = path.substring(path.lastIndexOf(47) + 1);
            // The temporary capture is renamed to the "S" media path. binaryName takes the target
            // name only when the rename succeeds.
            String newPath = AppUtils.getNewMediaFilePathForRecord(context, "S", this.instancePath, fileName, str, false);
            File file = new File(path);
            if (!file.renameTo(new File(newPath))) {
                Log.i("O", "Failed to rename " + file.getAbsolutePath());
            } else {
                this.binaryName = newPath.substring(newPath.lastIndexOf(47) + 1);
            }
        } else if (path.contains("UNKNOWN_FORM_ID")) {
            Context context2 = getContext();
            String fileName2 = path.substring(path.lastIndexOf(47) + 1);
            String newPath2 = AppUtils.getNewMediaFilePathForRecord(context2, "S", this.instancePath, fileName2, str, false);
            File file2 = new File(path);
            if (!file2.renameTo(new File(newPath2))) {
                Log.i("O", "Failed to rename " + file2.getAbsolutePath());
            } else {
                this.binaryName = newPath2.substring(newPath2.lastIndexOf(47) + 1);
            }
        } else {
            // Any other file stays where it is; only its name is kept.
            this.binaryName = path.substring(path.lastIndexOf(47) + 1);
        }
        // After a failed rename binaryName still holds its earlier value, so that older file's
        // thumbnail is the one dropped.
        ImageWidget.deleteThumbnail(getContext(), this.instanceFolder + "/" + this.binaryName);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("Setting current answer to "), this.binaryName, "O");
    }

    @Override
    public void setPrompt(FormEntryPrompt styledFormEntryPrompt) {
        // Vertical: button above image.
        setOrientation(LinearLayout.VERTICAL);
        this.prompt = styledFormEntryPrompt;
        this.sketchButton = new Button(getContext());
        this.sketchButton.setText(getContext().getString(this.sketchTextId));
        this.sketchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
        this.sketchButton.setPadding(20, 20, 20, 20);
        // Read-only disables the button; edit permission is handled separately below.
        this.sketchButton.setEnabled(!styledFormEntryPrompt.isReadOnly());
        this.sketchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
        this.sketchButton.setTypeface(null, Typeface.BOLD);
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 35, 10, 0);
        this.sketchButton.setLayoutParams(layoutParams);
        this.sketchButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
        this.sketchButton.setOnClickListener(this.clickListener);
        this.messageView = new TextView(getContext());
        this.messageView.setPadding(5, 0, 0, 0);
        // The stored answer is a file name under the instance folder; if that file is gone, the
        // name is dropped and the widget acts as empty.
        this.binaryName = styledFormEntryPrompt.getAnswerText();
        TreeElement element = styledFormEntryPrompt.mTreeElement;
        String str = this.binaryName;
        StringBuilder stringBuilder;
        if (str != null) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(this.instanceFolder);
            stringBuilder.append("/");
            stringBuilder.append(this.binaryName);
            if (new File(stringBuilder.toString()).exists()) {
                this.sketchButton.setText(getContext().getString(this.replaceTextId));
                this.messageView.setText(getContext().getString(R.string.one_capture));
            } else {
                this.binaryName = null;
                this.sketchButton.setText(getContext().getString(this.sketchTextId));
                this.messageView.setText(getContext().getString(R.string.no_capture));
            }
            // When editing is not allowed, the button is hidden whenever a name was
            // given, even if its file was missing.
            if (!element.isAllowEditOption()) {
                this.sketchButton.setVisibility(View.GONE);
            }
        } else {
            // With no answer the button is always shown, whatever the edit setting.
            this.sketchButton.setText(getContext().getString(this.sketchTextId));
            this.messageView.setText(getContext().getString(R.string.no_capture));
            this.sketchButton.setVisibility(View.VISIBLE);
        }
        addView(this.sketchButton);
        this.imageView = new ImageView(getContext());
        BitmapFactory.Options options = new BitmapFactory.Options();
        stringBuilder = new StringBuilder();
        stringBuilder.append(this.instanceFolder);
        stringBuilder.append("/");
        stringBuilder.append(this.binaryName);
        // Files over 500000 bytes decode at an inSampleSize of 8, one eighth of each side, so a
        // 2400x1600 image becomes 300x200; smaller ones decode with default options.
        File file = new File(stringBuilder.toString());
        // downsample large images
        if (file.length() > 500000) {
            options.inSampleSize = 8;
        } else {
            options = null;
        }
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append(this.instanceFolder);
        stringBuilder2.append("/");
        stringBuilder2.append(this.binaryName);
        // With no file, decodeFile yields null, and that null is what scaleToWidth receives.
        this.imageView.setImageBitmap(scaleToWidth(BitmapFactory.decodeFile(stringBuilder2.toString(), options)));
        this.imageView.setPadding(10, 10, 10, 10);
        this.imageView.setAdjustViewBounds(true);
        // Tapping the image reopens the drawing only when editing is allowed.
        if (element.isAllowEditOption()) {
            this.imageView.setOnClickListener(this.clickListener);
        } else {
            this.imageView.setOnClickListener(null);
        }
        addView(this.imageView);
    }

    /** The sketch button and the image open the drawing screen for this question. */
    public static final class SketchClickListener implements View.OnClickListener {
        final SignatureWidget widget;

        public SketchClickListener(SignatureWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // Opens with the instance path given at construction.
            widget.openSketch(widget.instancePath);
        }
    }
}
