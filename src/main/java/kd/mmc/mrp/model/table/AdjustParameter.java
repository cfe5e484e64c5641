package kd.mmc.mrp.model.table;

/** The periods (work days) by which a supply may be moved forward or back for a requirement, and the tolerances. */
public class AdjustParameter {
    private final int advanceAdjust;
    private final int delayAdjust;
    private final int tolerOfDelay;
    private final int tolerOfForward;

    public AdjustParameter(int advanceAdjust, int delayAdjust, int tolerOfDelay, int tolerOfForward) {
        this.advanceAdjust = advanceAdjust;
        this.delayAdjust = delayAdjust;
        this.tolerOfDelay = tolerOfDelay;
        this.tolerOfForward = tolerOfForward;
    }

    public int getAdvanceAdjust() {
        return advanceAdjust;
    }

    public int getDelayAdjust() {
        return delayAdjust;
    }

    public int getTolerOfDelay() {
        return tolerOfDelay;
    }

    public int getTolerOfForward() {
        return tolerOfForward;
    }
}
