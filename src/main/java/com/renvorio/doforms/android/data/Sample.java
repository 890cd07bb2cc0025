/*
 * One data point on a trend graph. parseDate rewrites a date string in the range's label pattern,
 * recordValue stores the number and widens the shared range's min and max, and samples sort by
 * value.
 */
package com.renvorio.doforms.android.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Sample implements Comparable {
	public String formattedDate = "";
	public final TrendGraphHelper range;
	public String pattern = "";
	public String rawValue = "";
	public double value;

	public Sample(TrendGraphHelper range) {
		this.range = range;
	}

	public final void parseDate(String dateString) {
		String patternStr = "MM/dd/yyyy HH:mm:ss";
		// A string without a space is a time when it has a colon and uses 'HH:mm:ss', and
		// otherwise a date using 'MM/dd/yyyy'; a parse failure leaves formattedDate empty.
		if (!dateString.contains(" ")) {
			// Only a time or only a date was given
			String[] comps = "MM/dd/yyyy HH:mm:ss".split(" ");
			if (dateString.contains(":")) {
				patternStr = comps[1];
			} else {
				patternStr = comps[0];
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(patternStr, Locale.getDefault());
		try {
			Date date = format.parse(dateString);
			format = new SimpleDateFormat(this.range.label, Locale.getDefault());
			this.formattedDate = format.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			this.formattedDate = "";
		}
	}

	public final void recordValue(double newValue) {
		this.value = newValue;
		// The min and max belong to the range shared by many samples, so they are updated while
		// holding range.lock.
		synchronized (this.range.lock) {
			if (newValue < this.range.minValue) {
				this.range.minValue = newValue;
			}
			if (newValue > this.range.maxValue) {
				this.range.maxValue = newValue;
			}
		}
	}

	@Override
	public final int compareTo(Object o) {
		return Double.compare(this.value, ((Sample) o).value);
	}
}
