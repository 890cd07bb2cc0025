package com.renvorio.doforms.android.tablet.activities;

import paths.StoragePaths;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.ImageUtils$BitmapInfo;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.j_2;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

import resources.ResourceLoader;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {

	public int currentIndex;
	public String exportPath;
	public Location lastLocation;
	public d_2 currentPrompt;
	public ProgressDialog progressDialog2;
	public LocationManager locationManager;
	public DebouncedClickListener formHelper;
	public final Hashtable elementMap = new Hashtable<>();

	public int printCopies;
	public boolean printing;
	public boolean isNextAction;
	
	public AlertDialog alertDialog, alertDialog2;

	public final View.OnClickListener clickListener;

	public final void exportFormViewToBitmaps(ViewGroup viewgroup, Vector vector) {
		Log.i("FormEntryTabletActivity", "exportFormViewToBitmaps "+viewgroup.getClass().getSimpleName());
		int i = 0;
		try{
			for(;i<viewgroup.getChildCount(); i++){
				View view = viewgroup.getChildAt(i);
				String str = null;
				if((view instanceof QuestionView) && ((QuestionView)view).getFormIndex()!=null) {
					str = ((QuestionView)view).getFormIndex().getReference().toString();
				}
				if(view instanceof FixedTableQuesionView){
					TableLayout tablelayout = (TableLayout)view.findViewById(R.id.table_body);
					ViewGroup viewgroup1 = (LinearLayout)view.findViewById(R.id.question_container);
					int j = viewgroup1.getPaddingTop();
					int i2 = viewgroup1.getPaddingBottom();
					if(j>0){
						// A square bitmap whose side equals the padding is exported, so the gap
						// becomes its own entry in the list. It is recycled once exported.
						Bitmap bitmap = Bitmap.createBitmap(j, j, android.graphics.Bitmap.Config.ARGB_8888);
						vector.add(exportBitmapToFile(viewgroup1, str+" [padding top]", bitmap, false));
						bitmap.recycle();
					}
					TextView textview = (TextView)view.findViewById(R.id.question_text);
					if(textview.getVisibility()==View.VISIBLE) {
						String[] question_image = exportViewToImages(textview, str);
						if(question_image!=null && question_image.length>0) vector.add(question_image[0]);
					}
					// Rows with no images stay null and are skipped below. Example: row A has 2
					// images and row B has 1, giving the order A0, B0, A1.
					String image_f[][] = new String[tablelayout.getChildCount()][];
					int max_col = 0;
					for(int j1=0; j1<tablelayout.getChildCount(); j1++){
						String[] currentRow = exportViewToImages((TableRow) tablelayout.getChildAt(j1), str);
						image_f[j1] = currentRow;
						max_col = Math.max(max_col, (currentRow!=null ? currentRow.length : 0));
					}
					// add the row images column by column
					for(int k=0;k<max_col;k++){
						for(int i1=0;i1<tablelayout.getChildCount();i1++) {
							if(image_f[i1]!=null && image_f[i1].length>k) {
								vector.add(image_f[i1][k]);
							}
						}
					}
					if(i2>0){
						Bitmap bitmap2 = Bitmap.createBitmap(i2, i2, android.graphics.Bitmap.Config.ARGB_8888);
						vector.add(exportBitmapToFile(viewgroup1, str+" [padding bottom]", bitmap2, false));
						bitmap2.recycle();
					}
				} else if(view instanceof ZebraPrintTableView){
					String[] question_image = exportViewToImages(view, str);
					if(question_image!=null) {
						for(String string : question_image) {
							vector.add(string);
						}
					}
					Log.i("FormEntryTabletActivity", "exportFormViewToBitmaps ZebraPrintView fileNames.size:"+vector.size()+((ViewGroup) view).getChildCount());
				} else if(view instanceof TabletRepeatQuestionView){
					Log.i("FormEntryTabletActivity", "exportFormViewToBitmaps name:"+str+", VISIBLE:"+(((TabletRepeatQuestionView)view).getVisibility()==View.VISIBLE));
					if(((TabletRepeatQuestionView)view).getVisibility()==View.VISIBLE){
						String[] question_image = exportViewToImages(view, str);
						if(question_image!=null) {
							for(String string : question_image) {
								vector.add(string);
							}
						}
					}
				} else if(view instanceof org.raltalor.collect.android.views.QuestionView){
					String[] question_image = exportViewToImages(view.findViewById(R.id.question_container), str);
					if(question_image!=null) {
						for(String string : question_image) {
							vector.add(string);
						}
					}
				} else if(view instanceof ViewGroup) {
					exportFormViewToBitmaps((ViewGroup) view, vector);
				}
			}
		} catch (Error e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final void refreshFacingsTables() {
		if(entryModel.e(entryModel.b)==FormEntryController.EVENT_QUESTION){
			String newStoreId = AppUtils.getStoreId(FormEntryActivity.formController);
			// storeId must be non-null here. Any change of store clears every repeat section.
			if(!storeId.equals(newStoreId)){
				deleteAllRepeatSections();
				storeId = newStoreId;
			}
			Log.i("FormEntryTabletActivity", "refreshFacingsTables mStoreId: "+storeId+", newStoreId: "+newStoreId);
		}
	}	
	
	@Override
	public void getAllBreakPageQuestions(FormEntryController formController) {
		Log.i("FormEntryTabletActivity", "getAllBreakPageQuestions");
		FormEntryModel model = formController.a;
		// The current index is saved and then restored after the catch blocks, so it comes back
		// even when the walk fails partway.
		FormIndex currentIndexTemp = model.b;
		try{
			formController.e(FormIndex.createBeginningOfFormIndex());
			breakPageQuestions.clear();
			// The list starts with the beginning index and ends with the end index, so each pair
			// of neighbouring entries marks one page.
			breakPageQuestions.add(model.b);
			formController.j(true);
			while(model.e(model.b) != FormEntryController.EVENT_END_OF_FORM){
				// data type 17 marks a page-break question
				if(model.e(model.b) == FormEntryController.EVENT_QUESTION
						&& model.l(model.b).e.dataType == 17) {
					breakPageQuestions.add(model.b);
					// The first entry is removed when a break sits at local index 0 with instance
					// index -1. A form that opens with a break then has no empty leading range.
					if(model.b.getLocalIndex()==0 && model.b.getInstanceIndex() == -1) breakPageQuestions.remove(0);
				}
				formController.j(true);
			}
			breakPageQuestions.add(FormIndex.createEndOfFormIndex());
		} catch (OutOfMemoryError e) {
			Log.i("FormEntryTabletActivity", "getAllBreakPageQuestions OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i("FormEntryTabletActivity", "getAllBreakPageQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		formController.e(currentIndexTemp);
	}

	public final String printDocument(Vector fileNames) {
		// formPath needs a '.' after its last '/', or substring throws here, outside the try.
		// Example: "/forms/Survey.xml" gives "Survey", saved as rootPath + "Survey_Page_2.pdf"
		// when printCopies is 2.
		String fileName = formPath.substring(formPath.lastIndexOf('/')+1, formPath.lastIndexOf('.'));
		fileName = StoragePaths.appPath+fileName+"_Page_"+printCopies+".pdf";
		Log.i("FormEntryTabletActivity", "exportPdfNew fileNames.size:"+fileNames.size()+(fileNames.size()>0 ? ", "+fileName : ""));
		if(fileNames.size()>0) {
			try {
				ResourceLoader.assetManager = getApplicationContext().getApplicationContext().getAssets();
				//create a new document
				PDDocument doc = new PDDocument();

				//create a new page (A4)
				PDPage page = new PDPage();

				// 595 x 842 points is A4 at 72 points per inch; a margin of 36 is half an inch.
				float height = 842;
				float width = 595;

				page.c(new PDRectangle(width, height));
				//add the page to the document 
				doc.g(page);

				COSArray mediaBox = page.a().a;
				float boxWidth = ((j_2) mediaBox.s(2)).r() - ((j_2) mediaBox.s(0)).r();
				mediaBox = page.a().a;
				float boxHeight = ((j_2) mediaBox.s(3)).r() - ((j_2) mediaBox.s(1)).r();
				String size = boxWidth+", "+boxHeight+", MARGIN:36";

				Log.i("FormEntryTabletActivity", "exportPdfNew media box A4:" + size);
				d_2 prompt = currentPrompt;
				if (prompt!=null && !prompt.e.isHideCompanyLogo() && fileNames.size()>0 && findViewById(R.id.doforms_image)!=null) {
					String[] question_image = exportViewToImages((ImageView) findViewById(R.id.doforms_image), "doforms_image");
					// The logo goes in at index 0 so it is drawn first, at the top of page one.
					// This changes the caller's vector, and the logo file is deleted with the
					// rest.
					if(question_image!=null && question_image.length>0) fileNames.addAll(0, Arrays.asList(question_image));
				}

				// left and right margin together
				float margins = 72;
				
				if(currentPrompt.e.isPrintOnOnePage()) {
					// grow the page to fit all images
					float nextItemStart = margins;
					for(Object fileObj : fileNames) {
						if(fileObj!=null) {
							ImageUtils$BitmapInfo info = StringUtils.getBitmapInfo((String) fileObj);
							mediaBox = page.a().a;
							float scale = (((j_2) mediaBox.s(2)).r() - ((j_2) mediaBox.s(0)).r()-margins)/info.width;
							nextItemStart += info.height * scale;
						}
					}
					// Rounding up keeps the last image from dropping below the margin because of
					// float error, which would force an extra page.
					page.c(new PDRectangle(width, (float) Math.ceil(nextItemStart)));
					mediaBox = page.a().a;
					float newBoxWidth = ((j_2) mediaBox.s(2)).r() - ((j_2) mediaBox.s(0)).r();
					mediaBox = page.a().a;
					Log.i("FormEntryTabletActivity", "exportPdfNew NEW media box A4:" + newBoxWidth+", "+(((j_2) mediaBox.s(3)).r() - ((j_2) mediaBox.s(1)).r())
							+", MARGIN:36");
				}
								
				PDPageContentStream pageStream = new PDPageContentStream(doc, page);
				
				float margin = 36;
				mediaBox = page.a().a;
				// PDF y runs upward from the bottom, so drawing starts at the top edge minus the
				// margin and moves down. Example: 842 - 36 = 806, then 606 after a 200-point
				// image.
				float nextItemStart = ((j_2) mediaBox.s(3)).r() - ((j_2) mediaBox.s(1)).r()-margin;
				for(Object fileObj : fileNames) {
					if ( fileObj!=null) {
						PDImageXObject pdImg = JPEGFactory.createFromStream(doc, new FileInputStream((String) fileObj));
						ImageUtils$BitmapInfo info = StringUtils.getBitmapInfo((String) fileObj);
						
						mediaBox = page.a().a;
						float scale = (((j_2) mediaBox.s(2)).r() - ((j_2) mediaBox.s(0)).r()-margins)/(float) info.width;
						float newWidth = info.width * scale;
						float newHeight = info.height * scale;
						
						nextItemStart -= newHeight;
						
						if(nextItemStart<margin) {
							// image does not fit: continue on a new A4 page
							page = new PDPage();
							page.c(new PDRectangle(width, height));
							doc.g(page);						
							// The old page's stream is closed before a stream is opened on the new
							// page, and later images draw there. An image taller than the usable
							// 770 points still ends below the margin; no further page is added for
							// it.
							pageStream.close();
							pageStream = new PDPageContentStream(doc, page);
							mediaBox = page.a().a;
							nextItemStart = ((j_2) mediaBox.s(3)).r() - ((j_2) mediaBox.s(1)).r()-margin-newHeight;
							Log.i("FormEntryTabletActivity", "exportPdfNew new page file:" + new File((String) fileObj).getName()+", scaled w:"+newWidth+", h:"+newHeight+", pos: "+margin+", "+nextItemStart);
						} else {
							Log.i("FormEntryTabletActivity", "exportPdfNew file:" + new File((String) fileObj).getName()+", scaled w:"+newWidth+", h:"+newHeight+", pos: "+margin+", "+nextItemStart);
						}
						pageStream.drawImage(pdImg, margin, nextItemStart, newWidth, newHeight);
					}
				}
				pageStream.close();
				doc.save(fileName);
				doc.close();
				
				// Images are deleted only after a successful save; on an exception they stay. The
				// path is returned even when nothing was written.
				for(Object fileObj : fileNames) {
					Log.i("FormEntryTabletActivity", "exportPdfNew delete fileName:" + (new File((String) fileObj)).getName()+":"+(new File((String) fileObj)).delete());
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}
	
	public final void refreshFacingsTablesNewDrf() {
		if(entryModel.e(entryModel.b)==FormEntryController.EVENT_QUESTION){
			String newStoreId;
			FormDef formDef = entryModel.a;
			TreeElement treeElement = formDef.getTreeElementByName(formDef.getInstance().getRoot(), "store_id");
			if(treeElement != null && treeElement.getValue()!=null){
				newStoreId = treeElement.getValue().getDisplayText();
				if(!storeId.equals(newStoreId)){
					deleteAllRepeatSections();
					storeId = newStoreId;
				}
			} else {
				newStoreId = "";
			}
			Log.i("FormEntryTabletActivity", "refreshFacingsTablesNew_drf mStoreId: "+storeId+", newStoreId: "+newStoreId);
		}
	}	

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		try {
			return super.dispatchKeyEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is swallowed and the event is reported as handled, so it goes no
			// further.
			return true;
		}
	}

	@Override
	public final void newRepeat() {
		Log.i("FormEntryTabletActivity", "newRepeat bShowFullQuestionView:true, mbSingleWidget:"+singleWidget);
		// In single-widget mode nothing is rebuilt or scrolled.
		if(!singleWidget) {
			refreshFormView();
			scrollToQuestion(entryModel.b, 1000, true);
		}
	}
}
