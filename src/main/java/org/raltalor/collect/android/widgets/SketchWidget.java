/*
 * Drawing question: an image widget that shows a saved drawing and opens a drawing screen to make
 * or edit it. setPrompt builds a button and an image from the stored answer, and the button's
 * click reaches openSketch. openSketch starts the drawing screen with request code 6 unless a
 * launch is already pending. The returned path reaches onValueChanged, which moves temporary files
 * into the record's media path, keeps only the file name as binaryName and drops its cached
 * thumbnail. Unlike the signature widget, the toolbar and clear options come from the question,
 * and read-only questions hide the button.
 */
package org.raltalor.collect.android.widgets;

import android.view.View;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;

public class SketchWidget extends ImageWidget {
    public SketchWidget(Context context, String str) {
        super(context, str);
        // The folder keeps its trailing slash: "/a/b/form.xml" gives "/a/b/".
        this.instanceFolder = str.substring(0, str.lastIndexOf("/") + 1);
        this.instancePath = str;
        this.mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        this.captureAction = "android.media.action.IMAGE_CAPTURE";
        this.selectRequestCode = 1;
        // The button label uses sketchTextId, which this constructor does not set; captureTextId
        // is set instead.
        this.captureTextId = R.string.sketch;
        this.replaceTextId = R.string.edit_sketch;
    }

    @Override
    public final synchronized void openSketch(String str) {
        int i;
        // Tested and set inside this synchronized method, so of two quick clicks only the first
        // launches; this file never clears the flag.
        if (this.busy) {
            i = 1;
        } else {
            this.busy = true;
            i = 0;
        }
        if (i != 0) {
            Log.d("P", "sketch - You click too fast, please wait for a moment!");
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(context, NewSketchActivity.class);
        intent.putExtra("sketch_type", "sketch_type_drawing");
        intent.putExtra("instancepath", str);
        intent.putExtra("default_image", StringUtils.getFormMediaPath(context, this.prompt.mTreeElement.getDefaultImage()));
        // Unlike signatures, the advanced toolbar and the clear option follow the question's
        // settings.
        intent.putExtra("showAdvancedToolbar", this.prompt.mTreeElement.isShowAdvancedToolbar());
        intent.putExtra("allow_clear", this.prompt.mTreeElement.isAllowClear());
        // Orientation is only requested for a new drawing; editing an existing one sends no
        // orientation extra.
        if (this.binaryName == null) {
            // 0 = landscape, 1 = portrait, -1 = no orientation requested
            int requestOrientation = 0;
            // Configuration 2 (landscape) keeps 0, 1 (portrait) gives 1, and anything else gives
            // -1; so a portrait device with no drawing requests 1.
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation != 2) {
                if (orientation == 1) {
                    requestOrientation = 1;
                } else {
                    requestOrientation = -1;
                }
            }
            if (requestOrientation != -1) {
                intent.putExtra("request_orientation", requestOrientation);
            }
        }
        // Results come back under code 6; SignatureWidget uses 7.
        this.activity.startActivityForResult(intent, 6);
        postDelayedRunnable();
    }

    @Override
    public void clearAnswer() {
        // Resets the name and the views only; unlike the signature widget, the button's visibility
        // is left as it is, and the file stays on disk.
        this.binaryName = null;
        this.imageView.setImageBitmap(null);
        this.sketchButton.setText(getContext().getString(this.sketchTextId));
        this.messageView.setText(getContext().getString(R.string.no_capture));
    }

