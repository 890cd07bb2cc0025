package org.raltalor.collect.android.widgets;

/**
 * A widget that can be shown as a cell of a repeatable section's summary table.
 */
public interface IRepeatableSummaryTable {
	/** Restyles the widget as a read-only summary cell. */
	public void applySummaryTableStyle();
}
