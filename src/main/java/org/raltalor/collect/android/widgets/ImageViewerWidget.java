/*
 * Displays the image whose URL is the question's answer text. The URL's md5 hash is the key into
 * the "ImageViewerPref" shared preferences, which map it to a local file path. updateView first
 * tries that cached file (SVG through loadSvg, other formats through the saved original copy);
 * otherwise it starts a background download. When the download finishes, setImage rescales and
 * registers the file, then a UI-thread post draws it. Both drawing paths size the image to the
 * screen and attach a click listener that opens the cached file in an external viewer. setPrompt
 * must run first, because it inflates the layout and binds imageView and errorText.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Shows the image referenced by the answer. The image is taken from the local cache when it is
 * there and downloaded in the background otherwise.
 */
@SuppressLint("ViewConstructor")
public final class ImageViewerWidget extends LinearLayout implements FormWidget,
        AnswerWidget,com.renvorio.doforms.android.widgets.AnswerWidget {

    /**
     * Last bitmap handed to imageView; loadSvg and displayImage replace it.
     */
    public Bitmap bitmap = null;
    public QuestionView questionView;
    /**
     * Raw answer text; its display text is the image URL, and the md5 of that URL is the cache
     * key.
     */
    public String answerValue;
    public ImageView imageView = null;
    public TextView errorText = null;
    /**
     * Passed as the mode argument when setImage stores a key-to-path entry.
     */
    public static final int DEFAULT_FLAG = 0;
    /**
     * Kept so a new toast can cancel the one still showing instead of stacking.
     */
    public Toast toast;
    /**
     * When true, both sizing paths use getMinimumWidth instead of the width derived from the
     * screen.
     */
    public boolean useMinimumWidth = false;
    public String imageUrl;

    // opens the cached image in an external viewer
    public View.OnClickListener clickListener;

    /**
     * Builds no layout, so imageView and errorText stay null; any method touching them fails until
     * setPrompt runs.
     */
    public ImageViewerWidget(Context context) {
        super(context);
    }

    public ImageViewerWidget(Context context, FormEntryPrompt prompt,
                             QuestionView questionView) {
        // answerValue and clickListener are set before setPrompt because setPrompt calls
        // updateView, which reads the answer and attaches the listener.
        super(context);
        this.answerValue = "";
        this.imageUrl = "";
        this.clickListener = new ImageClickListener(this);
        this.useMinimumWidth = false;
        this.questionView = questionView;
        this.questionView.setFormEntryPrompt(prompt);
        setPrompt(prompt);
    }

    /**
     * Only blanks what is shown; answerValue is left as it was, so getAnswer still returns the
     * earlier text.
     */
    @Override
    public void clearAnswer() {
        imageUrl = "";
        imageView.setImageBitmap(null);
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        // The new answer text changes the URL, and therefore the cache key used by updateView.
        answerValue = prompt.getAnswerText();
        updateView(prompt);
    }

    private boolean isSvg(){
        String path=getImagePath(getContext(),AppUtils.md5Hash(getImageUrl()));
        if(path!=null && path.endsWith(".svg")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps the image for the "no image" message, hiding the view so it takes no space.
     */
    public void showNoImage() {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(getResources().getString(R.string.image_viewer_no_image));
        imageView.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
    }

    /**
     * Chooses among four outcomes: a blank spacer, the "no image" message, a cached file drawn
     * immediately, or a background download.
     */
    public void updateView(final FormEntryPrompt prompt){
        // A question laid out as a space shows no image and empty, visible error text, so it still
        // occupies a row.
        if (prompt.mTreeElement.isAddAsSpace()) {
            imageView.setVisibility(View.GONE);
            errorText.setText("");
            errorText.setVisibility(View.VISIBLE);
        } else {
            // Clears the old picture first, so an answer that changes while its download is
            // pending does not keep showing the previous image.
            imageView.setImageBitmap(null);
            String imageUrl = getImageUrl();
            Log.i("x", "updateImage Image URL: " + imageUrl);

            // An empty or null URL never reaches the cache or the network.
            if (StringUtils.isNullOrEmpty(imageUrl)) showNoImage();
            else {
                // The same md5 key is used by setImage, getImagePath and getOriginalImage, so
                // identical URLs share one cached file.
                String name = AppUtils.md5Hash(getImageUrl());
                String path = getImagePath(getContext(), name);
                // An SVG is drawn from the cached path only if that file still exists; a missing
                // file falls through to a fresh download.
                if (path != null && path.endsWith(".svg")) {
                    if (android.device.StringHelpers.fileExists(path)) {
                        loadSvg(prompt);
                        return;
                    }
                } else {

                    Bitmap img;
                    // Raster images are drawn from the copy that setImage saved next to the cached
                    // file with the "org" suffix; if it cannot be loaded, the image is downloaded
                    // again.
                    img = getOriginalImage(getContext(),name);
                    if (img != null) {
                        bitmap = img;
                        Log.i("x", "updateImage image file: , w x h: " + img.getWidth() + " x " + img.getHeight());
                        displayImage(prompt, img);
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("updateImage get image file: ").append(name),
                                ".jpg", "x");
                        return;
                    }

                }

                // not cached yet: download it in the background
                final ImageCache.LoadingEndListener listener = new ImageCache.LoadingEndListener() {
                    @Override
                    public void onLoadingEnd(final boolean hasError, final String imageFilePath) {
                        // View changes must happen on the UI thread, so the result is drawn
                        // through post rather than inside the callback.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // An error flag, an empty path or an undecodable file all end in
                                // showNoImage.
                                Bitmap img = hasError || TextUtils.isEmpty(imageFilePath)
                                        ? null : AppUtils.loadBitmapFromFile(imageFilePath);
                                if (img != null) {
                                    displayImage(prompt, img);
                                } else {
                                    showNoImage();
                                }
                            }
                        });
                    }
                };
                final Context context = getContext();
                Log.i("x", "downloadAndUpdateImage " + prompt.getDataName() + "_" + getImageUrl());
                final String key = AppUtils.md5Hash(getImageUrl());
                // Wraps listener so the downloaded file is rescaled and registered under key
                // before the view is updated from it.
                final ImageCache.LoadingEndListener downloadListener = new ImageCache.LoadingEndListener() {
                    @Override
                    public void onLoadingEnd(boolean hasError, String imageFilePath) {
                        // With no file path there is nothing to register, but listener still runs
                        // so the view shows the failure.
                        if (!TextUtils.isEmpty(imageFilePath)) {
                            setImage(context, imageFilePath, key);
                        }
                        listener.onLoadingEnd(hasError, imageFilePath);
                    }
                };
                // The download runs on its own thread to keep network and file work off the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ImageCache.download(context, getImageUrl(), key, downloadListener);
                    }
                }).start();

            }
        }
    }

    /**
     * Renders the cached SVG into a bitmap sized like displayImage sizes rasters, then shows it
     * with the click listener attached.
     */
    public void loadSvg(FormEntryPrompt prompt){
        // The available width is the screen width minus the container's left and right padding;
        // for example, 1080 - (32 + 32) = 1016.
        int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
                (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        // The window manager comes from the context's system service, so a wrapped context works too.
        int widthScreen = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int heightScreen = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        int widgetWidth = widthScreen - padding;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("updateImage image file: " + ", screen w x h: ", widgetWidth, heightScreen, " x ", "x");
        // The width is capped by the screen height, so in landscape, 1920x1080 minus the same 64
        // of padding gives min(1856, 1080) = 1080.
        widgetWidth = Math.min(widgetWidth, heightScreen);
        if(useMinimumWidth){
            widgetWidth=getMinimumWidth();
        }
        try {
            String path=getImagePath(getContext(),AppUtils.md5Hash(getImageUrl()));
            FileInputStream inputStream = new FileInputStream(path);
            try {
                SVG svg = SVG.getFromInputStream(inputStream);

                Bitmap bitmap = null;

                // Fit-to-screen renders the document as a widgetWidth square, then resizes it to
                // the target width, bounded by the screen height.
                if(prompt.mTreeElement.isImgFitToScreen()) {
                    svg.setDocumentWidth((float) widgetWidth);
                    svg.setDocumentHeight((float) widgetWidth);
                    bitmap = Bitmap.createBitmap(
                            (int) svg.getDocumentWidth(),
                            (int) svg.getDocumentHeight(),
                            Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    svg.renderToCanvas(canvas);
                    int mW = widgetWidth;
                    // While printing, the target width is the print width rather than the
                    // on-screen width.
                    if(AppUtils.isPrinting(getContext())) {
                        mW = AppUtils.getPrintWidth(getContext());
                        Log.i("x", "updateImage Printing oldW:" + widgetWidth + ", newWidth:" + mW);
                    }
                    final Bitmap ret = AppUtils.resizeBitmap(bitmap, mW, heightScreen);
                    // resizeBitmap may hand back the same bitmap, so the source is recycled only
                    // when a new one was made; otherwise the displayed bitmap would be destroyed.
                    if(ret!=bitmap) bitmap.recycle();
                    bitmap=ret;
                } else if(svg.getDocumentWidth()>widgetWidth){
                    // 1- Just resize keep ratio!
                    svg.setDocumentWidth((float) widgetWidth);
                    // 1.1 create bitmap and render it.
                    Bitmap rawBmp = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
                    // Documents wider than the widget are narrowed to widgetWidth before
                    // rendering, and the result is then scaled to that width at the rendered
                    // height.
                    svg.renderToCanvas(new Canvas(rawBmp));
                    // 2. scale the bitmap to the widget width
                    final Bitmap ret = AppUtils.resizeBitmap(rawBmp, widgetWidth, rawBmp.getHeight());
                    // Same rule as above: the raw render is recycled only when resizeBitmap
                    // produced a separate bitmap.
                    if(ret!=rawBmp) rawBmp.recycle();
                    bitmap = ret;
                } else {
                    //1.  render it as Bitmap.
                    bitmap = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
                    // Documents that already fit are rendered at their own size without scaling.
                    svg.renderToCanvas(new Canvas(bitmap));
                }
                //2. set to the ImageView as Bitmap.
                this.bitmap = bitmap;
                errorText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(this.bitmap);
                imageView.setOnClickListener(this.clickListener);
            } catch (SVGParseException e) {
                // On a parse or read failure nothing is shown: updateView has already cleared the
                // image, and the error text stays as it was.
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes a decoded bitmap to the widget the same way loadSvg does, then shows it and records it
     * in the bitmap field.
     */
    public void displayImage(FormEntryPrompt prompt,Bitmap img) {

        int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
                (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        // The screen size is read the same way as in loadSvg.
        int widthScreen = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int heightScreen = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        int widgetWidth = widthScreen - padding;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("updateImage image file: , screen w x h: ", widgetWidth, heightScreen, " x ", "x");
        widgetWidth = Math.min(widgetWidth, heightScreen);
        if(useMinimumWidth){
            widgetWidth=getMinimumWidth();
        }

        Log.i("x", "updateImage image file: , Image size w x h: " + img.getWidth() + " x " + img.getHeight());


        // Fit-to-screen always resizes; otherwise only images wider than widgetWidth are shrunk,
        // and narrower ones are shown at their own size.
        boolean mp=prompt.mTreeElement.isImgFitToScreen();
        if (mp) {

            int mW=widgetWidth;
            if(AppUtils.isPrinting(getContext())) {
                mW = AppUtils.getPrintWidth(getContext());
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("updateImage Printing oldW:", widgetWidth, mW, ", newWidth:", "x");
            }

            // The target is the print or widget width, bounded by the screen height.
            final Bitmap ret = AppUtils.resizeBitmap(img, mW, heightScreen);
            bitmap = ret;
            // The source is recycled only when resizeBitmap returned a different bitmap.
            if(img!=ret) img.recycle();
            if(bitmap!=null) Log.i("x", android.device.StringHelpers.newBuilderAround(widgetWidth, "updateImage rescale to : , widgetWidth:", ", Image size w x h: ")
                        .append(bitmap.getWidth()).append(" x ").append(bitmap.getHeight()).toString());
            img = ret;

        } else if (img.getWidth() > widgetWidth) {
            // Only the width is constrained here; the image's current height is passed as the
            // height bound.
            final Bitmap imgInSized =AppUtils.resizeBitmap(img, widgetWidth,img.getHeight());
            bitmap = imgInSized;
            if(img!=imgInSized) img.recycle();
            if(bitmap!=null) Log.i("x", android.device.StringHelpers.newBuilderAround(widgetWidth, "updateImage rescale to : , widgetWidth:", ", w x h: ")
                    .append(bitmap.getWidth()).append(" x ").append(bitmap.getHeight()).toString());
            img = imgInSized;
        }
        // img holds the resized bitmap when one was made, so the field and the view always get the
        // same bitmap.
        bitmap = img;
        errorText.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(img);
        imageView.setOnClickListener(this.clickListener);
    }

    @Override
    public void cleanUp() {

    }

    public void openImage(File imageFile) {
        Log.d("x", "View " + imageFile + " : " + imageFile.exists());

        if (imageFile.exists() && imageFile.canRead()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The private cache file is exposed as a content URI through the FileProvider whose
            // authority comes from resources.
            Uri uri = FileProvider.getUriForFile(getContext(), getResources().getString(R.string.authorities_provider), imageFile);
            Log.d("x", "showImage uri:" + uri.getPath());
            intent.setDataAndType(uri, "image/*");
            // Without the read grant, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no app can handle the view intent, the failure is reported with a toast instead
            // of crashing.
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                Log.w("x", "There is no gallery or any image viewer application in this device!");
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Log.w("x", "File not found or cannot be read!");
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * Inflates the layout into this widget, binds the two views and then draws the current answer,
     * so it must precede every other view work.
     */
    @Override
    public void setPrompt(FormEntryPrompt prompt) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_viewer_widget, this, true);

        imageView = (ImageView) this.findViewById(R.id.image_view);
        // Keeps the image clickable, so the click listener attached after drawing can open the
        // external viewer.
        imageView.setClickable(true);

        errorText = (TextView) this.findViewById(R.id.error_text);

        int sdk = Build.VERSION.SDK_INT;
        // The check only tests that the image view was found, so adjustViewBounds is turned off on
        // every SDK level.
        if(this.findViewById(R.id.image_view)!=null){
            Log.d("x", "buildView setAdjustViewBounds false due to ver:"+sdk+" > 22 (Lolipop)");
            imageView.setAdjustViewBounds(false);
        }
        updateView(prompt);
    }

    @Override
    public void setFocus(Context context) { }

    @Override
    public void setReadOnly(boolean isReadOnly) { }

    /**
     * Wraps answerValue as StringData; the result is null only when answerValue is null.
     */
    @Override
    public IAnswerData getAnswer() {
        if (answerValue != null) {
            return new StringData(answerValue);
        } else {
            return null;
        }
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * Used as the fixed width when useMinimumWidth is set.
     */
    @Override
    @SuppressLint("Override")
    public int getMinimumWidth() {
        return (int) getResources().getDimension(R.dimen.image_widget_min_width);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Falls back to "" when there is no answer, which updateView treats as "no image".
     */
    private String getImageUrl() {
        return getAnswer() != null ? getAnswer().getDisplayText() : "";
    }

    // keeps a copy of the original, shrinks bitmaps to the screen width and stores the path under the key
    private static void setImage(Context context, String newImagePath,String newVal){
        // Keeps the downloaded file as the original and saves a copy with the "org" suffix, which
        // getOriginalImage reads back later.
        File newtempfile = new File(newImagePath);
        File renview=new File(android.device.StringHelpers.suffixed(newImagePath, "org"));
        boolean done = false;
        FileUtils.copyFile(newtempfile,renview);
        // SVG files are registered without rescaling.
        if(newImagePath!= null && newImagePath.endsWith(".svg")){
            Log.d("x", String.format("setImage - SVG file:" + newImagePath));
        } else{
            final ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(newImagePath);
            Log.d("x", String.format("setImage - Bitmap size : %1$dx%2$d", info.width, info.height));
            // factor compares the source width with 800; newW starts at twice the content width
            // and is cut by factor for narrower images. For example, a 400-pixel-wide image gives
            // 0.5, and with a content width of 540, newW becomes 1080 * 0.5 = 540.
            float factor= (info.width)/800.0F;
            int newW= AppUtils.getContentWidth(context)*2;
            if(factor<1){newW=(int)(newW*factor);}

            // When newW comes out exactly 800, the file is registered as is, without re-encoding.
            if(newW!=800) {
                final Bitmap bitmap = ImageUtils.decodeScaledBitmap(info, newW, 0);
                // If decoding fails, the method returns before storing the preference, so the key
                // stays unmapped.
                if (bitmap == null) {
                    Log.d("x", "setImage - bitmap is null! Return...");
                    return;
                }
                // The downloaded file is moved aside to a timestamped backup so it can be restored
                // if writing the scaled version fails.
                File destfile = new File(newtempfile.getParentFile(), System.currentTimeMillis() + ".jpg");
                boolean renameDone = newtempfile.renameTo(destfile);
                try {
                    if (!renameDone) {
                        Log.d("x", "Cannot rename file " + newtempfile + " -> " + destfile);
                        return;
                    }
                    // The scaled bitmap is written back under the original path, so the registered
                    // path is unchanged.
                    FileOutputStream outputStream = new FileOutputStream(newtempfile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, outputStream);
                    outputStream.close();
                    done = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Log.d("x", "setImage - success:" + done + " Image Width:" + newW + " factor:" + factor);
                    bitmap.recycle();
                    // On success the backup is deleted; on failure it is renamed back and the
                    // method returns without registering the key.
                    if (done) destfile.delete();
                    else {
                        destfile.renameTo(newtempfile);
                        return;
                    }
                }
            }
        }
        // Maps the URL's key to the file path, which getImagePath and getOriginalImage look up
        // later.
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "ImageViewerPref", DEFAULT_FLAG, newVal, newImagePath);
    }

    /**
     * Returns null when the key is not registered, or when loading runs out of memory or throws.
     */
    public static Bitmap getOriginalImage(Context context,String key){
        final SharedPreferences prefs=context.getSharedPreferences("ImageViewerPref",Context.MODE_PRIVATE);
        if(prefs.contains(key)){
            try{
                final String path = prefs.getString(key,"");
                // Reads the "org" copy that setImage made, not the possibly rescaled cached file.
                return AppUtils.loadBitmapFromFile(path+"org");
            } catch(OutOfMemoryError err){
                Log.e("x", "getOriginalImage OutOfMemoryError");
            } catch (Exception e){
                Log.e("x", "getOriginalImage error :");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when the key is not registered; the click listener and updateView treat that as
     * "not cached".
     */
    public static String getImagePath(Context context, String key) {
        String out = null;
        final SharedPreferences prefs=context.getSharedPreferences("ImageViewerPref",Context.MODE_PRIVATE);
        if(prefs.contains(key)){
            try{
                out = prefs.getString(key,"");
            } catch (OutOfMemoryError e){
                Log.e("x", "getImagePath OutOfMemoryError");
            } catch (Exception e){
                Log.e("x", "getImagePath error :");
                e.printStackTrace();
            }
        }
        Log.e("x", "getImagePath Path :" + out);
        return out;
    }


    /** Opens the cached image in an external viewer when the widget sits in an activity. */
    public static final class ImageClickListener implements View.OnClickListener {
        /**
         * The widget whose context, URL and openImage are used on each click.
         */
        final ImageViewerWidget widget;

        public ImageClickListener(ImageViewerWidget widget) {
            this.widget = widget;
        }

            /**
             * Opens the cached file only when the widget's context is an Activity or wraps one at
             * most two ContextWrapper levels deep.
             */
            @Override
            public void onClick(final View v) {
                Log.d("x", "onClick");
                Context cx = widget.getContext();
                // For a non-Activity context, up to two base-context levels are checked for an
                // Activity.
                if (!(cx instanceof Activity)) {
                    if (cx instanceof ContextWrapper){
                        if (((ContextWrapper) cx).getBaseContext() instanceof Activity) {
                            Log.d("x", "onClick: OK");
                            String path=widget.getImagePath(widget.getContext(),AppUtils.md5Hash(widget.getImageUrl()));
                            if(TextUtils.isEmpty(path)){
                                Log.d("x", "onClick: path not found.");
                            } else {
                                Log.d("x", "OnClick come from ContextWrapper more than Activity and has file: "+path);
                                widget.openImage(new File(path));
                            }
                            return;
                        } else if (((ContextWrapper) cx).getBaseContext() instanceof ContextWrapper) {
                            if (((ContextWrapper) ((ContextWrapper) cx).getBaseContext()).getBaseContext() instanceof Activity) {
                                Log.d("x", "onClick: OK2");
                                String path=widget.getImagePath(widget.getContext(),AppUtils.md5Hash(widget.getImageUrl()));
                                if(TextUtils.isEmpty(path)){
                                    Log.d("x", "onClick: path not found.");
                                } else {
                                    Log.d("x", "OnClick come from more than 2 ContextWrapper and has file: "+path);
                                    widget.openImage(new File(path));
                                }
                                return;
                            }
                        }
                    }
                    // Any other context, such as one with no Activity behind it, ignores the
                    // click.
                    Log.d("x", "onClick def NG: "+widget.getContext());
                    return;
                }
                Log.d("x", "onClick def OK");
                // A cache entry with an empty path is ignored rather than opening a nonexistent
                // file.
                String path=widget.getImagePath(widget.getContext(),AppUtils.md5Hash(widget.getImageUrl()));
                if(TextUtils.isEmpty(path)){
                    Log.d("x", "onClick def ok - path not found.");
                } else {
                    Log.d("x", "OnClick come from Activity and has file: "+path);
                    widget.openImage(new File(path));
                }
            }
    }
}