    @Override
    public final void onValueChanged(Object obj, String str) {
        // The value must be a String path here; a Uri or any other type makes this cast throw.
        String path = (String) obj;
        if (path.contains("D_Tmp.jpg")) {
            Context context = getContext();
            // 47 is '/', so "/x/D_Tmp.jpg" yields "D_Tmp.jpg".
            String fileName = path.substring(path.lastIndexOf(47) + 1);
            // The temporary drawing is renamed to the "D" media path. binaryName takes the target
            // name only when the rename succeeds.
            String newPath = AppUtils.getNewMediaFilePathForRecord(context, "D", this.instancePath, fileName, str, false);
            File file = new File(path);
            if (!file.renameTo(new File(newPath))) {
                Log.i("P", "Failed to rename " + file.getAbsolutePath());
            } else {
                this.binaryName = newPath.substring(newPath.lastIndexOf(47) + 1);
            }
        } else {
            // Paths holding UNKNOWN_FORM_ID are moved to the record's media path the same way.
            if (path.contains("UNKNOWN_FORM_ID")) {
                Context context2 = getContext();
                String fileName2 = path.substring(path.lastIndexOf(47) + 1);
                String newPath2 = AppUtils.getNewMediaFilePathForRecord(context2, "D", this.instancePath, fileName2, str, false);
                File file2 = new File(path);
                if (!file2.renameTo(new File(newPath2))) {
                    Log.i("P", "Failed to rename " + file2.getAbsolutePath());
                } else {
                    this.binaryName = newPath2.substring(newPath2.lastIndexOf(47) + 1);
                }
            } else {
                // Any other file stays where it is; only its name is kept.
                this.binaryName = path.substring(path.lastIndexOf(47) + 1);
            }
        }
        // After a failed rename binaryName still holds its earlier value, so that older file's
        // thumbnail is the one dropped.
        ImageWidget.deleteThumbnail(getContext(), this.instanceFolder + "/" + this.binaryName);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("Setting current answer to "), this.binaryName, "P");
    }

    @Override
    public void setPrompt(FormEntryPrompt styledFormEntryPrompt) {
        setOrientation(LinearLayout.VERTICAL);
        this.prompt = styledFormEntryPrompt;
        this.sketchButton = new Button(getContext());
        this.sketchButton.setText(getContext().getString(this.sketchTextId));
        this.sketchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
        this.sketchButton.setPadding(20, 20, 20, 20);
        // Read-only both disables the button here and hides it at the end.
        this.sketchButton.setEnabled(!styledFormEntryPrompt.isReadOnly());
        this.sketchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
        this.sketchButton.setTypeface(null, Typeface.BOLD);
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 35, 10, 0);
        this.sketchButton.setLayoutParams(layoutParams);
        this.sketchButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
        // Only the button gets a click listener; the image added below gets none, so tapping it
        // does nothing.
        this.sketchButton.setOnClickListener(new SketchClickListener(this));
        this.messageView = new TextView(getContext());
        this.messageView.setPadding(5, 0, 0, 0);
        // A stored name whose file is missing is dropped, so the widget acts as empty.
        this.binaryName = styledFormEntryPrompt.getAnswerText();
        if (this.binaryName != null) {
            StringBuilder stringBuilder = new StringBuilder();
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
        } else {
            this.sketchButton.setText(getContext().getString(this.sketchTextId));
            this.messageView.setText(getContext().getString(R.string.no_capture));
        }
        addView(this.sketchButton);
        this.imageView = new ImageView(getContext());
        BitmapFactory.Options options = new BitmapFactory.Options();
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append(this.instanceFolder);
        stringBuilder2.append("/");
        stringBuilder2.append(this.binaryName);
        // Files over 500000 bytes decode at an inSampleSize of 8, one eighth of each side, so a
        // 2400x1600 image becomes 300x200; smaller ones use default options.
        File file = new File(stringBuilder2.toString());
        // downsample large images
        if (file.length() > 500000) {
            options.inSampleSize = 8;
        } else {
            options = null;
        }
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append(this.instanceFolder);
        stringBuilder3.append("/");
        stringBuilder3.append(this.binaryName);
        // With no file, decodeFile yields null, and that null is what scaleToWidth receives.
        this.imageView.setImageBitmap(scaleToWidth(BitmapFactory.decodeFile(stringBuilder3.toString(), options)));
        this.imageView.setPadding(10, 10, 10, 10);
        this.imageView.setAdjustViewBounds(true);
        addView(this.imageView);
        // Hidden after both views are added, so the image still shows while the button is gone.
        if (styledFormEntryPrompt.isReadOnly()) {
            this.sketchButton.setVisibility(View.GONE);
        }
    }

    /** The sketch button and the image open the drawing screen for this question. */
    public static final class SketchClickListener implements View.OnClickListener {
        final SketchWidget widget;

        public SketchClickListener(SketchWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // Opens with the instance path given at construction.
            widget.openSketch(widget.instancePath);
        }
    }
}
