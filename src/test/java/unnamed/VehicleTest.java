/*
 * Puts a Vehicle on a 21 by 21 block of tile 1, sets its speed and steering directly, and calls
 * its private updateVisual step through reflection. The test checks that a drift steer released
 * early leaves no slide, while a drift steer held past 350 ms makes the car slide.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class VehicleTest {
    @Test
    public void aDriftTurnLetGoBeforeItsSlideLeavesNoSlideBehind() throws Exception {
        Vehicle car = TestMap.game(new TestMap().fill(0, 0, 20, 20, 1).load()).rig.vehicle;
        car.setDifficulty(0);
        Method step = Vehicle.class.getDeclaredMethod("updateVisual", int.class);
        step.setAccessible(true);
        car.speed = 1000;
        car.steer(2);
        step.invoke(car, 100);
        car.steer(0);
        step.invoke(car, 100);
        car.steer(1);
        step.invoke(car, 300);
        assertFalse("a plain turn does not slide", car.sliding);

        // held, a drift turn slides once its 350 ms have passed
        car.steer(2);
        step.invoke(car, 300);
        assertFalse(car.sliding);
        // 300 ms held is still under the delay; another 100 makes 400 ms, which is past it.
        step.invoke(car, 100);
        assertTrue(car.sliding);
    }
}
