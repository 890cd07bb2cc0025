/*
 * Increment condition that passes only at a question whose instance reference is in the activity's
 * changedTreeElements. The element found for that reference must also have a non-empty skip
 * condition and calc type 0. Every other case returns false.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

class SavingJumpCondition implements FormDef.IncrementCondition {
	private final FormEntryTabletActivity tabletActivity;

	public SavingJumpCondition(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public boolean passed(Vector event, Vector indexes, Vector cascadeResult,
			FormDef formDef) {
		int lastIndex = event.size() - 1;
		// An empty event vector gives lastIndex -1 and enters this block, but the inner guard then
		// falls through to false. Only a QuestionDef as the last cascade entry can pass.
		if (lastIndex== -1 || cascadeResult.elementAt(lastIndex) instanceof QuestionDef) {
			if(lastIndex>=0){
				TreeReference ref = formDef.getChildInstanceRef(cascadeResult, indexes);
				if (tabletActivity.changedTreeElements.contains(ref)) {
					// The reference is resolved against the live instance, while the startup check
					// uses the template path instead.
					TreeElement element = formDef.getInstance().resolveReference(ref);
					String skipCond = element.getSkipCond();
					if (skipCond != null && !skipCond.equals("") && element.getCalcType() == 0) {
						Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving " + ref
								+ ", skipCond: " + skipCond);
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
