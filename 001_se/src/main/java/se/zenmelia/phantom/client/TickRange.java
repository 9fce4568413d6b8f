package se.zenmelia.phantom.client;

/**
 * A tick range specifies the minimum, maximum, and number of tick marks.
 */
class TickRange {
    final double min;
    final double max;
    final int tickCount;

    /**
     * Holds the result of TickCalculator.computeTicks; tickCount equals the number of step
     * intervals between min and max.
     */
    TickRange(double thisTickMin, double thisTickMax, int thisTickCount) {
        min = thisTickMin;
        max = thisTickMax;
        tickCount = thisTickCount;
    }
}
