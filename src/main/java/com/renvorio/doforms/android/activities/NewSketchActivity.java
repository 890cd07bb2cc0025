/*
 * Runs a sketch screen that lets the user draw on a photo, a blank drawing or a signature pad,
 * then saves the result and returns its path to the caller. onCreate reads the intent, loads a map
 * of last image actions from a file beside the image, picks a layout and screen orientation,
 * creates the SketchView, and wires the toolbox buttons. The buttons' last choices are kept in
 * shared preferences through getToolboxPref and setToolboxPref. The public fields strokeColor,
 * strokeWidth, checkmarkSize, fontSize, bitmap and instancePath are shared state that the static
 * helpers and listener classes read and change through the activity reference they are given.
 * getSavedBitmap and createBlankBitmap supply the bitmap to draw on, and saveSketch writes the
 * drawing, updates the last-action file, copies EXIF location data and finishes the activity.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.exifinterface.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.sketch.SketchView.Drawer;
import com.renvorio.doforms.android.activities.sketch.SketchView;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.SketchToolbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * Fields are public so the static helpers and listener classes, which only receive the activity as
 * a parameter, can read and change them.
 */
public class NewSketchActivity extends DoFormsBaseActivity {
	/**
	 * Taken from the "instancepath" extra, then replaced by the saved-state value on recreation
	 * and by ClearClickListener with the backup path.
	 */
	public String instancePath = "";
	public SketchView sketchView;
	/**
	 * Set only in saveSketch to the bitmap taken from sketchView, and released and nulled by
	 * recycleBitmap.
	 */
	public Bitmap bitmap = null;
	/**
	 * Chooses new_sketch_layout2 over new_sketch_layout and decides whether the full toolbox is
	 * wired in onCreate.
	 */
	public boolean showAdvancedToolbar = true;
	public final static String TAG = "NewSketchActivity";
	public final static String KEY_INSTANCE_PATH = "instance path";

	/**
	 * Name of the SharedPreferences file itself, not a key inside it; the five keys below are
	 * stored in that file.
	 */
	public final static String KEY_PREF_NAME = "sketch toolbox pref name";
	
	/**
	 * The tool, size and text-size keys store view ids, the color key stores an ARGB int, and the
	 * thickness key stores a pixel width cast to int.
	 */
	public final static String KEY_TOOLBOX_PREF = "sketch toolbox";
	public final static String KEY_SIZE_PREF = "sketch size";
	public final static String KEY_THICKNESS_PREF = "sketch thickness";
	public final static String KEY_COLOR_PREF = "sketch color";
	public final static String KEY_TEXT_SIZE_PREF = "sketch text size";

    /**
     * Intent extra holding a default image path; ClearClickListener offers the clear dialog only
     * when that file exists.
     */
    public final static String KEY_DEFAULT_IMAGE = "default_image";
	public String defaultImage = "";
	/**
	 * Compared against "sketch_type_signature", "sketch_type_drawing" and "sketch_type_image"; any
	 * other value gets the drawing layout and toolbox. It must be set before createSketchView,
	 * because every use calls equals on it.
	 */
	public String sketchType;
	/**
	 * Monitor held by the cancel and clear listeners so one button's work runs fully before
	 * another's starts.
	 */
	public final Object lock = new Object();
	
	public SketchToolbox subToolbox;

	/**
	 * Starting stroke values; setupColorToolbox and setupThicknessToolbox overwrite the first two
	 * from preferences, and onCreate's size lookups overwrite the last two.
	 */
	public int strokeColor = Color.parseColor("#000000");
	public float strokeWidth = 10.0f;
	public int checkmarkSize = 15;
	public float fontSize = 12.0f;

	/**
	 * Read by refreshToolboxSelection to decide which panels to show; starts as the pencil button.
	 */
	public int currentToolboxButton = R.id.pencil_toolbox_buton;
	/**
	 * All four panels stay null until the toolbox setup in onCreate. updateToolboxVisibility
	 * dereferences every one of them, so it only works once the advanced toolbar has been built.
	 */
	public LinearLayout sizeToolbox = null;
	public LinearLayout colorToolbox = null;
	public LinearLayout thicknessToolbox = null;
	public LinearLayout textToolbox = null;
	
	/**
	 * Raw map from image file name to an action string, deserialized from the
	 * ImageWidgetLastAction file. It stays null when that file is absent or unreadable, and then
	 * saveSketch skips the update.
	 */
	public HashMap lastActions;
	/**
	 * Built on the first dialog request and reused after that.
	 */
	public ArrayList popupItems = null;
	/**
	 * Width, height, rotation and EXIF of the image at instancePath; it drives the chosen
	 * orientation and the EXIF copy on save.
	 */
	public ImageUtils.BitmapInfo bitmapInfo;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Sets the flag back to true, as addSketchView does, before the base class handles the
		// change.
		runOnce = true;
		Log.i(TAG, "onConfigurationChanged runOnce = true");
		super.onConfigurationChanged(newConfig);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Signatures never get a sub-toolbox: addSubToolbox only becomes true in the non-signature
		// branch.
		boolean allowClear = true;
		boolean addSubToolbox = false;
		
		Intent intent = getIntent();
		if (intent != null) {
			// instancePath must not be null here, because new File(instancePath) is built right
			// below.
			instancePath = intent.getStringExtra("instancepath");
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("onCreate - bitmapPath: "), instancePath, TAG);

			allowClear = intent.getBooleanExtra("allow_clear", true);

