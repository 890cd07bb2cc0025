/*
 * Acts as a FormDef increment condition for filling one bulk item's form. It looks at the last
 * element on the walked path. If that element is a question whose instance node is marked as a
 * bulk signature and still has no value, it allocates a new media path beside the item's file,
 * with the path moved from the internal to the external storage root, and copies the chooser's
 * shared signature file there. A successful copy sets the node's value to the copied file's name.
 * It returns true for every such empty bulk-signature node whether or not the copy worked, and
 * false otherwise.
 */
package com.renvorio.doforms.android.activities;

import android.util.Log;

import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.File;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

import paths.StoragePaths;

class BulkSignatureIncrementCondition implements FormDef.IncrementCondition {
	final AdvancedInstanceChooserList chooser;
	/**
	 * The record whose path and formId decide where the signature copy is written.
	 */
	final FormInstance2 bulkItem;

	public BulkSignatureIncrementCondition(AdvancedInstanceChooserList advancedInstanceChooserList, FormInstance2 item) {
		this.chooser = advancedInstanceChooserList;
		this.bulkItem = item;
	}

	@Override
	public boolean passed(Vector refs, Vector indice, Vector elements, FormDef model) {
        // Fills an empty bulk signature field with a copy of the shared signature file
        int index = refs.size() - 1;
        
        // Taken together, the test passes only when refs is non-empty and its last element is a
        // QuestionDef. An empty refs gives index -1 and ends in false.
        if ((index == -1 || elements.elementAt(index) instanceof QuestionDef) && index >= 0) {
            QuestionDef question = (QuestionDef) elements.elementAt(index);
	        
	        TreeReference reference = model.getChildInstanceRef(elements, indice);
	
	        TreeElement mTreeElement = model.getInstance().resolveReference(reference);
	
	        if (mTreeElement != null && mTreeElement.isBulkSignature() && mTreeElement.getValue() == null) {

					// Example: internalRoot + "/x/rec.xml" becomes externalRoot + "/x/rec.xml". A
					// path that does not contain internalRoot is left unchanged.
					String targetPath = bulkItem.path.replace(StoragePaths.internalRoot, StoragePaths.externalRoot);

					// The directory part keeps its trailing slash, since lastIndexOf("/") + 1
					// includes it. The directory must exist before the copy writes into it.
					org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(targetPath.substring(0, targetPath.lastIndexOf("/") + 1));

					String signaturePath = AppUtils.getNewMediaFilePathForRecord(
								chooser.getHostActivity(), "S", 
								targetPath, 
								targetPath.substring(0, targetPath.lastIndexOf("/") + 1) + "/no_name.jpg", 
								bulkItem.formId, false);

					File source = new File(signaturePath);
					File orgFile = new File(chooser.bulkSignatureFile);

					// If the copy fails, the node keeps no value and only an error is logged, yet
					// true is still returned.
					if(org.raltalor.collect.android.utilities.FileUtils.copyFile(orgFile, source)){
						Log.i("AdvancedInstanceChooserList","copyBulkSignatureFile orgFile:" + orgFile + "->" + signaturePath);
						mTreeElement.setValue(new StringData(source.getName()));
	                }else{
	                	Log.e("AdvancedInstanceChooserList","copyBulkSignatureFile FAILED orgFile:" + orgFile + "->" + signaturePath);
	                }

	            	return true;
	        }
        }
		return false;

	}

}
