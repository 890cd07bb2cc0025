package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import app.upload.ResultCallback;
import com.renvorio.doforms.android.utilities.Config;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.io.File;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileCopyUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * Background task for loading a form.
 * 
 */
public final class FormLoaderTask extends AsyncTask {

	public ResultCallback activity;

	public String mFormPath;

	public String mFormTitle = "";
	public String mDefaultImageName = "";

	public final Vector changedElements = new Vector<>();

	public boolean isCancelled = false;

	/**
	 * Walks the form from the given index and returns the first index that
	 * prompts for a new repeat, or null if there is none.
	 */
	public final FormIndex getAddNewFormIndex(FormIndex index, FormEntryModel model) {
		FormIndex ret = null;
		try {
			ConditionCheck condition = new ConditionCheck() {

				@Override
				public boolean isValid(int elementType, FormIndex f) {
					return elementType == 2;
				}
			};
			// Runs at least once; if the walk leaves the form without a match, null is returned.
			do {
				index = model.a.incrementIndexByCondition(index, condition);
				// 2: prompt for a new repeat
				if (model.e(index) == 2) {
					ret = index;
					break;
				}
			} while (index.isInForm());
		} catch (OutOfMemoryError ee) {
			Log.i("FormLoaderTask", "getAddNewFormIndex OutOfMemoryError");
		} catch (StackOverflowError err) {
			err.printStackTrace();
			Log.i("FormLoaderTask", "getAddNewFormIndex StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("FormLoaderTask", "getAddNewFormIndex ret: " + ret);
		return ret;
	}

	/**
	 * Returns the saved answer of the element, or, for an empty image
	 * question, copies the question's default image next to the instance and
	 * returns its file name as the answer.
	 */
	public final IAnswerData getDefaultImage(FormEntryController fc, String instancePath,
			TreeElement savedRoot, TreeElement elem) {
		IAnswerData data = null;
		if (savedRoot != null) {
			Vector children = savedRoot.getChildrenWithName(elem.getName());
			if (children != null && children.size() > 0) {
				TreeElement savedElem = (TreeElement) children.get(0);
				IAnswerData value;
				if (savedElem != null && savedElem.getValue() != null) {
					value = savedElem.getValue();
				} else {
					value = null;
				}
				// A default image is used only when there is no saved answer; a saved answer is
				// returned unchanged.
				if (value == null) {
					FormEntryPrompt prompt = AppUtils.instance.findFormEntryPrompt(fc, elem);
					if (prompt != null && prompt.F() == 14) {
						int controlType = prompt.F();
						TreeElement promptElem = prompt.e;
						if (controlType == 14) {
							try {
								// The callback is used as a Context here and as an Activity in
								// getFormKey, so it must be an Activity.
								Context context = (Context) this.activity;
								if (promptElem.getDefaultImage().equals("")) {
									return data;
								}
								// Keeps the trailing slash, e.g. "/sdcard/f/inst.xml" gives
								// "/sdcard/f/".
								String dir = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
								String imagePath = AppUtils.getMediaFilePath(context, "D", dir,
										dir + "/no_name.jpg", mDefaultImageName, false);
								File dest = new File(imagePath);
								File src = new File(StringUtils.getFormMediaPath(context,
										promptElem.getDefaultImage()));
								// On a failed copy the answer stays null rather than naming a
								// missing file.
								if (!FileCopyUtils.copyFile(src, dest)) {
									Log.e("FormLoaderTask",
											"getDefaultImage failed to copy " + src.getAbsolutePath() + " --> "
											+ dest.getAbsolutePath());
									return data;
								}
								Log.i("FormLoaderTask",
										"getDefaultImage " + src.getAbsolutePath() + " --> "
										+ dest.getAbsolutePath());
								// Only the file name is stored as the answer, not the full path.
								data = new StringData(dest.getName());
								ImageWidget.prepareImage(imagePath);
								return data;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return data;
					}
				}
				data = value;
			} else if (elem.getParent() != null && elem.getParent().dataType == 18) {
				TreeElement child = savedRoot.getChild(elem.getParent().getName(), -2);
				if (child != null) {
					return getDefaultImage(fc, instancePath, child, elem);
				}
			}
		}
		return data;
	}

	/**
	 * Finds the question prompt bound to the given element. The current form
	 * index is restored afterwards.
	 */
	public final FormEntryPrompt getFormEntryPrompt(FormEntryController fc, final TreeElement elem) {
		FormEntryModel femod = fc.a;
		// Saved so the index can be restored at the end; the catch blocks absorb every error, so
		// the restore always runs, even after a failed search.
		FormIndex index_saved = femod.b;
		FormEntryPrompt prompt = null;
		try {
			boolean useCondition = Config.useConditionSearch;
			FormDef formDef = femod.a;
			if (useCondition) {
				FormIndex index = formDef.incrementIndexByCondition(index_saved,
						new ConditionCheck() {

							@Override
							public boolean isValid(int elementType, FormIndex f) {
								return f.getReference() != null
										&& f.getReference().equals(elem.getRef());
							}
						});
				if (index.getReference() != null) {
					prompt = femod.l(index);
				}
			} else {
				// This rewinds the controller to the start of the form, which is why the saved
				// index must be put back afterwards.
				fc.e(FormIndex.createBeginningOfFormIndex());
				FormIndex index = femod.b;
				do {
					index = formDef.incrementIndex(index);
					// 4: question
					if (femod.e(index) == 4
							&& formDef.getInstance().resolveReference(index.getReference()) == elem) {
						prompt = femod.l(index);
						break;
					}
				} while (index.isInForm());
			}
		} catch (OutOfMemoryError ee) {
			Log.i("FormLoaderTask", "getFormEntryPrompt OutOfMemoryError");
		} catch (StackOverflowError err) {
			Log.i("FormLoaderTask", "getFormEntryPrompt StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		fc.e(index_saved);
		return prompt;
	}

	public final String getFormKey(String path) {
		String ret = "";
		// Returns "" when no row matches or the query fails; the cursor is closed before the
		// adapter is released, even on error.
		FileDbAdapter fda = new FileDbAdapter((Activity) this.activity);
		fda.openReadOnly();

		Cursor cur = null;

		try {
			cur = fda.queryFileDetails(path, null);

			if (cur.getCount() > 0) {
				ret = cur.getString(cur
						.getColumnIndex("form_key"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			} finally {
				fda.release();
			}
		}

		Log.i("FormLoaderTask", "getFormKey " + path + ", ret:" + ret);

		return ret;
	}

	public final void hidePages(FormEntryController fc) {
		Log.i("FormLoaderTask", "hidePages");

		FormEntryModel femod = fc.a;
		this.isCancelled = false;

		// get current index
		FormIndex index_saved = femod.b;

		fc.e(FormIndex.createBeginningOfFormIndex());

		ConditionCheck condition = new ConditionCheck() {

			@Override
			public boolean isValid(int elementType, FormIndex f) {
				return false;
			}
		};
		try {
			FormIndex f_index = femod.b;
			// The condition never matches, so the walk runs to the end of the form and its result
			// is discarded.
			femod.a.incrementIndexByCondition(f_index, condition);
		} catch (OutOfMemoryError ee) {
			Log.i("FormLoaderTask", "hidePages OutOfMemoryError");
		} catch (StackOverflowError err) {
			err.printStackTrace();

			Log.i("FormLoaderTask", "hidePages StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// reset form index
		fc.e(index_saved);
	}
}
