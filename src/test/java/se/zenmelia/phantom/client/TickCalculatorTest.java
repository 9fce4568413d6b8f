package se.zenmelia.phantom.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The value axis of the bar, line and XY charts takes its range and ticks from TickCalculator.
 */
public class TickCalculatorTest {
    @Test
    public void niceStepsCoverTheRange() {
        TickRange r = new TickCalculator().computeTicks(0, 95, 10);
        assertEquals(0.0, r.min, 0);
        assertEquals(100.0, r.max, 0);
        assertEquals(10, r.tickCount);

        // A step of 8 is rounded up to 10; 20..60 falls on ticks
        r = new TickCalculator().computeTicks(20, 60, 5);
        assertEquals(20.0, r.min, 0);
        assertEquals(60.0, r.max, 0);
        assertEquals(4, r.tickCount);
    }
}
