/*
 * Hosts a drawing surface over an image file named by the "instancepath" intent extra. The
 * "sketch_type" extra picks one of three modes: signature, drawing with colour and thickness
 * toolboxes, or marking up an existing image. onCreate reads the extras, loads a per-folder map of
 * last actions and chooses the layout and screen orientation, then builds a SketchSurface through
 * createDrawView and wires the Done, Cancel and Clear buttons. Clear points instancePath at a
 * backup or blank file and rebuilds the surface. Done goes through finishWithResult, which writes
 * the strokes or copies the source to a new media path and returns that path as
 * "sketching_result". Each surface gets a reference to this activity.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.sketch.SketchSurface;
import com.renvorio.doforms.android.activities.sketch.style.StyleRegistry;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;

import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SketchActivity extends DoFormsBaseActivity {
	// Path of the image being edited. Clear and the clear dialog replace it with a backup or blank
	// file, and after recreation it is restored from the saved state under "instance path".
	public String instancePath = "";
	// Bitmap that saveBitmap encodes and releaseResources recycles. finishWithResult fills it from
	// the draw thread just before saving.
	public Bitmap bitmap = null;
	// Monitor held by the Done, Cancel and Clear handlers, so that button teardown and surface
	// rebuilds run one at a time.
	public final Object lock = new Object();
	public ImageUtils.BitmapInfo bitmapInfo;
	public SketchSurface drawView;
	public String sketchType;
	public String defaultImagePath = "";
	// Points taken from the surface on pause and on Done, and handed back in onResume.
	// finishWithResult uses a null or empty list to choose between copying the source file and
	// encoding the drawing.
	public ArrayList drawedPoints;
	// Pen colour applied to each drawing-mode surface in createDrawView. The colour buttons change
	// it, so a rebuilt surface keeps the choice.
	public int color = Color.parseColor("#000000"); // default set BLACK
	// Stroke width applied to drawing-mode surfaces. A thickness button click replaces it with
	// that button's entry from strokeWidths.
	public float thickness = 10; // default set Small pen
	// Palette kept in step with colorButtonIds, so button i paints and selects colorValues[i].
	// Index 6 is black, which matches the default color.
	public static final int[] colorValues = { Color.parseColor("#FF0000"), //$NON-NLS-2$
			Color.parseColor("#FFFF00"), Color.parseColor("#00FF00"), Color.parseColor("#00FFFF"),
			Color.parseColor("#0000FF"), Color.parseColor("#FF00FF"), Color.parseColor("#000000"),
			Color.parseColor("#FFFFFF")//$NON-NLS-2$
	};

	public static final int[] colorButtonIds = { R.id.color_1_buton, R.id.color_2_buton, R.id.color_3_buton,
			R.id.color_4_buton, R.id.color_5_buton, R.id.color_6_buton, R.id.color_7_buton, R.id.color_8_buton };

	// Width for each thickness button, in the same order as thicknessButtonIds. In drawing mode
	// onCreate overwrites this static array with four resource integers, so later instances see
	// the resource values.
	public static float[] strokeWidths = { 10, 20, 30, 40 };

	public static final int[] thicknessButtonIds = { R.id.small_buton, R.id.medium_button, R.id.large_button,
			R.id.very_large_button };

	// Pauses the draw thread, then writes bitmap as a PNG in the background. On the main thread it
	// returns the path as "sketching_result", releases resources and finishes.
	public class SaveTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... arg0) {
			drawView.getDrawThread().pauseDrawing();
			String resultPath = instancePath;
			// A path naming the D_Tmp.jpg or S_Tmp.jpg temp files is written in place. Any other
			// path gets a fresh media path from AppUtils with type "P".
			if (!resultPath.contains("D_Tmp.jpg") && !instancePath.contains("S_Tmp.jpg"))
				resultPath = AppUtils.instance.getNewMediaFilePath(SketchActivity.this, instancePath, "P");
			saveBitmap(resultPath, bitmap);
			return resultPath;
		}

		@Override
		public void onPostExecute(String result) {
			int resultCode = RESULT_OK;

			Intent retIntent = new Intent();
			retIntent.putExtra("sketching_result", result);
			setResult(resultCode, retIntent);
			releaseResources();
			finish();
		}

		private SaveTask() {
		}
	}

	// Returns true only when external storage is in the MEDIA_MOUNTED state, and shows a short
	// toast otherwise. The load paths and finishWithResult return early on false.
	public final boolean isStorageMounted() {
		boolean ret = true;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ret = false;
			Toast.makeText(this, R.string.sd_card_is_not_available, Toast.LENGTH_SHORT).show();
		}
		return ret;
	}

	// Runs before every finish and before each surface rebuild. This keeps the old draw thread's
	// bitmap, its path list and the shared static touch handler from carrying state into the next
	// surface.
	public final void releaseResources() {
		if (drawView != null) {
			drawView.getDrawThread().cleanupBitmap();
			SketchSurface.touchHandler.reset();
			drawView.paths.clear();
		}
		// drawView is set to null even if it was already null. Any later use needs a new surface
		// from createDrawView first.
		drawView = null;
		try {
			if (bitmap != null)
				bitmap.recycle();
		} finally {
			bitmap = null;
		}
	}

	// Encodes the bitmap as a PNG at quality 100 into saveFilePath and returns true. It returns
	// false for a null bitmap or on any exception, which is logged by its message only.
	public final boolean saveBitmap(String saveFilePath, Bitmap bitmap) {
		// fails fast when the drawing surface is gone
		drawView.getClass();
		try {
			if (bitmap != null) {
				FileOutputStream stream = new FileOutputStream(saveFilePath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				SketchSurface.touchHandler.reset();
				stream.flush();
				stream.close();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e("saveBitmap", e.getMessage());
			return false;
		}
	}

	// Decodes instancePath for a view of the given size. An existing file is used at full size
	// unless forceReload is set. Otherwise an UNKNOWN_FORM_ID path gets a blank image if the file
	// is missing, and any other path gets a scaled decode. The stored rotation is applied last.
	// Returns null when storage is not mounted or when decoding fails.
	public final Bitmap getSavedBitmap(int viewWidth, int viewHeight) {
		if (!isStorageMounted())
			return null;
		Bitmap ret = null;
		ImageUtils.BitmapInfo bi = ImageUtils.getBitmapInfo(instancePath);
		// The product is negative only when the view and the image disagree on orientation.
		// Example: a 1080x1920 view gives -840, a 4000x3000 image gives 1000, the product is
		// negative, so the target becomes 1920x1080. Signatures keep the view's orientation.
		if ((viewWidth - viewHeight) * (bi.width - bi.height) < 0
				&& !("sketch_type_signature".equalsIgnoreCase(sketchType))) {
			// swap width and height to match the image orientation
			viewWidth ^= viewHeight;
			viewHeight ^= viewWidth;
			viewWidth ^= viewHeight;
		}
		try {
			Log.i("SketchActivity", "getSavedBitmap bitmapPath :" + instancePath);
			if (!drawView.forceReload && new File(instancePath).exists()) {
				ret = BitmapFactory.decodeFile(instancePath);
			} else {

				if (instancePath.contains("UNKNOWN_FORM_ID")) {
					File f = new File(instancePath);
					if (!f.exists()) {
						ret = createBlankImage(viewWidth, viewHeight, instancePath);
					} else {
						ret = ImageUtils.decodeScaledBitmap(bi, viewWidth, viewHeight);
					}
					// finish only schedules the close, so a null bitmap is still returned to the
					// caller after the toast.
					if (ret == null) {
						Log.e("SketchActivity", "getSavedBitmap bitmap = null !");
						Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
						finish();
					}
				} else
					ret = ImageUtils.decodeScaledBitmap(bi, viewWidth, viewHeight);
			}

			// rotateBitmap may return the same instance. Only a different bitmap replaces ret, and
			// the old one is then recycled to free its pixels.
			if (ret != null && bi.rotation != 0) {
				Bitmap sref = ImageWidget.rotateBitmap(ret, bi.rotation);
				if (sref != ret) {
					ret.recycle();
					ret = sref;
				}
			}
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
			finish();
		}

		return ret;
	}

	// Loads instancePath through AppUtils without scaling. Returns null when storage is not
	// mounted. On failure it shows a save-related toast and finishes.
	public final Bitmap loadBitmap() {
		if (!isStorageMounted())
			return null;
		Bitmap ret = null;

		try {
			ret = AppUtils.instance.loadBitmapFromFile(instancePath);
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
			Toast.makeText(this, getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(this, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
			finish();
		}

		return ret;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		Log.i("SketchActivity", "onRetainNonConfigurationInstance");
		if (drawView != null) {
			return drawView.getDrawedPoints();
		}
		return null;
	}

	// Maps an image file name to a String action, read from the "ImageWidgetLastAction" file
	// beside the instance. It stays null when that file is missing or unreadable. finishWithResult
	// moves an entry to the new file's name.
	public HashMap lastActions;

	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		if (intent != null) {
			instancePath = intent.getStringExtra("instancepath");
			File instanceFolder = new File(instancePath).getParentFile();
			if (instanceFolder != null && instanceFolder.exists() && instanceFolder.isDirectory()) {

				File objPathFile = new File(instanceFolder, "ImageWidgetLastAction");
				// Any read failure, including a rejected class, is only printed, and lastActions
				// stays null.
				if (objPathFile != null && objPathFile.exists() && objPathFile.isFile()) {
					try {
						Object o = readLastActions(objPathFile);
						lastActions = (HashMap) o;
						Log.i("SketchActivity", "openLastActions lastActions: " + lastActions);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				Log.w("SketchActivity", "Invalid directory!");
			}
			// After recreation the saved path wins over the intent extra, because Clear may have
			// switched the activity to a backup file.
			if (savedInstanceState != null) {
				instancePath = savedInstanceState.getString("instance path");
			}
			// Supplies the width, height and rotation used to choose the orientation, and is
			// passed on to the surface.
			bitmapInfo = ImageUtils.getBitmapInfo(instancePath);
			if (intent.hasExtra("default_image")) {
				defaultImagePath = intent.getStringExtra("default_image");
			}
			sketchType = intent.getStringExtra("sketch_type");
			// sketchType must come from the intent, because equals is called on it directly.
			if (sketchType.equals("sketch_type_signature")) {
				AppUtils.instance.setActivityContentView(this, R.layout.sketch_layout);
				AppUtils.instance.setTitleText(this, getString(R.string.signature));
			} else if (sketchType.equals("sketch_type_drawing")) {
				AppUtils.instance.setActivityContentView(this, R.layout.sketch_layout_with_toolbox);
				AppUtils.instance.setTitleText(this, getString(R.string.sketch));

				// The resource values replace the static defaults before the thickness loop below
				// captures them.
				strokeWidths = new float[] { getResources().getInteger(R.integer.sketch_toolbox_thickness_small),
						getResources().getInteger(R.integer.sketch_toolbox_thickness_medium),
						getResources().getInteger(R.integer.sketch_toolbox_thickness_large),
						getResources().getInteger(R.integer.sketch_toolbox_thickness_very_large), };

				View colorToolbox = findViewById(R.id.line_color_toolbox);
				colorToolbox.setVisibility(View.VISIBLE);
				final View lineThicknessToolbox = findViewById(R.id.line_thickness_toolbox);
				lineThicknessToolbox.setVisibility(View.VISIBLE);

				for (int i = 0; i < colorButtonIds.length; i++) {
					// Each button's listener and shapes capture their own final colour.
					final int colorValue = colorValues[i];

					View resetBtn = (Button) findViewById(colorButtonIds[i]);
					// Unselected look: filled with the colour and given a 6px black border. The
					// selected look differs only in the border colour.
					Shape unSelShape = new Shape() {
						@Override
						public void draw(Canvas canvas, Paint paint) {
							float w = this.getWidth();
							float h = this.getHeight();
							paint.setStrokeWidth(0);
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(colorValue);
							canvas.drawRect(0, 0, w, h, paint);

							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(6);
							paint.setColor(Color.BLACK);
							canvas.drawRect(0, 0, w, h, paint);
						}
					};

					Shape selShape = new Shape() {
						@Override
						public void draw(Canvas canvas, Paint paint) {
							float w = this.getWidth();
							float h = this.getHeight();
							paint.setStrokeWidth(0);

							paint.setStyle(Paint.Style.FILL);
							paint.setColor(colorValue);
							canvas.drawRect(0, 0, w, h, paint);

							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(6);
							paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
							canvas.drawRect(0, 0, w, h, paint);
						}
					};
					if (resetBtn != null) {
						StateListDrawable bg = new StateListDrawable();
						// StateListDrawable uses the first state set that matches. The selected
						// entry must be added before the empty catch-all set, or the catch-all
						// would always win.
						bg.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(selShape));
						bg.addState(new int[] {}, new ShapeDrawable(unSelShape));
						resetBtn.setBackgroundDrawable(bg);

						resetBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Updates both the field, so a rebuilt surface keeps the colour,
								// and the live surface. Clearing every button before selecting v
								// leaves exactly one button with the selected border.
								SketchActivity.this.color = colorValue;
								drawView.setColor(colorValue);

								for (int i = 0; i < colorButtonIds.length; i++)
									((Button) findViewById(colorButtonIds[i])).setSelected(false);

								v.setSelected(true);
							}
						});
					}

				}
				// Index 6 is black, matching the initial color field.
				findViewById(colorButtonIds[6]).setSelected(true);

				for (int i = 0; i < thicknessButtonIds.length; i++) {
					// Each thickness button captures its own width, both for its preview line and
					// for its click.
					final float strokeWidth = strokeWidths[i];
					View resetBtn = (Button) findViewById(thicknessButtonIds[i]);
					Shape unSelShape = new Shape() {
						@Override
						public void draw(Canvas canvas, Paint paint) {
							float w = this.getWidth();
							float h = this.getHeight();
							paint.setStrokeWidth(0);

							paint.setStyle(Paint.Style.FILL);
							paint.setColor(Color.parseColor("#DCDCDC"));
							canvas.drawRect(0, 0, w, h, paint);

							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(6);
							paint.setColor(Color.BLACK);
							canvas.drawRect(0, 0, w, h, paint);

							// Draws a vertical line inset 8px at the top and bottom, at the
							// button's own stroke width, as a preview of the pen size.
							paint.setColor(Color.parseColor("#F0000000"));
							paint.setStrokeWidth(strokeWidth);
							canvas.drawLine(w / 2f, 8, w / 2f, h - 8, paint);
						}
					};

					Shape selShape = new Shape() {
						@Override
						public void draw(Canvas canvas, Paint paint) {
							float w = this.getWidth();
							float h = this.getHeight();
							paint.setStrokeWidth(0);

							paint.setStyle(Paint.Style.FILL);
							paint.setColor(Color.parseColor("#DCDCDC"));
							canvas.drawRect(0, 0, w, h, paint);

							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(6);
							paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
							canvas.drawRect(0, 0, w, h, paint);

							paint.setColor(Color.parseColor("#F0000000"));
							paint.setStrokeWidth(strokeWidth);
							canvas.drawLine(w / 2f, 8, w / 2f, h - 8, paint);
						}
					};
					if (resetBtn != null) {
						StateListDrawable bg = new StateListDrawable();
						bg.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(selShape));
						bg.addState(new int[] {}, new ShapeDrawable(unSelShape));
						resetBtn.setBackgroundDrawable(bg);
						resetBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								SketchActivity.this.thickness = strokeWidth;
								drawView.setStrokeWidth(SketchActivity.this.thickness);

								for (int i = 0; i < thicknessButtonIds.length; i++)
									((Button) findViewById(thicknessButtonIds[i])).setSelected(false);

								v.setSelected(true);
							}
						});

					}
				}
				findViewById(thicknessButtonIds[0]).setSelected(true);
			} else {
				AppUtils.instance.setActivityContentView(this, R.layout.sketch_layout);
				AppUtils.instance.setTitleText(this, getString(R.string.sketch));
			}
		}

		Log.i("SketchActivity", "onCreate - bmInfo:" + bitmapInfo);
		// An explicit request_orientation extra overrides the image-based choice below.
		if (getIntent().hasExtra("request_orientation")) {
			setRequestedOrientation(getIntent().getIntExtra("request_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

		} else {
			int rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			if (bitmapInfo != null) {
				int imageRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				// Landscape is chosen only for an image wider than tall whose stored rotation is
				// not 90 or 270. For example, a 4000x3000 image with rotation 90 stays portrait.
				if ((bitmapInfo.width > bitmapInfo.height) && !(bitmapInfo.rotation == 90 || bitmapInfo.rotation == 270))
					imageRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				if ("sketch_type_signature".equals(sketchType)) {
					// small signatures stay in portrait
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// On a 1080x1920 display the limit is min(1080, 1970) = 1080. A 1200px-wide
					// signature follows imageRotation, while an 800px one stays portrait.
					int width = Math.min(dm.widthPixels, dm.heightPixels + 50);
					if (bitmapInfo.width > width) {
						rotation = imageRotation;
					}
				} else {
					rotation = imageRotation;
				}
			}
			setRequestedOrientation(rotation);
		}
		if (savedInstanceState != null) {
			instancePath = savedInstanceState.getString("instance path");
		}

		// The surface is built only after instancePath and bitmapInfo are settled, because
		// createDrawView passes both sketchType and bitmapInfo to it.
		drawView = createDrawView();
		((FrameLayout) findViewById(R.id.preview)).addView(drawView);

		final Button doneButton = (Button) findViewById(R.id.doneButton);
		final Button cancelButton = (Button) findViewById(R.id.cancelButton);
		final Button clearButton = (Button) findViewById(R.id.clearButton);

		// Listeners are removed and the buttons disabled while holding the lock, so a second tap
		// cannot act on released resources. No result is set, so the caller receives the Android
		// default RESULT_CANCELED.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (lock) {
					doneButton.setOnClickListener(null);
					cancelButton.setOnClickListener(null);
					clearButton.setOnClickListener(null);

					doneButton.setEnabled(false);
					cancelButton.setEnabled(false);
					clearButton.setEnabled(false);
					releaseResources();
					SketchActivity.this.finish();
				}
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (lock) {
					doneButton.setEnabled(false);
					cancelButton.setEnabled(false);
					clearButton.setEnabled(false);

					if (drawView != null) {
						// The clear target is instancePath with ".imgbak" removed, then mapped
						// through getBackupPath.
						String saveBitmapPath = instancePath.replace(".imgbak", "");
						saveBitmapPath = ImageWidget.getBackupPath(saveBitmapPath);
						FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
						// For drawing and signature modes, an existing default image opens dialog
						// 1 so the user can choose. Otherwise a blank image sized to the preview's
						// inner area is written to the target, and the returned bitmap is recycled
						// because only the file is needed.
						if (sketchType.equals("sketch_type_drawing") || sketchType.equals("sketch_type_signature")) {
							File defaultImage = new File(defaultImagePath);
							if (defaultImage.exists()) {
								showDialog(1);
								doneButton.setEnabled(true);
								cancelButton.setEnabled(true);
								clearButton.setEnabled(true);
								return;
							} else {
								int width = preview.getWidth() - preview.getPaddingLeft() - preview.getPaddingRight();
								int height = preview.getHeight() - preview.getPaddingTop() - preview.getPaddingBottom();
								Bitmap bm = createBlankImage(width, height, saveBitmapPath);
								if (bm != null) {
									bm.recycle();
									bm = null;
								} else {
									Log.e("SketchActivity", "clearButton onClick : cannot create blank image !");
								}
							}

						} else if (!(new File(saveBitmapPath).exists())) {
							ImageWidget.createBackupImage(instancePath);
						}

						instancePath = saveBitmapPath;
						bitmapInfo = ImageUtils.getBitmapInfo(instancePath);
						// The old view is removed and released before a new one is created, so
						// only one draw thread holds a bitmap.
						preview.removeView(drawView);

						releaseResources();
						drawView = createDrawView();
						preview.addView(drawView);
					}
				}
				// Buttons are re-enabled 500ms later whatever the outcome, and outside the lock.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						doneButton.setEnabled(true);
						cancelButton.setEnabled(true);
						clearButton.setEnabled(true);
					}
				}, 500);// release after 0.5s
			}
		});

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (lock) {
					doneButton.setOnClickListener(null);
					cancelButton.setOnClickListener(null);
					clearButton.setOnClickListener(null);

					doneButton.setEnabled(false);
					cancelButton.setEnabled(false);
					clearButton.setEnabled(false);

					drawedPoints = drawView.getDrawedPoints();
					Log.i("SketchActivity", "onClick DONE isEmpty:" + (drawedPoints != null ? drawedPoints.isEmpty() : "null")
							+ ", sketchType:" + sketchType + ", bitmapPath:" + instancePath);

					// An untouched, non-image sketch on an UNKNOWN_FORM_ID or ".imgbak" path
					// returns "blank_result" with an empty string instead of saving anything.
					if ((drawedPoints != null && drawedPoints.isEmpty())
							&& !sketchType.equals("sketch_type_image")) {
						if (instancePath.contains("UNKNOWN_FORM_ID")
								|| instancePath.contains(".imgbak")) {
							Intent retIntent = new Intent();
							retIntent.putExtra("blank_result", "");
							int resultCode = RESULT_OK;
							setResult(resultCode, retIntent);
							releaseResources();
							finish();
							return;
						}

					}

					String saveBitmapPath = instancePath.replace(".imgbak", "");
					saveBitmapPath = ImageWidget.getBackupPath(saveBitmapPath);

					// In image mode, a backup of the original is made before saving if none
					// exists.
					if (!(new File(saveBitmapPath).exists()) && !sketchType.equals("sketch_type_drawing")
							&& !sketchType.equals("sketch_type_signature"))
						ImageWidget.createBackupImage(instancePath);

					finishWithResult(SketchActivity.this, instancePath);

				}
			}
		});

	}

	// Reads one serialized object. Any class descriptor other than HashMap or String is rejected
	// with InvalidClassException. The stream is closed in finally, even when reading fails.
	private static Object readLastActions(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name))
					throw new InvalidClassException(name, "Unexpected class");
				return super.resolveClass(desc);
			}
		};
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	// Saves the result to a new media path, sets it as "sketching_result" and finishes. It returns
	// without finishing when storage is not mounted. Any other path, including a caught error,
	// reaches context.finish.
	public static void finishWithResult(SketchActivity context, String resultPath) {
		try {
			if (!context.isStorageMounted())
				return;
			int resultCode = RESULT_OK;
			if (context.drawView != null) {
				String saveBitmapPath = resultPath.replace(".imgbak", "");
				// UNKNOWN_FORM_ID paths keep the stripped path. Other paths get a new media path
				// typed by mode: "S" for signature, "D" for drawing and "P" for image.
				if (!resultPath.contains("UNKNOWN_FORM_ID")) {
					String type = "S";
					if (context.sketchType.equals("sketch_type_drawing"))
						type = "D";
					else if (context.sketchType.equals("sketch_type_image"))
						type = "P";
					saveBitmapPath = AppUtils.instance.getNewMediaFilePath(context, saveBitmapPath, type);

				}

				// The draw thread is stopped before the points and bitmap are read, so the bitmap
				// no longer changes while it is written.
				context.drawView.getDrawThread().stopDrawing();
				context.drawedPoints = context.drawView.getDrawedPoints();
				boolean success = false;
				// With no strokes, the source file is copied byte for byte instead of being
				// re-encoded. Otherwise the thread's bitmap is saved as a PNG.
				if (context.drawedPoints == null || context.drawedPoints.isEmpty()) {
					File srcFile = new File(resultPath);
					File dstFile = new File(saveBitmapPath);
					success = FileUtils.copyFile(srcFile, dstFile);
				} else {
					context.bitmap = context.drawView.getDrawThread().getBitmap();
					success = context.saveBitmap(saveBitmapPath, context.bitmap);
				}

				Intent retIntent = new Intent();
				retIntent.putExtra("sketching_result", saveBitmapPath);
				// The result is set before releaseResources clears drawView, whether or not the
				// copy or save succeeded. success only controls the last-action update below.
				context.setResult(resultCode, retIntent);
				context.releaseResources();

				// The entry is re-keyed from the old file name to the new one. For example,
				// ".../x.jpg.imgbak" looks up "x.jpg". The whole map is then rewritten to
				// ImageWidgetLastAction in the new file's folder.
				if (success && context.lastActions != null) {
					String key = resultPath.replace(".imgbak", "");
					File f = new File(key);
					String action = (String) context.lastActions.remove(f.getName());
					Log.d("SketchActivity", "Last Action : " + action);
					if (action != null) {
						f = new File(saveBitmapPath);
						context.lastActions.put(f.getName(), action);
						try {
							File oFile = new File(f.getParentFile(), "ImageWidgetLastAction");
							FileOutputStream fos = new FileOutputStream(oFile);
							ObjectOutputStream oos;
							oos = new ObjectOutputStream(fos);
							oos.writeObject(context.lastActions);
							oos.close();
							Log.d("SketchActivity", "Save object successful!");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
		}
		context.finish();
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Log.i("SketchActivity", "onCreateDialog id:" + id);
		Dialog dialog = null;
		switch (id) {
		case 1:
			// The item list is built once and kept in dialogItems for later dialogs.
			if (dialogItems == null) {
				dialogItems = new ArrayList();
				dialogItems.add(getString(R.string.clear_default_image));
				dialogItems.add(getString(R.string.clear_blank_image));
			}

			final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, dialogItems);

			final Dialog mMenuDialog = new Dialog(this, android.R.style.Theme_Dialog);
			mMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
			mMenuDialog.setTitle(getString(R.string.clear));
			mMenuDialog.setCancelable(true);
			mMenuDialog.setCanceledOnTouchOutside(true);
			mMenuDialog.show();

			ListView listView = (ListView) mMenuDialog.findViewById(R.id.dialoglist);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					try {
						mMenuDialog.dismiss();
						// The chosen item is matched by its text against the two resource strings
						// to decide which action to take.
						Object o = dialogItems.get(arg2);
						if (o == null)
							return;
						String newPath = instancePath.replace(".imgbak", "");
						newPath = ImageWidget.getBackupPath(newPath);
						FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
						File defaultImage = new File(defaultImagePath);

						if (o.equals(SketchActivity.this.getResources().getString(R.string.clear_default_image))) {
							// The default image is copied to the backup path. On success, the
							// orientation is recomputed with the same rule as onCreate and the
							// surface is rebuilt. On failure, the path and surface are left
							// unchanged.
							if (FileUtils.copyFile(defaultImage, new File(newPath))) {
								Log.i("SketchActivity", "Success to copy " + defaultImage.getAbsolutePath() + " --> " + newPath);
								instancePath = newPath;
								bitmapInfo = ImageUtils.getBitmapInfo(instancePath);

								if (bitmapInfo != null) {
									int rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
									if ((bitmapInfo.width > bitmapInfo.height)
											&& !(bitmapInfo.rotation == 90 || bitmapInfo.rotation == 270))
										rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
									setRequestedOrientation(rotation);
								}

								preview.removeView(drawView);
								releaseResources();
								drawView = createDrawView();
								preview.addView(drawView);
							} else {
								Log.e("SketchActivity", "Failed to copy " + defaultImage.getAbsolutePath() + " --> " + newPath);
							}
						} else if (o.equals(SketchActivity.this.getResources().getString(R.string.clear_blank_image))) {
							int width = preview.getWidth() - preview.getPaddingLeft() - preview.getPaddingRight();
							int height = preview.getHeight() - preview.getPaddingTop() - preview.getPaddingBottom();
							// If the blank image cannot be made, this returns early and leaves
							// instancePath and the surface as they were.
							Bitmap bm = createBlankImage(width, height, newPath);
							if (bm != null) {
								bm.recycle();
								bm = null;
							} else {
								Log.e("SketchActivity", "clearButton onClick : cannot create blank image !");
								return;
							}
							instancePath = newPath;
							bitmapInfo = ImageUtils.getBitmapInfo(instancePath);

							preview.removeView(drawView);
							releaseResources();
							drawView = createDrawView();
							preview.addView(drawView);
						}
					} catch (Exception e) {
						Log.e("SketchActivity", e.toString());
					}

				}
			});
			dialog = mMenuDialog;
			break;
		}

		return dialog;
	}

	// Filled on first use by onCreateDialog.
	public ArrayList dialogItems = null;

	// Writes a white ARGB_8888 bitmap of the adjusted size as a JPEG at quality 100 to targetPath,
	// and returns it for the caller to recycle. On failure it shows a toast and finishes, and may
	// return null.
	public final Bitmap createBlankImage(int width, int height, String targetPath) {
		Bitmap bitmap = null;
		try {
			if (sketchType.equals("sketch_type_drawing")) {
				// Drawing mode shrinks each side by 10px.
				width -= 10;
				height -= 10;
			} else if (sketchType.equals("sketch_type_signature")) {
				// signature area keeps a 3:1 ratio
				width -= 20;
				height -= 20;
				// Example: a 1000x500 area becomes 980x480. Since 980 is not more than 1440, the
				// height becomes 326. A 1900x400 area becomes 1880x380, and 1880 exceeds 1140, so
				// the width becomes 1140.
				if (width > height * 3) {
					width = height * 3;
				} else {
					height = width / 3;
				}

			} else {
				width = 0;
				height = 0;
			}

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);

			FileOutputStream out = new FileOutputStream(targetPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
			finish();
		}
		return bitmap;
	}

	// Builds a surface with zero offset, unit scale, an empty path list, the shared static touch
	// handler and the current bitmapInfo. Image and signature modes use style 4116, with red ink
	// for images. Drawing mode uses 4113 with the current colour and thickness. Points retained
	// across a configuration change are restored last.
	public final SketchSurface createDrawView() {
		SketchSurface dv = new SketchSurface(this);
		dv.style = StyleRegistry.getStyle(StyleRegistry.currentId);
		dv.paths = new ArrayList();
		dv.offsetX = 0;
		dv.offsetY = 0;
		dv.scale = 1.0f;
		dv.running = false;
		dv.forceReload = false;
		dv.pressed = false;
		dv.activity = this;
		// The surface registers itself as its own SurfaceHolder callback, so it receives the
		// create, change and destroy events for its surface.
		dv.getHolder().addCallback(dv);
		dv.setFocusable(true);
		dv.setOnTouchListener(SketchSurface.touchHandler);
		dv.setBmInfo(bitmapInfo);
		if (sketchType.equals("sketch_type_image")) {
			dv.setStyle(StyleRegistry.getStyle(4116));
			dv.setColor(Color.RED);
		} else if (sketchType.equals("sketch_type_signature")) {
			dv.setStyle(StyleRegistry.getStyle(4116));
		} else {
			dv.setStyle(StyleRegistry.getStyle(4113));
			dv.setColor(this.color);
			dv.setStrokeWidth(this.thickness);

		}

		// Returns what onRetainNonConfigurationInstance gave before recreation, so strokes survive
		// rotation.
		Object o = getLastNonConfigurationInstance();
		if (o != null) {
			Log.i("SketchActivity", "surface.setDrawedPoints");
			dv.setDrawedPoints(((ArrayList) o));
		}
		return dv;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("instance path", instancePath);
	}

	@Override
	public final void onDestroy() {
		Log.i("SketchActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		Log.i("SketchActivity", "onPause");
		// Stops the surface and saves a snapshot of its points for onResume to restore.
		if (drawView != null) {
			drawView.running = false;
			drawedPoints = drawView.getDrawedPoints();
		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		Log.i("SketchActivity", "onResume");
		// Restores the points saved in onPause to the current surface.
		if (drawedPoints != null) {
			Log.i("SketchActivity", "onResume setDrawedPoints");
			drawView.setDrawedPoints(drawedPoints);
		}
		super.onResume();
	}

}
