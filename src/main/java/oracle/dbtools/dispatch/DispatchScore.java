package oracle.dbtools.dispatch;

import oracle.dbtools.plugin.api.routes.PathTemplateMatch;

/**
 * How well a request matched a path template. Scores compare segment by segment: a literal
 * segment beats a {@code :param} segment, which beats a {@code :param*} wildcard.
 */
public final class DispatchScore implements Comparable<DispatchScore> {

    public DispatchScore(PathTemplateMatch match, int[] segmentKinds) {
        this.match = match;
        this.segmentKinds = segmentKinds.clone();
    }

    public boolean isMatch() {
        return match != null;
    }

    /**
     * The matched template; null for no match.
     */
    public PathTemplateMatch match() {
        return match;
    }

    /**
     * Negative when this score is better than the other.
     */
    @Override
    public int compareTo(DispatchScore other) {
        if (isMatch() != other.isMatch()) {
            return isMatch() ? -1 : 1;
        }
        int common = Math.min(segmentKinds.length, other.segmentKinds.length);
        for (int i = 0; i < common; i++) {
            if (segmentKinds[i] != other.segmentKinds[i]) {
                return Integer.compare(segmentKinds[i], other.segmentKinds[i]);
            }
        }
        return Integer.compare(other.segmentKinds.length, segmentKinds.length);
    }

    @Override
    public String toString() {
        return isMatch() ? match.toString() : "no match";
    }

    public static final DispatchScore NO_MATCH = new DispatchScore(null, new int[0]);

    /** Kind of a literal segment. */
    public static final int LITERAL = 0;
    /** Kind of a {@code :param} segment. */
    public static final int PARAMETER = 1;
    /** Kind of a {@code :param*} segment. */
    public static final int WILDCARD = 2;

    private final PathTemplateMatch match;
    private final int[] segmentKinds;
}