			// The last-action file lives in the same folder as the image being sketched.
			File imageFolder = new File(instancePath).getParentFile();
			if (imageFolder != null && imageFolder.exists() && imageFolder.isDirectory()){
				File file = new File(imageFolder, "ImageWidgetLastAction");
				if (file.exists() && file.isFile()){
					try {
						FileInputStream fin = new FileInputStream(file);
						// Any read or cast failure is only logged, which leaves lastActions null.
						lastActions = (HashMap) org.raltalor.collect.android.utilities.FileUtils.readObjectFromStream(fin);
						Log.i(TAG, "openLastActions lastActions: "+lastActions);
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}else{
				Log.w(TAG, "Invalid directory!");
			}
			
			if (savedInstanceState != null) {
				// A saved path wins over the intent path. For example, after Clear swapped in the
				// backup path, a recreated activity keeps editing the backup. lastActions was
				// already loaded from the intent path's folder.
				instancePath = savedInstanceState.getString(KEY_INSTANCE_PATH);
			}
			// Computed after the saved-state override, so it describes the file that will actually
			// be edited.
			bitmapInfo = ImageUtils.getBitmapInfo(instancePath);
            if (intent.hasExtra(KEY_DEFAULT_IMAGE)) {
				defaultImage = intent.getStringExtra(KEY_DEFAULT_IMAGE);
			}

            sketchType = intent.getStringExtra("sketch_type");
			if (intent.hasExtra("showAdvancedToolbar")) {
				showAdvancedToolbar = intent.getBooleanExtra("showAdvancedToolbar", true);
			}
			// Requires the "sketch_type" extra, since equals is called on it directly.
			if (sketchType.equals("sketch_type_signature")) {
				AppUtils.instance.setActivityContentView(this, R.layout.new_sketch_layout_without_toolbox);
                AppUtils.instance.setTitleText(this, getString(R.string.signature));
			} else {
                // Drawing and every other non-signature type use the same layouts and title; only
                // signatures differ.
                if (sketchType.equals("sketch_type_drawing")) {
                    if (showAdvancedToolbar){
                        AppUtils.instance.setActivityContentView(this, R.layout.new_sketch_layout2);
                    }else{
                        AppUtils.instance.setActivityContentView(this, R.layout.new_sketch_layout);
                    }
                    AppUtils.instance.setTitleText(this, getString(R.string.sketch));
				} else {
                    if (showAdvancedToolbar){
                        AppUtils.instance.setActivityContentView(this, R.layout.new_sketch_layout2);
                    }else{
                        AppUtils.instance.setActivityContentView(this, R.layout.new_sketch_layout);
                    }
                    AppUtils.instance.setTitleText(this, getString(R.string.sketch));
                }
                addSubToolbox = true;
            }
		}

		Log.i(TAG, "onCreate - bmInfo:" + bitmapInfo);
		if (getIntent().hasExtra("request_orientation")) {
			// An explicit orientation extra bypasses all size checks below.
			setRequestedOrientation(getIntent().getIntExtra("request_orientation", 0));
		} else {
			int orientation;

			if (bitmapInfo != null) {
				// Landscape only when the image is wider than tall and not turned by 90 or 270
				// degrees. A 1600x1200 image with rotation 0 goes landscape, while the same image
				// with rotation 90 shows as 1200 wide and goes portrait.
				if (bitmapInfo.width > bitmapInfo.height
						&& (bitmapInfo.rotation != 90 && bitmapInfo.rotation != 270)) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
                if ("sketch_type_signature".equals(sketchType)) {
                	// For signatures, portrait is forced when the image width fits the smaller
                	// screen side, with the height padded by 50. On a 1080x1920 screen the usable
                	// space is min(1080, 1970) = 1080, so a 900-wide signature stays portrait.
                	DisplayMetrics dm = new DisplayMetrics();
            		getWindowManager().getDefaultDisplay().getMetrics(dm);
                	int deviceHeight = dm.heightPixels + 50;
                	int deviceWidth = dm.widthPixels;

					int usableSpace = Math.min(deviceWidth,deviceHeight);
					
					if (bitmapInfo.width <= usableSpace){
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
                }
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			setRequestedOrientation(orientation);
		}

		// Must come before setupThicknessToolbox, which calls sketchView.setPaintStrokeWidth
		// without a null check.
		sketchView = createSketchView();
		
		FrameLayout previewContent = (FrameLayout) findViewById(R.id.preview);			
		FrameLayout sketchContainer = (FrameLayout) findViewById(R.id.sketch_container);
		sketchContainer.addView(sketchView);
	    
		// Adds the sizing view to the preview frame over the sketch container.
		addSketchView(previewContent);		
		
		if (addSubToolbox) {
			if (showAdvancedToolbar) {
	            int toolboxPref = 0;

				// toolboxButtonIds and toolboxIconIds are matched by index; buttons missing from
				// the layout are skipped.
				for (int a = 0; a < toolboxButtonIds.length; a++) {
	                Button tool = (Button) findViewById(toolboxButtonIds[a]);
	                if (tool != null) {
						tool.setBackground(createToolboxDrawable(toolboxIconIds[a]));
						tool.setOnClickListener(new SketchToolboxClickListener(this));
	                }
	            }

	            // The advanced layout must contain sub_toolbox, since it is used without a null
	            // check.
	            subToolbox = (SketchToolbox) findViewById(R.id.sub_toolbox);
	            subToolbox.initViews();
	            subToolbox.setOnClickListener(new SketchSubToolboxClickListener(this));
	            
	            // The stored value is a view id, so it can be passed straight to findViewById.
	            toolboxPref = getToolboxPref(this, KEY_TOOLBOX_PREF, R.id.pencil_toolbox_buton);

	            View selectedTool = findViewById(toolboxPref);
	            if (selectedTool != null) {
	            	selectedTool.setSelected(true);
	            }
	            
	            sizeToolbox = (LinearLayout) findViewById(R.id.size_toolbox);
	            for (int a = 0; a < sizeButtonIds.length; a++) {
					Button sizeButton = (Button) findViewById(sizeButtonIds[a]);
					if (sizeButton != null) {
						sizeButton.setBackgroundDrawable(createToolboxDrawable(markIcons[a]));
						sizeButton.setSelected(false);
						sizeButton.setOnClickListener(new SketchCheckmarkSizeClickListener(this));
					}
				}

                // The size preference defaults to the small button. An id matching none of the
                // three branches leaves checkmarkSize at 15.
                int sizePref = getToolboxPref(this, KEY_SIZE_PREF, sizeButtonIds[0]);
                View selectedSize = findViewById(sizePref);
                if (selectedSize != null) {
                	selectedSize.setSelected(true);
                }
                
                if (sizePref == R.id.size_small_buton) {
                	checkmarkSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_small);
                } else if (sizePref == R.id.size_medium_button) {
                	checkmarkSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_medium);
                } else if (sizePref == R.id.size_large_button) {
                	checkmarkSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_large);
                }

                // Both panels need sketchView, which already exists at this point.
                setupColorToolbox();
                setupThicknessToolbox();

                textToolbox = (LinearLayout) findViewById(R.id.text_toolbox);

				for (int a = 0; a < textSizeButtonIds.length; a++) {
	                Button textSizeButton = (Button) findViewById(textSizeButtonIds[a]);
	                if (textSizeButton != null) {
						textSizeButton.setBackgroundDrawable(createToolboxDrawable(textSizeIcons[a]));
						textSizeButton.setSelected(false);
						textSizeButton.setOnClickListener(new SketchTextSizeClickListener(this));
	                }
				}

				EditText text = (EditText) findViewById(R.id.sketch_text);
				
				text.setOnFocusChangeListener(new SketchTextFocusListener(this));
				
	            // Keeps the keyboard from opening a full-screen extract editor, so the sketch
	            // stays visible while typing.
	            text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				
				sketchView.setEditText(text);
				View mainToolbox = findViewById(R.id.main_toolbox);
				// measure(0, 0) passes UNSPECIFIED for both sides, which gives the toolbox's
				// natural width before layout; the text field is then sized to that width.
				mainToolbox.measure(0, 0);

				LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
				textParams.width = mainToolbox.getMeasuredWidth();

				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sketch_edittext_font_size));
				
