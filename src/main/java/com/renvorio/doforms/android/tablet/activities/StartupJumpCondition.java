/*
 * Increment condition that passes only at a question whose template element has a non-empty skip
 * condition. Unlike the saving check, it ignores changedTreeElements and calc type.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

class StartupJumpCondition implements FormDef.IncrementCondition {
	private final FormEntryTabletActivity tabletActivity;

	public StartupJumpCondition(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public boolean passed(Vector event, Vector indexes, Vector cascadeResult,
			FormDef formDef) {
		int lastIndex = event.size() - 1;
		// With an empty event vector lastIndex is -1; the block is entered, but the inner guard
		// makes the method return false.
		if (lastIndex== -1 || cascadeResult.elementAt(lastIndex) instanceof QuestionDef) {
			if(lastIndex>=0){
				TreeReference ref = formDef.getChildInstanceRef(cascadeResult, indexes);
				// The element is looked up by template path for the reference, not resolved as a
				// live instance node.
				TreeElement element = formDef.getInstance().getTemplatePath(ref);
				String skipCond = element.getSkipCond();
				if (skipCond != null && !skipCond.equals("")) {
					Log.i("FormEntryTabletActivity", "triggerJumpToAtStartup " + ref
							+ ", skipCond: " + skipCond);
					return true;
				}
			}
		}
		
		return false;
	}
}
