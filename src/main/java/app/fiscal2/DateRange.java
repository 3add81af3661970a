/*
 * Mutable holder for a start and end date; the empty constructor leaves both null.
 */
package app.fiscal2;

import java.util.Date;

public final class DateRange {

    public Date start;

    public Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public DateRange() {
    }
}