				int textSizePref = getToolboxPref(this, KEY_TEXT_SIZE_PREF, textSizeButtonIds[0]);
                View selectedTextSize = findViewById(textSizePref);
                if (selectedTextSize != null) {
                	selectedTextSize.setSelected(true);
                }
                
                // Same mapping as the checkmark size; an unmatched id leaves fontSize at 12.
                if (textSizePref == R.id.textsize_small_buton) {
                	fontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_small);
                } else if (textSizePref == R.id.textsize_medium_button) {
                	fontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_medium);
                } else if (textSizePref == R.id.textsize_large_button) {
                	fontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_large);
                }
                
				// Shows the panels for the saved tool; this relies on all four panels having been
				// found above.
				updateToolboxVisibility(toolboxPref);
			} else {
				// In the simple toolbar only color and thickness are wired. textToolbox,
				// sizeToolbox and subToolbox stay null here, so updateToolboxVisibility must not
				// run in this mode.
				setupColorToolbox();
				setupThicknessToolbox();
			}
					
		}
		
		Button doneBtn = (Button) findViewById(R.id.doneButton);
		Button cancelBtn = (Button) findViewById(R.id.cancelButton);
		Button clearBtn = (Button) findViewById(R.id.clearButton);
        
		cancelBtn.setOnClickListener(new CancelClickListener(this, doneBtn, cancelBtn, clearBtn));
        
        // Clear is only hidden; its listener is still attached below.
        if (!allowClear) {
        	clearBtn.setVisibility(View.GONE);
        }
        clearBtn.setOnClickListener(new ClearClickListener(this, doneBtn, cancelBtn, clearBtn));
        doneBtn.setOnClickListener(new SketchDoneClickListener(this, doneBtn, cancelBtn, clearBtn));
		
	}
	
	/**
	 * Adds a fresh sizing view filling the preview frame and re-arms runOnce. It is called once
	 * from onCreate and again after each clear.
	 */
	public void addSketchView(FrameLayout previewContent) {
		runOnce = true;				
		previewContent.addView(new SketchSizingView(this, this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
    /**
     * The finally block nulls the field even if recycle throws, so the same bitmap is never
     * recycled twice through this method.
     */
    public void recycleBitmap() {
    	try {
    		if (bitmap != null) {
    			bitmap.recycle();
    		}
    	} finally {
    		bitmap = null;    		
    	}
    }
		
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(TAG, "onRetainNonConfigurationInstance");
		// Nothing is carried across configuration changes; only onSaveInstanceState's bundle
		// survives.
		return null;
	}
	
	public boolean runOnce = true;
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		super.onDestroy();
	}
	
    @Override
    public void onResume() {
		Log.i(TAG, "onResume");
    	// Measures the preview unconstrained and logs its content size minus padding; this affects
    	// only the log.
    	FrameLayout previewContent = (FrameLayout) findViewById(R.id.preview);
    	previewContent.measure(0, 0);
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("onResume: width ",
    			previewContent.getMeasuredWidth() - previewContent.getPaddingLeft() - previewContent.getPaddingRight(),
    			previewContent.getMeasuredHeight() - previewContent.getPaddingTop() - previewContent.getPaddingBottom(),
    			" height ", TAG);
    	
        super.onResume();        
    }
    
    /**
     * Image sketches get a black pen at SketchView's own default width. Signatures get width 8,
     * which also overwrites the strokeWidth field. Other types use the current strokeColor and
     * strokeWidth fields.
     */
    public SketchView createSketchView(){
    	SketchView view = new SketchView(this);
    	view.setBmInfo(bitmapInfo);
		if (sketchType.equals("sketch_type_image")) {
			view.setDrawer(SketchView.Drawer.PEN);
			view.setPaintStrokeColor(Color.BLACK);
		} else if (sketchType.equals("sketch_type_signature")) {
			view.setDrawer(SketchView.Drawer.PEN);
			strokeWidth = 8.0f;
			view.setPaintStrokeWidth(strokeWidth);
		} else {
			view.setDrawer(SketchView.Drawer.PEN);
			view.setPaintStrokeColor(strokeColor);
			view.setPaintStrokeWidth(strokeWidth);
		}
        // Wrap-content and centered, so the view is sized by its own measuring inside the
        // container.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        view.setLayoutParams(lp);
        
        return view;
    }

    public void setContainerBackground(String defaultImage2) {
    	FrameLayout sketchContainer = (FrameLayout) findViewById(R.id.sketch_container);
		// The path is handed to SketchContainerBorder, and its shape is used as the container
		// background.
		SketchContainerBorder dsbd = new SketchContainerBorder(this, defaultImage2);
		ShapeDrawable bg = new ShapeDrawable(dsbd);
		sketchContainer.setBackgroundDrawable(bg);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Only the path is saved; tool choices come back from shared preferences instead.
        outState.putString(KEY_INSTANCE_PATH, instancePath);
    }
    
    @Override
	public Dialog onCreateDialog(int id) {
		// Handles only id 1, the clear menu; any other id returns null.
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog id:", TAG);
		
	    switch(id) {			    
	    case 1:
	    	// The two labels are built once and reused by later dialogs.
	    	if (popupItems == null){
		    	popupItems = new ArrayList();
		    	popupItems.add(getString(R.string.clear_default_image));
		    	popupItems.add(getString(R.string.clear_blank_image));
	    	}
	    	ArrayAdapter items = new ArrayAdapter(this, android.R.layout.simple_list_item_1, popupItems);
    		final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
    		dialog.setContentView(R.layout.custom_popup_menu_dialog);
    		dialog.setTitle(getString(R.string.clear));
    		dialog.setCancelable(true);
    	    dialog.setCanceledOnTouchOutside(true);
    	    dialog.show();        	    
    		
    		ListView listView = (ListView)dialog.findViewById(R.id.dialoglist);
    		listView.setAdapter(items);
    		// The menu click listener receives the dialog so it can act on the chosen item.
    		listView.setOnItemClickListener(new SketchMenuItemClickListener(this, dialog));
    	    return dialog;
	    }
	    return null;
	}
    
    /*
     * return a blank bitmap if the picture is not taken
     */
    public Bitmap createBlankBitmap(int w, int h, String path){
    	Bitmap decoded = null;
	    try {
	    	int bmWidth = 0;
	    	int bmHeight = 0;
	    	if (sketchType.equals("sketch_type_drawing")) {
	    		bmWidth = w -10;
	    		bmHeight = h -10;
	    	} else if (sketchType.equals("sketch_type_signature")) {
	    		bmWidth = w -20;
	    		bmHeight = h -20;
	    		if (bmWidth>bmHeight*3){
	    			bmWidth = bmHeight*3;
	    		}else{
	    			bmHeight = bmWidth/3;
	    		}	    		
	    	}

	    	decoded = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
	    	decoded.eraseColor(Color.WHITE);

        	// Writes the white bitmap as JPEG at quality 100 so the blank exists on disk. If
        	// writing fails after creation, the bitmap is still returned even though finish was
        	// called.
        	FileOutputStream out = new FileOutputStream(path);
        	decoded.compress(Bitmap.CompressFormat.JPEG, 100, out);
        	out.close();
	    } catch (OutOfMemoryError e) {
	    	e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
	    } catch (Exception e) {
	    	e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
			finish();
		}
	    return decoded;
    }
    
	/**
	 * Returns null with a toast when external storage is not mounted. Otherwise it loads, scales
	 * and rotates the image at instancePath.
	 */
	public Bitmap getSavedBitmap(int w, int h) {
		//Verify if SD Card is ready
		boolean available = true;
		if (!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			available =false;
			Toast.makeText(this, R.string.sd_card_is_not_available, Toast.LENGTH_SHORT).show();
		}
		if (available == false)
			return null;

		int bitmapWidth = w;
		int bitmapHeight = h;
		
		// Read fresh from instancePath and used without a null check below, so the file's info
		// must be obtainable.
		ImageUtils.BitmapInfo bmInfo = ImageUtils.getBitmapInfo(instancePath);
		Bitmap scaledBitmap =  null;
		
		// A negative product means the target box and the image have opposite orientations, so the
		// box is turned. For example, w=800, h=600 with a 1200x1600 image gives 200 × -400 < 0, so
		// the target becomes 600x800. Signatures are never turned.
		if ((bitmapWidth - bitmapHeight) * (bmInfo.width - bmInfo.height) < 0 && !"sketch_type_signature".equalsIgnoreCase(sketchType)) {
			bitmapWidth = h;
			bitmapHeight = w;
		}
		
		
	    try {
	    	Log.i(TAG,"getSavedBitmap bitmapPath :"+instancePath);
	    	
			// An existing file is decoded at full size, so w and h only matter for the other
			// branches.
			if (new File(instancePath).exists()) {
				scaledBitmap = BitmapFactory.decodeFile(instancePath); 
		    } else if(instancePath.contains("UNKNOWN_FORM_ID")){
		    	//Create a new instance
		    	if (new File(instancePath).exists()){
		    		scaledBitmap = ImageUtils.decodeScaledBitmap(bmInfo, bitmapWidth, bitmapHeight);
		    	}else{
		    		// For a new form instance, a blank is written at instancePath and used as the
		    		// canvas.
		    		scaledBitmap = createBlankBitmap(bitmapWidth, bitmapHeight, instancePath);
		    	}
		    	if (scaledBitmap == null) {
		    		Log.e(TAG, "getSavedBitmap bitmap = null !");
					Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
					finish();
		    	}
		    } else {
				scaledBitmap = ImageUtils.decodeScaledBitmap(bmInfo, bitmapWidth, bitmapHeight);
		    } 
			
	    	if (scaledBitmap != null) {
		    	int rotation = bmInfo.rotation;
		    	// The EXIF rotation is applied here. The old bitmap is recycled only when
		    	// rotateBitmap returned a different object, so the returned bitmap is never
		    	// recycled.
		    	if (rotation != 0) {
		    		Bitmap rotatedBitmap = ImageWidget.rotateBitmap(scaledBitmap, rotation);
		    		if (rotatedBitmap != scaledBitmap) {
		    			scaledBitmap.recycle();
		    			scaledBitmap = rotatedBitmap;
		    		}
		    	}
	    	}
		} catch(OutOfMemoryError e){
	    	e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
	    }catch (Exception e) {
	    	e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
			finish();
		}
	    // Very large bitmaps are drawn in software
	    if (scaledBitmap != null && scaledBitmap.getByteCount()>100*1024*1024 && sketchView.needScale){
	    	ScrollView sv = (ScrollView) findViewById(R.id.sketch_scrollview);
	    	sv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	Log.i(TAG,"getSavedBitmap setLayerType LAYER_TYPE_SOFTWARE due to getByteCount(Mb):"+(scaledBitmap.getByteCount()/1024/1024));
	    }
	    
	    return scaledBitmap;
	}
	
	/**
	 * Eleven entries, matched by index with toolboxIconIds.
	 */
	public static final int[] toolboxButtonIds = {
		R.id.arrow_toolbox_buton,
		R.id.text_toolbox_buton,
		R.id.pencil_toolbox_buton,
		R.id.shape_toolbox_buton,
		R.id.undo_toolbox_buton,
		R.id.redo_toolbox_buton,
		R.id.color_toolbox_buton,
		R.id.thickness_toolbox_buton,
		R.id.zoomin_toolbox_buton,
		R.id.zoomout_toolbox_buton,
		R.id.pan_toolbox_buton,
	};
	
	public static final int[] toolboxIconIds = {
		R.drawable.s_arrow,
		R.drawable.s_text,
		R.drawable.s_pencil,
		R.drawable.s_square,
		R.drawable.s_undo,
		R.drawable.s_redo,
		R.drawable.s_color,
		R.drawable.s_dot,
		R.drawable.s_zoom_in,
		R.drawable.s_zoom_out,
		R.drawable.s_hand,
	};
	
	/**
	 * Small, medium and large in that order. Every icon array below has three entries in the same
	 * order for setSizeButtonBackgrounds.
	 */
	public static final int[] sizeButtonIds = {
		R.id.size_small_buton,
		R.id.size_medium_button,
		R.id.size_large_button,
	};
	
	public static final int[] markIcons = {
		R.drawable.s_mark_s,
		R.drawable.s_mark_m,
		R.drawable.s_mark,
	};

	public static final int[] xIcons = {
		R.drawable.s_x_s,
		R.drawable.s_x_m,
		R.drawable.s_x,
	};
	
	public static final int[] questionIcons = {
		R.drawable.s_question_s,
		R.drawable.s_question_m,
		R.drawable.s_question,
	};

	public static final int[] dentIcons = {
		R.drawable.s_dent_s,
		R.drawable.s_dent_m,
		R.drawable.s_dent,
	};
	
	public static final int[] scratchIcons = {
		R.drawable.s_scratch_s,
		R.drawable.s_scratch_m,
		R.drawable.s_scratch,
	};	
	
	public static final int[] paintBrushIcons = {
		R.drawable.s_pb_s,
		R.drawable.s_pb_m,
		R.drawable.s_pb,
	};

	/**
	 * Matched by index with textSizeIcons.
	 */
	public static final int[] textSizeButtonIds = {
		R.id.textsize_small_buton,
		R.id.textsize_medium_button,
		R.id.textsize_large_button,
	};
	
	public static final int[] textSizeIcons = {
		R.drawable.s_text_small,
		R.drawable.s_text_m,
		R.drawable.s_text,
	};
	
	/**
	 * Not final and static: setupThicknessToolbox overwrites these starting numbers with pixel
	 * values, and the result is shared by all instances.
	 */
	public static float[] thicknessValues = {
		1.0f,
		5.0f,
		10.0f,
		15.0f,
		20.0f,
		25.0f,
	};
	
	/**
	 * Matched by index with thicknessValues; index 1 is the default selection.
	 */
	public static final int[] thicknessButtonIds = {
		R.id.hairline_line_buton,
		R.id.very_small_buton,
		R.id.small_buton,
		R.id.medium_button,
		R.id.large_button,
		R.id.very_large_button,
	};
	
	/**
	 * Matched by index with colorButtonIds; index 6 (black) is the fallback selection.
	 */
	public static final int[] colorValues = {
		Color.parseColor("#FF0000"), //red
		Color.parseColor("#FFFF00"), //yellow
		Color.parseColor("#00FF00"), //green
		Color.parseColor("#00FFFF"), //cyan
		Color.parseColor("#0000FF"), //blue 
		Color.parseColor("#FF00FF"), //magenta
		Color.parseColor("#000000"), //black
		Color.parseColor("#FFFFFF"),  //white
	};
	
	public static final int[] colorButtonIds = {
		R.id.color_1_buton,
		R.id.color_2_buton,
		R.id.color_3_buton,
		R.id.color_4_buton,
		R.id.color_5_buton,
		R.id.color_6_buton,
		R.id.color_7_buton,
		R.id.color_8_buton,
	};

	@SuppressWarnings("deprecation")
	public StateListDrawable createToolboxDrawable(int resourceId) {
		SketchSelectionFrame selectionMark = new SketchSelectionFrame(this);
		Drawable normal = getResources().getDrawable(resourceId);
		LayerDrawable normalDrawable = new LayerDrawable(new Drawable[]{normal});
		Drawable selected = getResources().getDrawable(resourceId);
		LayerDrawable selectedDrawable = new LayerDrawable(new Drawable[]{selected, new ShapeDrawable(selectionMark)});
		
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int []{android.R.attr.state_selected}, selectedDrawable);
		stateDrawable.addState(new int []{android.R.attr.state_pressed}, selectedDrawable);
		stateDrawable.addState(new int []{}, normalDrawable);
		
		return stateDrawable;
	}
	
	/**
	 * Reads an integer resource as dp and converts it to pixels; 5 at density 2.0 gives 10.0.
	 */
	public float resourceToPixels(int resourceId) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(resourceId), dm);
	}
	
	/**
	 * icons must hold at least as many entries as sizeButtonIds.
	 */
	public void setSizeButtonBackgrounds(int icons[]) {
		for (int a = 0; a < sizeButtonIds.length; a++) {
			Button button = (Button) findViewById(sizeButtonIds[a]);
			if (button != null) {
				button.setBackgroundDrawable(createToolboxDrawable(icons[a]));
			}
		}
	}

	/**
	 * performClick runs each button's own click listener, so the reset goes through the same code
	 * as a user tap. The thickness and color clicks at the end run in both toolbar modes, since
	 * both modes build those panels.
	 */
	public static void resetToolboxState(NewSketchActivity context) {
		if (context.showAdvancedToolbar) {
			View toolbox = context.subToolbox;
			((Button) toolbox.findViewById(SketchToolbox.lineButtonIds[0])).performClick();
			((Button) toolbox.findViewById(SketchToolbox.shapeButtonIds[0])).performClick();
			((Button) toolbox.findViewById(SketchToolbox.arrowToolButtonIds[0])).performClick();
			final EditText text = (EditText) context.findViewById(R.id.sketch_text);
			if (text != null) {
				text.setText("");
			}
			context.findViewById(sizeButtonIds[0]).performClick();
			// Set directly after the click, so the result is the small size whatever that listener
			// did.
			context.checkmarkSize = context.getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_small);
			
			context.findViewById(textSizeButtonIds[0]).performClick();
			context.fontSize = context.getResources().getDimensionPixelSize(R.dimen.sketch_font_size_small);
			
			// Every main tool is deselected and its plain icon restored before the pencil is
			// clicked back into selection.
			for (int a = 0; a < toolboxButtonIds.length; a++) {
				final Button tool = (Button) context.findViewById(toolboxButtonIds[a]);
				if (tool != null) {
					tool.setSelected(false);
					tool.setBackgroundDrawable(context.createToolboxDrawable(toolboxIconIds[a]));
				}
			}
			
			final View pencilTool = context.findViewById(R.id.pencil_toolbox_buton);
			if (pencilTool != null) {
				pencilTool.performClick();
			}
		}
		
		// Index 1 of thickness and index 6 (black) of color match the fallbacks used by the setup
		// methods.
		context.findViewById(thicknessButtonIds[1]).performClick();
		
		context.findViewById(colorButtonIds[6]).performClick();
	}

	/**
	 * For arrow and shape, the chosen sub-tool's background is copied onto the main button so it
	 * shows the current variant; then the panel visibility follows the current tool.
	 */
	public static void refreshToolboxSelection(NewSketchActivity activity) {
		int button = activity.currentToolboxButton;
		if (button == R.id.arrow_toolbox_buton || button == R.id.shape_toolbox_buton) {
			View currentTb = activity.subToolbox.getCurrentToolboxItem();
			if (currentTb != null) {
				activity.findViewById(activity.currentToolboxButton).setBackgroundDrawable(currentTb.getBackground());
			}
		}
		activity.updateToolboxVisibility(activity.currentToolboxButton);
	}

	/**
	 * Each branch sets all five panels. Ids without a branch, such as undo, redo and zoom, leave
	 * the panels as they were.
	 */
	public void updateToolboxVisibility(int button) {
		if (button == R.id.pencil_toolbox_buton) {
			subToolbox.setVisibility(View.VISIBLE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);
			textToolbox.setVisibility(View.GONE);
		} else if (button == R.id.arrow_toolbox_buton) {
			subToolbox.setVisibility(View.VISIBLE);
			sizeToolbox.setVisibility(View.VISIBLE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);
			textToolbox.setVisibility(View.GONE);
			
			// The size panel gets icons that match the drawer; drawers with no size icons hide the
			// panel.
			if (subToolbox.getDrawer() == SketchView.Drawer.CHECK_MARK) {
				setSizeButtonBackgrounds(markIcons);
			} else if (subToolbox.getDrawer() == SketchView.Drawer.X_TOOL) {
				setSizeButtonBackgrounds(xIcons);
			} else if (subToolbox.getDrawer() == SketchView.Drawer.QUESTION_MARK) {
				setSizeButtonBackgrounds(questionIcons);
			} else if (subToolbox.getDrawer() == SketchView.Drawer.PAINT_BRUSH) {
				setSizeButtonBackgrounds(paintBrushIcons);
			} else if (subToolbox.getDrawer() == SketchView.Drawer.DENT_MARK) {
				setSizeButtonBackgrounds(dentIcons);
			} else if (subToolbox.getDrawer() == SketchView.Drawer.SCRATCH_MARK) {
				setSizeButtonBackgrounds(scratchIcons);
			} else {
				sizeToolbox.setVisibility(View.GONE);
			}
		} else if (button == R.id.text_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);
			textToolbox.setVisibility(View.VISIBLE);
		} else if (button == R.id.shape_toolbox_buton) {
			subToolbox.setVisibility(View.VISIBLE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);
			textToolbox.setVisibility(View.GONE);
		} else if (button == R.id.color_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.VISIBLE);
			textToolbox.setVisibility(View.GONE);		
		} else if (button == R.id.thickness_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.VISIBLE);
			colorToolbox.setVisibility(View.GONE);
			textToolbox.setVisibility(View.GONE);
		} else if (button == R.id.pan_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);
			textToolbox.setVisibility(View.GONE);
		}
	}

	/**
	 * Layers draw in array order, so the swatch sits under the color icon and, when selected or
	 * pressed, the frame is drawn on top.
	 */
	public void updateColorButton() {
	    if (showAdvancedToolbar){
            Button button = (Button) findViewById(R.id.color_toolbox_buton);
            SketchColorButtonFrame circle = new SketchColorButtonFrame(this);
            SketchStrokeColorSwatch rect = new SketchStrokeColorSwatch(this);

            Drawable[] colorDrawables = {new ShapeDrawable(rect), getResources().getDrawable(R.drawable.s_color)};
            LayerDrawable normalDrawable = new LayerDrawable(colorDrawables);
            Drawable[] pressedDrawables ={new ShapeDrawable(rect), getResources().getDrawable(R.drawable.s_color), new ShapeDrawable(circle)};
            LayerDrawable selectedDrawable = new LayerDrawable(pressedDrawables);
            StateListDrawable newDrwable = new StateListDrawable();
            newDrwable.addState(new int []{android.R.attr.state_selected}, selectedDrawable);
            newDrwable.addState(new int []{android.R.attr.state_pressed}, selectedDrawable);
            newDrwable.addState(new int []{}, normalDrawable);
            button.setBackgroundDrawable(newDrwable);
        }
	}

	/**
	 * Gives each color button a plain swatch and a selected swatch, then restores the saved color.
	 */
	public void setupColorToolbox() {
		colorToolbox = (LinearLayout) findViewById(R.id.color_toolbox);

		for (int a = 0; a < colorButtonIds.length; a++) {
			int colorPref = colorValues[a];
			final Button tool = (Button) findViewById(colorButtonIds[a]);
			SketchColorSwatch rect = new SketchColorSwatch(this, colorPref);
			SketchSelectedColorSwatch circle = new SketchSelectedColorSwatch(this, colorPref);
			
			if (tool == null) {
				continue;
			}

            StateListDrawable newDrwable = new StateListDrawable();
            newDrwable.addState(new int []{android.R.attr.state_selected}, new ShapeDrawable(circle));
            newDrwable.addState(new int []{}, new ShapeDrawable(rect));
			tool.setBackgroundDrawable(newDrwable);
			
			tool.setOnClickListener(new SketchColorClickListener(this));
		}
		
		int defaultColor = getToolboxPref(this, KEY_COLOR_PREF, Color.BLACK);
		strokeColor = defaultColor;
		
		
		// The stored ARGB is matched against colorValues, and black is used when nothing matches.
		// For example, 0xFF00FF00 selects color_2_buton. The chosen button is dereferenced without
		// a null check, so it must exist in the layout.
		int pref = colorButtonIds[6];
		for (int a = 0; a < colorValues.length; a++) {
			if (strokeColor == colorValues[a]) {
				pref = colorButtonIds[a];
				break;
			}
		}
		
		if (sketchView != null) {
			sketchView.setPaintStrokeColor(strokeColor);
		}
		
		View selectedTool = findViewById(pref);
		selectedTool.setSelected(true);
		if (showAdvancedToolbar){
			updateColorButton();
		}
	}

	/**
	 * Converts the dp thickness resources into the shared static array before building the
	 * buttons.
	 */
	public void setupThicknessToolbox() {
		thicknessToolbox = (LinearLayout) findViewById(R.id.thickness_toolbox);

        thicknessValues[0] = resourceToPixels(R.integer.sketch_toolbox_hair_line);
        thicknessValues[1] = resourceToPixels(R.integer.sketch_toolbox_thickness_very_small);
        thicknessValues[2] = resourceToPixels(R.integer.sketch_toolbox_thickness_small);
        thicknessValues[3] = resourceToPixels(R.integer.sketch_toolbox_thickness_medium);
        thicknessValues[4] = resourceToPixels(R.integer.sketch_toolbox_thickness_large);
        thicknessValues[5] = resourceToPixels(R.integer.sketch_toolbox_thickness_very_large);

        // Each divisor sets one button's swatch size from the button width. With a 48 px width,
        // hairline is 48/6.5 ≈ 7.4 px and very large is 48/1.3 ≈ 36.9 px.
        float alterValues[]={6.5f, 4.5f, 3.5f, 2.3f, 1.78f, 1.3f};
        final float alterValuesSize = getResources().getDimension(R.dimen.sketch_toolbox_button_width);

        for (int a = 0; a < thicknessButtonIds.length; a++) {
			float buttonWidth = alterValuesSize / alterValues[a];

			final Button tool = (Button) findViewById(thicknessButtonIds[a]);
			SketchThicknessSwatch normalShape = new SketchThicknessSwatch(this, buttonWidth);
			SketchSelectedThicknessSwatch selectedShape = new SketchSelectedThicknessSwatch(this, buttonWidth);
			
			if (tool == null) {
				continue;
			}

            StateListDrawable newDrwable = new StateListDrawable();
            newDrwable.addState(new int []{android.R.attr.state_selected}, new ShapeDrawable(selectedShape));
            newDrwable.addState(new int []{}, new ShapeDrawable(normalShape));
			tool.setBackgroundDrawable(newDrwable);
			tool.setOnClickListener(new SketchThicknessClickListener(this));
		}

		// The default is thicknessValues[1] truncated to int. A button is only matched when a
		// pixel value is whole. For example, 5 dp at density 1.5 is 7.5, the default becomes 7,
		// nothing matches, and index 1 is selected by the fallback anyway.
		int defaultThickness = getToolboxPref(this, KEY_THICKNESS_PREF, (int) thicknessValues[1]);
		strokeWidth = defaultThickness;
		
		int pref = thicknessButtonIds[1];
		for (int a = 0; a < thicknessValues.length; a++) {
			if (strokeWidth == thicknessValues[a]) {
				pref = thicknessButtonIds[a];
				break;
			}
		}
		
		View selectedTool = findViewById(pref);
		if (selectedTool != null) {
			selectedTool.setSelected(true);
		}
		
		Log.i(TAG,"curThickness: "+strokeWidth);
		sketchView.setPaintStrokeWidth(strokeWidth);
		
	}
	
	/**
	 * With storage unmounted it only shows a toast and does not finish. Otherwise it always
	 * finishes, whether saving worked or not.
	 */
	public static void saveSketch(NewSketchActivity activity, String filePath){
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(activity, R.string.sd_card_is_not_available, Toast.LENGTH_SHORT).show();
		}
		else{
			try {
				Log.d(TAG, "saveToSD: filePath : "+filePath);
				
				if(activity.sketchView != null){
					// Strips every ".imgbak" so a backup path maps back to the base name;
					// "a/b.jpg.imgbak" becomes "a/b.jpg".
					String sketchPath = filePath.replace(".imgbak", "");
					boolean result = true;
					if(!filePath.contains("UNKNOWN_FORM_ID")){
						// Paths without UNKNOWN_FORM_ID get a new media path from AppUtils, tagged
						// D for drawing, P for image and S otherwise.
						String sketchTypePref= activity.sketchType.equals("sketch_type_drawing")?"D":(activity.sketchType.equals("sketch_type_image")?"P":"S");
						sketchPath = AppUtils.instance.getNewMediaFilePath(activity, sketchPath, sketchTypePref);
					}
					// Kept in the field so recycleBitmap can release it once it is written.
					activity.bitmap = activity.sketchView.getBitmap();
					result = SketchView.saveBitmap(sketchPath, activity.bitmap);
					Intent i = new Intent();
					i.putExtra("sketching_result", sketchPath);
					// RESULT_OK is set only when saveBitmap reports success.
					if (result) {
						activity.setResult(RESULT_OK, i);
					}
						
					activity.recycleBitmap();
					String actionName = "SKETCH";
					if (result ==true){
						if(activity.lastActions != null){
							// The old action is looked up by the incoming file's name, and the new
							// one is stored under the saved file's name. CAPTURE becomes
							// CAPTURE_SKETCH, SELECT becomes SELECT_SKETCH, and anything else
							// becomes SKETCH.
							String lastAction = (String) activity.lastActions.get(new File(filePath).getName());
							if ("CAPTURE".equals(lastAction)) {
								actionName = "CAPTURE_SKETCH";
							} else if ("SELECT".equals(lastAction)) {
								actionName = "SELECT_SKETCH";
							}		
							Log.d(TAG, "Last Action : "+actionName);
							File file = new File(sketchPath);
							activity.lastActions.put(file.getName(), actionName);
							try {						
								// The whole map is rewritten with Java serialization into the
								// saved file's folder, where onCreate will look for it next time.
								FileOutputStream fos = new FileOutputStream(new File(file.getParentFile(), "ImageWidgetLastAction"));
								ObjectOutputStream ous = new ObjectOutputStream(fos);
								ous.writeObject(activity.lastActions);
								ous.close();
								Log.d(TAG, "Save object successful!");
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					ImageUtils.BitmapInfo bmInfo = activity.bitmapInfo;
					// Copies location, time and author tags from the source image onto the saved
					// file. A failure here is only logged, so the save still counts as done.
					if (bmInfo != null && bmInfo.exif != null) {
						try {
							Log.i(TAG, "saveToSD - set location data :" + sketchPath);
							ExifInterface file_exif = activity.bitmapInfo.exif;
							ExifInterface exif = new ExifInterface(sketchPath);
							exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, file_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
							exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, file_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
							exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, file_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
							exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, file_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
							exif.setAttribute(ExifInterface.TAG_DATETIME, file_exif.getAttribute(ExifInterface.TAG_DATETIME));

							// Include altitude data
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, file_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, file_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
							exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, file_exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
							exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, file_exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));

							// Include custom data
							exif.setAttribute(ExifInterface.TAG_ARTIST, file_exif.getAttribute(ExifInterface.TAG_ARTIST));
							exif.setAttribute(ExifInterface.TAG_COPYRIGHT, file_exif.getAttribute(ExifInterface.TAG_COPYRIGHT));
							exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, file_exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
							exif.setAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR, file_exif.getAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR));
								
							exif.saveAttributes();
							Log.i(TAG, "saveToSD - set location data :" + exif.toString());
						
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, activity.getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();			
				Toast.makeText(activity, activity.getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
			}
			activity.finish();									
        }
    }
		
	/**
	 * The stored int is a view id, an ARGB color or a pixel thickness,
	 * depending on the key.
	 */
	public static int getToolboxPref(Context context, String key, int defaultItem) {
		SharedPreferences settings = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
		Log.d(TAG, "getSketchToolboxItem: " + key + " DefaultValue: " + defaultItem);
		
		if (settings.contains(key)) {
			Log.d(TAG, "getSketchToolboxItem: " + key + " Value: " + settings.getInt(key, defaultItem));
			return settings.getInt(key, defaultItem);
		}
		
		return defaultItem;
	}
	
	/**
	 * commit writes synchronously, so a getToolboxPref call that follows sees the new value.
	 */
	public static void setToolboxPref(Context context, String key, int valueId) {
		SharedPreferences settings = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(key, valueId);
		edit.commit();
	}

    /**
     * Under the lock, it removes the listeners and disables all three buttons so later taps do
     * nothing. It then frees the bitmap and finishes without setting a result.
     */
    static class CancelClickListener implements View.OnClickListener {
        final NewSketchActivity activity;
        final Button clearButton;
        final Button doneButton;
        final Button cancelButton;

        public CancelClickListener(final NewSketchActivity activity, final Button doneButton, final Button cancelButton, final Button clearButton) {
            this.activity = activity;
            this.doneButton = doneButton;
            this.cancelButton = cancelButton;
            this.clearButton = clearButton;
        }

        @Override
        public void onClick(final View view) {
            synchronized (this.activity.lock) {
                this.doneButton.setOnClickListener((View.OnClickListener)null);
                this.cancelButton.setOnClickListener((View.OnClickListener)null);
                this.clearButton.setOnClickListener((View.OnClickListener)null);
                this.doneButton.setEnabled(false);
                this.cancelButton.setEnabled(false);
                this.clearButton.setEnabled(false);
                this.activity.recycleBitmap();
                this.activity.finish();
            }
        }
    }

    /**
     * Restarts the sketch from a fresh base image, then resets the tools.
     */
    static class ClearClickListener implements View.OnClickListener {
        final NewSketchActivity activity;
        final Button clearButton;
        final Button doneButton;
        final Button cancelButton;

        public ClearClickListener(final NewSketchActivity activity, final Button doneButton, final Button cancelButton, final Button clearButton) {
            this.activity = activity;
            this.doneButton = doneButton;
            this.cancelButton = cancelButton;
            this.clearButton = clearButton;
        }

        @Override
        public void onClick(final View view) {
            synchronized (this.activity.lock) {
                // The buttons stay disabled while the view is rebuilt and are re-enabled later by
                // ButtonsEnabler or by the early return below.
                this.doneButton.setEnabled(false);
                this.cancelButton.setEnabled(false);
                this.clearButton.setEnabled(false);
                if (this.activity.sketchView != null) {
                    String instancePath = this.activity.instancePath;
                    int none = ImageWidget.NONE;
                    final String backupPath = ImageWidget.getBackupPath(instancePath.replace(".imgbak", ""));
                    final FrameLayout frameLayout = (FrameLayout)this.activity.findViewById(R.id.sketch_container);
                    // For photo-style types, ImageWidget creates a backup of the original when
                    // none exists yet, and that backup becomes the new base.
                    if (!this.activity.sketchType.equals("sketch_type_drawing") && !this.activity.sketchType.equals("sketch_type_signature")) {
                        if (!new File(backupPath).exists()) {
                            ImageWidget.createBackupImage(this.activity.instancePath);
                        }
                    }
                    else {
                        // When a default image exists, the choice is handed to dialog 1 and the
                        // buttons are re-enabled at once, since this return skips the delayed
                        // enabler.
                        if (new File(this.activity.defaultImage).exists()) {
                            this.activity.showDialog(1);
                            this.doneButton.setEnabled(true);
                            this.cancelButton.setEnabled(true);
                            this.clearButton.setEnabled(true);
                            return;
                        }
                        final FrameLayout frameLayout2 = (FrameLayout)this.activity.findViewById(R.id.preview);
                        // Otherwise a blank the size of the preview's content area is written to
                        // the backup path. Only the file is needed, so the in-memory copy is
                        // recycled.
                        final Bitmap blankBitmap = this.activity.createBlankBitmap(frameLayout2.getWidth() - frameLayout2.getPaddingLeft() - frameLayout2.getPaddingRight(), frameLayout2.getHeight() - frameLayout2.getPaddingTop() - frameLayout2.getPaddingBottom(), backupPath);
                        if (blankBitmap != null) {
                            blankBitmap.recycle();
                        }
                        else {
                            final int[] ids = NewSketchActivity.toolboxButtonIds;
                            Log.e("NewSketchActivity", "clearButton onClick : cannot create blank image !");
                        }
                    }
                    // The activity now edits the backup file, and bitmapInfo is refreshed before
                    // createSketchView reads it.
                    this.activity.instancePath = backupPath;
                    this.activity.bitmapInfo = ImageUtils.getBitmapInfo(backupPath);
                    frameLayout.removeView((View)this.activity.sketchView);
                    this.activity.recycleBitmap();
                    // The old view is removed and the bitmap freed first, so only one SketchView
                    // sits in the container.
                    this.activity.sketchView = this.activity.createSketchView();
                    frameLayout.addView((View)this.activity.sketchView);
                    this.activity.addSketchView((FrameLayout)this.activity.findViewById(R.id.preview));
                }
                // Signatures have no toolbox to reset.
                if (!this.activity.sketchType.equals("sketch_type_signature")) {
                    NewSketchActivity.resetToolboxState(this.activity);
                }
                // Buttons come back after 500 ms, which gives the rebuilt view time before the
                // next tap.
                view.postDelayed((Runnable)new ButtonsEnabler(this), 500L);
            }
        }
    }

    /**
     * Re-enables the three buttons held by the given ClearClickListener.
     */
    static class ButtonsEnabler implements Runnable {
        final ClearClickListener listener;

        public ButtonsEnabler(final ClearClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            this.listener.doneButton.setEnabled(true);
            this.listener.cancelButton.setEnabled(true);
            this.listener.clearButton.setEnabled(true);
        }
    }
}
