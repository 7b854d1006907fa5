// Stand-in for the maker's native fingerprint core, which no registry serves:
// how much of a guide box the detected finger fills.
package com.talretor.onyx;

public class FillProperties {
    private final double heightRatio;
    private final double overlapRatio;

    public FillProperties() {
        this(0, 0);
    }

    public FillProperties(double heightRatio, double overlapRatio) {
        this.heightRatio = heightRatio;
        this.overlapRatio = overlapRatio;
    }

    /** Finger bounding-box height divided by the box height. */
    public double getHeightRatio() {
        return heightRatio;
    }

    /** Finger area inside the box divided by the box area. */
    public double getOverlapRatio() {
        return overlapRatio;
    }
}
