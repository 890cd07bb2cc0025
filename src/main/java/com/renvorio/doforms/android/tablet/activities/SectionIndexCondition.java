package com.renvorio.doforms.android.tablet.activities;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;

/**
 * Passes at every group (section) of the form, so a walk over the form visits each section index.
 */
class SectionIndexCondition implements FormDef.IncrementCondition {
	private final FormEntryTabletActivity tabletActivity;

	public SectionIndexCondition(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	@Override
	public boolean passed(Vector event, Vector indexes, Vector cascadeResult, FormDef formDef) {
		int lastIndex = event.size() - 1;
		return lastIndex >= 0 && cascadeResult.elementAt(lastIndex) instanceof GroupDef;
	}
}
