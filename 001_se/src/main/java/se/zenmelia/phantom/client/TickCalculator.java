package se.zenmelia.phantom.client;

/**
 * Calculates evenly spaced tick marks for a numeric range.
 */
class TickCalculator {
    /**
     * The last entry, 10, is never returned: nextNiceStep wraps to index 0 and multiplies the base
     * step by ten instead.
     */
    private static final double NICE_FACTORS[] = { 1.0, 2.0, 5.0, 10.0 };
    private int minIndex;
    private int maxIndex;
    private int factorIndex;
    private double step;

    /**
     * Computes tick marks that cover the given range using at most the given number of ticks.
     *
     * @param minValue the minimum value of the range
     * @param maxValue the maximum value of the range
     * @param maxTicks the maximum number of ticks allowed
     * @return the computed tick range
     */
    TickRange computeTicks(double minValue, double maxValue, int maxTicks) {
        // The smallest step that fits the range in maxTicks ticks; for 0..95 with 10 ticks this is
        // 9.5.
        double rangeLength = (maxValue - minValue) / maxTicks;
        factorIndex = 0;
        // Largest power of ten not above rangeLength; for 9.5 this is 1.0.
        step = Math.pow(10.0, Math.floor(Math.log(rangeLength) / Math.log(10.0)));
        // Corrects rounding in the logarithm, when the power lands one decade too low.
        if (step * 10.0 <= rangeLength) {
            step *= 10.0;
        }
        double factor;
        // Steps through 1, 2, 5 times the power of ten until one reaches rangeLength; for 9.5 this
        // ends at 10.
        for (factor = step; factor < rangeLength; factor = nextNiceStep()) {
        }
        // This special case returns a fixed 0..100 range with 10 ticks.
        if (minValue == 0.0 && maxValue == Double.MIN_VALUE) {
            return new TickRange(0.0, 100.0, 10);
        }
        alignRange(minValue, maxValue, factor);
        // Coarser steps are tried until the aligned range needs no more than maxTicks ticks.
        while (maxIndex - minIndex > maxTicks) {
            factor = nextNiceStep();
            alignRange(minValue, maxValue, factor);
        }
        // For 0..95 with 10 ticks and step 10 this gives 0..100 with 10 ticks.
        return new TickRange(minIndex * factor, maxIndex * factor, maxIndex - minIndex);
    }

    /**
     * Advances to the next nice step size.
     *
     * @return the next step size
     */
    private double nextNiceStep() {
        factorIndex++;
        if (factorIndex >= NICE_FACTORS.length - 1) {
            factorIndex = 0;
            step *= 10.0;
        }
        return NICE_FACTORS[factorIndex] * step;
    }

    /**
     * Aligns the range indices to the given step size.
     *
     * @param minValue the minimum value of the range
     * @param maxValue the maximum value of the range
     * @param stepSize the step size
     */
    private void alignRange(double minValue, double maxValue, double stepSize) {
        // Index of the first tick at or below minValue.
        minIndex = (int) Math.floor(minValue / stepSize);
        if ((minIndex + 1) * stepSize <= minValue) {
            minIndex++;
        }
        // Index of the first tick at or above maxValue.
        maxIndex = (int) Math.ceil(maxValue / stepSize);
        if ((maxIndex - 1) * stepSize >= maxValue) {
            maxIndex--;
        }
    }
}
