/*
 * Shows a form prompt's hint either as an action button or as an image fetched from the prompt's
 * hint link. Images are cached by key: the MD5 hex of the link maps, in the "HintImagePref"
 * preferences, to a file path. setHintImage stores an unscaled copy at that path plus "org" and
 * may rewrite the file itself scaled to the content width. buildView first looks the key up. On a
 * miss, loadHintImage downloads on a worker thread, stores the file, and hands the bitmap back
 * through a Handler to the ViewUpdater, which fills the view. The bitmap held in mHintBitmap is
 * recycled by cleanUp when the view detaches.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

import paths.StoragePaths;

public class HintImageView extends RelativeLayout {

    public final static int NO_FLAG = 0;

    public FormEntryPrompt p = null;
    public Bitmap mHintBitmap = null;

    /**
     * Public Constructor
     */
    public HintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HintImageView(Context context, FormEntryPrompt p) {
        super(context);
        buildView(p, false);
    }

    /**
     * The int argument only selects the second layout; its value is never read.
     */
    public HintImageView(Context context, FormEntryPrompt p, int dummy) {
        super(context);
        buildView(p, true);
    }


    /**
     * Build view
     *
     * @param p
     * @param isNewDesign
     */
    public final void buildView(FormEntryPrompt p, boolean isNewDesign) {

        this.p = p;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (isNewDesign) {
            inflater.inflate(R.layout.image_hint_view2, this, true);
        } else {
            inflater.inflate(R.layout.image_hint_view, this, true);
        }

        int ver = android.os.Build.VERSION.SDK_INT;
        // View bounds adjustment is turned off whenever the layout has a hint image, whatever the
        // API level.
        if (findViewById(R.id.hint_image) != null) {
            Log.d("HintImageView", "buildView setAdjustViewBounds false due to ver:" + ver + " > 22 (Lolipop)");
            ((ImageView) findViewById(R.id.hint_image)).setAdjustViewBounds(false);
        }

        String hintText = p.getHelpText();
        TreeElement element = p.mTreeElement;
        Log.d("HintImageView", "buildView: " + hintText + " ; Action:" + element.getAction() +
                " ; UseImage = " + p.isUseImage() + " ; ImageJustification: " + element.getImageJustification());

        // An action prompt that does not use an image shows the button only for data types 19 and
        // 23. For other types it hides the button and returns, leaving the image views as the
        // layout defines them.
        if ((element.getAction() >= 0) && (!p.isUseImage()) &&
                ((element.dataType == 19) || (element.dataType == 23)) ) {
            doFormsButton button = (doFormsButton) findViewById(R.id.hint_button);
            button.setFormEntryPrompt(p);
            button.setText(p.getActionBtnText());
            button.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) findViewById(R.id.hint_image);
            imageView.setVisibility(View.GONE);
            return;
        } else if ((element.getAction() >= 0) && (!p.isUseImage())) {
            findViewById(R.id.hint_button).setVisibility(View.GONE);
            return;
        }

        // The MD5 hex of the link is the cache key shared with getHintImage and loadHintImage.
        String md5Str = md5Hex(element.hintLink);


        Log.i("HintImageView", "buildView p.getHintLink(): " + element.hintLink + ", md5Str: " + md5Str );

        Bitmap bmp = getHintImage(getContext(), md5Str);
        ImageView imageView = (ImageView) findViewById(R.id.hint_image);
        imageView.setVisibility(View.VISIBLE);
        doFormsButton button = (doFormsButton) findViewById(R.id.hint_button);
        button.setVisibility(View.GONE);

        if (bmp != null) {          // Already downloaded
            ((ProgressBar) this.findViewById(R.id.progressBar1)).setVisibility(View.GONE);

            this.mHintBitmap = bmp;

            // The combined horizontal inner padding is subtracted from the display width to get
            // the room available for the image.
            int offset = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            int screenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - offset;
            int screenHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("buildView image file: , screen w x h: " , screenWidth, screenHeight, " x ", "HintImageView" );
            // The limit is the smaller of the available width and the display height. Example: a
            // 1080 x 1920 display with 40 px padding gives 1040.
            int biggest = Math.min(screenWidth, screenHeight);

            Log.i( "HintImageView","buildView image file: , w x h: " + bmp.getWidth() + " x " + bmp.getHeight());

            // Resize image to fit screen size
            if ((element.dataType == 15) && (element.isImgFitToScreen())) {
                int newWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - offset;
                if(AppUtils.instance.isPrinting(getContext())) {
                    int oldWidth = newWidth;
                    newWidth = AppUtils.instance.getPrintWidth(getContext());
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("newBuildView Printing oldW:", oldWidth, newWidth, ", newWidth:", "HintImageView" );
                }
                Bitmap bmp2 = AppUtils.instance.resizeBitmap(bmp, newWidth, screenHeight);
                imageView.setImageBitmap(bmp2);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mHintBitmap = bmp2;
                // The source is recycled only when the resize produced a different object;
                // otherwise the displayed bitmap itself would be recycled.
                if( bmp != bmp2) bmp.recycle();
                if (mHintBitmap != null) {
                    Log.i("HintImageView", android.device.StringHelpers.newBuilderAround(biggest, "buildView rescale to : , widgetWidth:", ", w x h: ").append(mHintBitmap.getWidth()).append(" x ").append(mHintBitmap.getHeight()).toString());
                }
            } else if (bmp.getWidth() > biggest) {     // Resize bitmap if it too big
                Bitmap bmp2 = AppUtils.instance.resizeBitmap(bmp, biggest, bmp.getHeight());
                imageView.setImageBitmap(bmp2);
                mHintBitmap = bmp2;
                if( bmp != bmp2) bmp.recycle();
                if (mHintBitmap != null) {
                    Log.i("HintImageView", android.device.StringHelpers.newBuilderAround(biggest, "buildView rescale to : , widgetWidth:", ", w x h: ").append(mHintBitmap.getWidth()).append(" x ").append(mHintBitmap.getHeight()).toString());
                }
            } else {
                imageView.setImageBitmap(bmp);
                mHintBitmap = bmp;
            }
            Log.i("HintImageView", "buildView get image file: " + md5Str + ".jpg" );
        } else { // Start download
            // The progress bar stays visible until one of the callbacks runs.
            loadHintImage(getContext(), p, new ViewUpdater() {
                @Override
                public void onViewUpdateSuccess(Bitmap bitmap) {
                    ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
                    ImageView imageView = (ImageView) findViewById(R.id.hint_image);
                    imageView.setImageBitmap(bitmap);
                    mHintBitmap = bitmap;
                }

                @Override
                public void onViewUpdateFail() {
                    ImageView imageView = (ImageView) findViewById(R.id.hint_image);
                    imageView.setVisibility(View.GONE);
                    TextView textView = (TextView) findViewById(R.id.error_text);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getResources().getString(R.string.hint_image_error));
                }
            });
        }
    }

    /**
     * Cleanup
     */
    public final void cleanUp() {
        Log.d("HintImageView", "cleanUp: mHintBitmap:" + this.mHintBitmap);
        // The image is detached from the ImageView before recycling so the view cannot draw a
        // recycled bitmap.
        ImageView imageView = (ImageView) findViewById(R.id.hint_image);
        if (imageView != null) imageView.setImageBitmap(null);
        if (mHintBitmap != null && !mHintBitmap.isRecycled()) {
            mHintBitmap.recycle();
            mHintBitmap = null;
        }
    }
    public FormEntryPrompt getFormEntryPrompt() {
        return p;
    }
    /**
     * Returns 0 when no bitmap is held.
     */
    public int getHintBitmapWidth() {
        return (mHintBitmap != null) ? mHintBitmap.getWidth() : 0;
    }

    @Override
    public final void onDetachedFromWindow() {
        Log.i("HintImageView", "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Detaching from the window releases the bitmap, so the view must be rebuilt to show the
        // image again.
        cleanUp();
    }

    public interface ViewUpdater {
        void onViewUpdateSuccess(Bitmap bitmap);
        void onViewUpdateFail();
    }

    /**
     * Returns null when the key is not stored or loading fails, including out-of-memory, which is
     * caught and logged.
     */
    public static Bitmap getHintImage(Context c, String key) {
        Bitmap bm = null;
        SharedPreferences sp = c.getSharedPreferences("HintImagePref", Context.MODE_PRIVATE);
        if(sp.contains(key)) {
            try {
                String path = sp.getString(key, "");
                bm = AppUtils.instance.loadBitmapFromFile(path);
            } catch (OutOfMemoryError e) {
                Log.e("HintImageView", "getHintImage OutOfMemoryError");
            } catch (Exception e) {
                Log.e("HintImageView", "getHintImage error :");
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * The digest is wrapped as a positive BigInteger (signum 1), and toString(16) drops leading
     * zeros, so the loop pads to 32 characters. Example: a digest starting with byte 0x0a gives 31
     * digits and gains one "0". The message uses the platform default charset. Returns null if MD5
     * is unavailable.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(message.getBytes());
            BigInteger number = new BigInteger(1, hash);
            String hex = number.toString(16);
            while (hex.length() < 32)
                hex = "0" + hex;
            return hex;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getMessage());
        }
        return null;
    }


    /**
     * Uses the same lookup as getHintImage but loads the unscaled copy that setHintImage saved
     * with the "org" suffix.
     */
    public static Bitmap getOriginalHintImage(Context c, String key) {
        Bitmap bm = null;
        SharedPreferences sp = c.getSharedPreferences("HintImagePref", Context.MODE_PRIVATE);
        if(sp.contains(key)) {
            try {
                String path = sp.getString(key, "");
                bm = AppUtils.instance.loadBitmapFromFile(path+"org");
            } catch (OutOfMemoryError e) {
                Log.e("HintImageView", "getOriginalHintImage OutOfMemoryError");
            } catch (Exception e) {
                Log.e("HintImageView", "getOriginalHintImage error :");
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Must run off the main thread when called from loadHintImage's worker, since it decodes and
     * writes files.
     */
    public static void setHintImage(Context c, String path, String key) {
        // Keep the original file
        org.raltalor.collect.android.utilities.FileUtils.copyFile(new File(path), new File(android.device.StringHelpers.suffixed(path, "org")));

        // Scale bitmap
        ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(path);
        Log.d("HintImageView", String.format("setHintImage - Bitmap size : %1$dx%2$d", info.width, info.height));

        // Files whose size cannot be read are kept on disk but never registered under the key.
        if ((info.width > 0) && (info.height > 0)) {
            // zoom below 1 means the image is narrower than 800 px. The target width is twice the
            // content width, reduced by zoom. Example: an image 400 wide and content width 540
            // give hintW 1080 * 0.5 = 540; an image 1600 wide keeps 1080.
            float zoom = info.width / 800.0f;
            int hintW = AppUtils.instance.getContentWidth(c) * 2;

            if (hintW != 800) {
                hintW = (zoom < 1.0f) ? (int)(zoom * hintW) : hintW;
                Bitmap bitmap = ImageUtils.decodeScaledBitmap(info, hintW, 0);
                // A failed decode returns without registering the key, so later lookups miss and
                // download again.
                if (bitmap == null) {
                    Log.d("HintImageView", "setHintImage - bitmap is null! Return...");
                    return;
                }

                File original = new File(path);
                File newFile = new File(original.getParentFile(), System.currentTimeMillis() + ".jpg");
                // The original is moved to a timestamped backup so its path can receive the scaled
                // image while a restore stays possible.
                boolean success = original.renameTo(newFile);
                try {
                    if (!success) {
                        Log.d("HintImageView", "Cannot rename file " + original + " -> " + newFile);
                    }
                    else {
                        // Reset before writing so an exception during the write leaves success
                        // false and triggers the restore below.
                        success = false;
                        FileOutputStream out = new FileOutputStream(original);
                        // PNG is lossless, so the quality argument 0 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                        out.close();
                        success = true;
                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    Log.d("HintImageView", "setHintImage - success:" + success + " hintW:" + hintW + " factor:" + zoom);
                    bitmap.recycle();
                    // On success the backup is deleted. On failure the backup is renamed back over
                    // the path, and the method returns without registering the key.
                    if (success) {
                        newFile.delete();
                    }
                    else {
                        newFile.renameTo(original);
                        return;
                    }
                }
            }

            // Records the path under the MD5 key in the preference file that getHintImage and
            // getOriginalHintImage read.
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(c, "HintImagePref", 0, key, path);
        }
    }

    public static void loadHintImage(final Context c, final FormEntryPrompt p, final ViewUpdater viewUpdater) {
        final String md5Str = md5Hex(p.mTreeElement.hintLink);

        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called from a thread that has one (such as the UI thread). The callbacks then run there,
        // not on the download thread.
        final Handler h = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Fit-to-container prompts use the scaled file; others use the unscaled "org"
                    // copy.
                    Bitmap image = p.mTreeElement.isFitToContainer() ? getHintImage(c, md5Str) : getOriginalHintImage(c, md5Str);
                    if (image == null) {
                        Log.i("HintImageView", "redownloadHintImage image null: exit ");
                        return;
                    }else {
                        Log.i("HintImageView", "redownloadHintImage downloaded image file: , w x h: " + image.getWidth() + " x " + image.getHeight() );
                    }

                    int offset = (int) ((Activity) c).getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
                            (int) ((Activity) c).getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                    int padding = (int) ((Activity) c).getResources().getDimension(R.dimen.question_container_padding_left) +
                            (int) ((Activity) c).getResources().getDimension(R.dimen.question_container_padding_right);
                    // This limit also subtracts the question container padding and 5 more pixels,
                    // so it is narrower than the one in buildView.
                    int biggest = Math.min(((Activity) c).getWindowManager().getDefaultDisplay().getWidth() - offset - padding - 5,
                            ((Activity) c).getWindowManager().getDefaultDisplay().getHeight());
                    if (viewUpdater == null) {
                        return;
                    } else if (image.getWidth() > biggest) {
                        Bitmap newBitmap = AppUtils.instance.resizeBitmap(image, biggest, image.getHeight());
                        viewUpdater.onViewUpdateSuccess(newBitmap);
                        if (image != newBitmap) {
                            image.recycle();
                        }
                    } else {
                        viewUpdater.onViewUpdateSuccess(image);
                    }
                } else {
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("redownloadHintImage downloaded image file error: "), msg.obj, "HintImageView");
                    if (viewUpdater != null) {
                        viewUpdater.onViewUpdateFail();
                    }
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // The message starts as failure and becomes success only when the download reports
                // true, so every other path reaches the handler as an error.
                msg.what = 2; // Default with Error

                String hintLink = p.mTreeElement.hintLink;
                // A null or blank link skips the download and reports failure.
                if (hintLink != null && !hintLink.trim().equals("")) {
                    org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.mediasDir);
                    String imgFile = android.device.StringHelpers.appendToString(new StringBuilder().append(StoragePaths.mediasDir), md5Str, ".jpg");
                    try {
                        if(AppUtils.instance.downloadFileToTemp(p.mTreeElement.hintLink, imgFile, null, 60000) ){
                            msg.what = 1; // OK
                            // The file is stored and registered on this worker thread before the
                            // message is sent, so the handler's lookup by key can find it.
                            setHintImage(c, imgFile, md5Str);
                            Log.i("HintImageView", "redownloadHintImage download successfully");
                        }else {
                            Log.i("HintImageView", "redownloadHintImage downloaded image file error ");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        msg.obj = "Image loading error!";
                    }
                } else{
                    Log.i("HintImageView", "redownloadHintImage hintLink empty");
                    msg.obj = "Image lLink empty!";
                }
                h.sendMessage(msg);
            }
        }).start();

    }

    public void setActionOnClickListener(View.OnClickListener listener) {
        // Does nothing without a prompt or when the prompt has no action (action below 0).
        if ((p == null) || (p.mTreeElement.getAction() < 0)) return;
        // Image prompts take the click on the image; others take it on the action button.
        if (p.isUseImage()) {
            Log.d("HintImageView", "setActionOnClickListener: Image");
            ((ImageView) findViewById(R.id.hint_image)).setOnClickListener(listener);
        }
        else {
            Log.d("HintImageView", "setActionOnClickListener: Button");
            ((doFormsButton) findViewById(R.id.hint_button)).setOnClickListener(listener);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);

        // Besides the container, the listener is also attached to the action button for
        // button-mode action prompts, so tapping the button triggers the same handler.
        if ((p == null) || (p.mTreeElement.getAction() < 0)) return;
        if (!p.isUseImage()) {
            Log.d("HintImageView", "setActionOnClickListener: Button");
            ((doFormsButton) findViewById(R.id.hint_button)).setOnClickListener(listener);
        }
    }
}
