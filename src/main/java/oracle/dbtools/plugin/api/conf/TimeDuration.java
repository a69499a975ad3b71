/*
 * Holds a duration as the amount and TimeUnit it was given in, and converts it to other units on
 * request. Equality and hashing go by milliseconds, so 60 seconds equals 1 minute. Trimmed,
 * lowercased text that starts with "p" goes to java.time.Duration and is stored as milliseconds.
 * Any other text is read as a leading run of digits and minus signs followed by a unit suffix.
 */
package oracle.dbtools.plugin.api.conf;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A duration setting, such as {@code 30s}, {@code 5m}, {@code 2h}, {@code 1d}, {@code 500ms} or a
 * plain number of seconds. A duration of zero or less is disabled.
 */
public final class TimeDuration {

    public TimeDuration(long value, TimeUnit unit) {
        this.value = value;
        this.unit = Objects.requireNonNull(unit);
    }

    public static TimeDuration disabled() {
        return DISABLED;
    }

    /**
     * @throws IllegalArgumentException when the text is not a duration
     */
    public static TimeDuration parse(String text) {
        // Lowercasing makes suffixes case-insensitive, so "5M" is five minutes, and both "PT30S"
        // and "pt30s" become 30000 ms.
        String trimmed = text.trim().toLowerCase(Locale.ROOT);
        if (trimmed.startsWith("p")) {
            return new TimeDuration(Duration.parse(trimmed.toUpperCase(Locale.ROOT)).toMillis(), TimeUnit.MILLISECONDS);
        }
        int end = 0;
        // The scan takes '-' anywhere in the run, so "-5s" is minus five seconds. "5-3s" hands
        // "5-3" to Long.parseLong, whose NumberFormatException is an IllegalArgumentException.
        while (end < trimmed.length() && (Character.isDigit(trimmed.charAt(end)) || trimmed.charAt(end) == '-')) {
            end++;
        }
        if (end == 0) {
            throw new IllegalArgumentException("Not a duration: " + text);
        }
        long amount = Long.parseLong(trimmed.substring(0, end));
        // The suffix is trimmed, so "30 s" parses, and no suffix means seconds: "90" is 90
        // seconds.
        switch (trimmed.substring(end).trim()) {
        case "ms":
            return new TimeDuration(amount, TimeUnit.MILLISECONDS);
        case "":
        case "s":
            return new TimeDuration(amount, TimeUnit.SECONDS);
        case "m":
            return new TimeDuration(amount, TimeUnit.MINUTES);
        case "h":
            return new TimeDuration(amount, TimeUnit.HOURS);
        case "d":
            return new TimeDuration(amount, TimeUnit.DAYS);
        default:
            throw new IllegalArgumentException("Not a duration: " + text);
        }
    }

    /**
     * @return this duration in {@code target} units, truncated
     */
    public long convertTo(TimeUnit target) {
        // TimeUnit.convert truncates toward zero and saturates on overflow, so 90 seconds
        // converted to minutes gives 1.
        return target.convert(value, unit);
    }

    public long toMillis() {
        return unit.toMillis(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Because this compares milliseconds, parse("1h") equals parse("3600").
        return obj instanceof TimeDuration && ((TimeDuration) obj).toMillis() == toMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toMillis());
    }

    @Override
    public String toString() {
        // The stored unit is shown, not a normalized one: parse("2h") prints "2 hours".
        return value + " " + unit.name().toLowerCase(Locale.ROOT);
    }

    private static final TimeDuration DISABLED = new TimeDuration(0, TimeUnit.SECONDS);

    private final long value;
    private final TimeUnit unit;
}
