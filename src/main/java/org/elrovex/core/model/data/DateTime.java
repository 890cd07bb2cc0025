package org.elrovex.core.model.data;

import java.util.Date;

/**
 * A Date that carries a time of day: expressions keep date-time values apart from plain dates
 * with it.
 */
public class DateTime extends Date {
    public DateTime(long time) {
        super(time);
    }

    public DateTime(Date date) {
        super(date.getTime());
    }
}
