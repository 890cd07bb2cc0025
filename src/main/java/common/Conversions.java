package common;

import java.util.concurrent.TimeUnit;

import kotlin.time.DurationUnit;

/** Message formatting for argument checks, and conversions between duration units. */
public final class Conversions {

    private Conversions() {
    }

    /**
     * Replaces each "%s" of the template with the next argument; arguments left over are added in
     * square brackets: ("%s (%s)", "index", 3) gives "index (3)".
     */
    public static String formatMessage(String template, Object... args) {
        String t = String.valueOf(template);
        StringBuilder sb = new StringBuilder(t.length() + 16 * args.length);
        int start = 0;
        int i = 0;
        while (i < args.length) {
            int at = t.indexOf("%s", start);
            if (at == -1) {
                break;
            }
            sb.append(t, start, at).append(args[i++]);
            start = at + 2;
        }
        sb.append(t, start, t.length());
        if (i < args.length) {
            sb.append(" [").append(args[i++]);
            while (i < args.length) {
                sb.append(", ").append(args[i++]);
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /** The value in the target unit, saturating at the Long bounds. */
    public static long convertLong(long value, DurationUnit source, DurationUnit target) {
        return timeUnit(target).convert(value, timeUnit(source));
    }

    /** The value in the target unit; multiplying may overflow (no saturation). */
    public static long convertLongOverflow(long value, DurationUnit source, DurationUnit target) {
        long sourceNanos = timeUnit(source).toNanos(1);
        long targetNanos = timeUnit(target).toNanos(1);
        return sourceNanos >= targetNanos ? value * (sourceNanos / targetNanos) : value / (targetNanos / sourceNanos);
    }

    public static double convertDouble(double value, DurationUnit source, DurationUnit target) {
        long sourceNanos = timeUnit(source).toNanos(1);
        long targetNanos = timeUnit(target).toNanos(1);
        return sourceNanos >= targetNanos ? value * (sourceNanos / targetNanos) : value / (targetNanos / sourceNanos);
    }

    private static TimeUnit timeUnit(DurationUnit unit) {
        return TimeUnit.valueOf(unit.name());
    }
}
