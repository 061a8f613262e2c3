/*
 * Pins MissingFeature's code at 1000 and checks that FLAG_1, FLAG_2, FLAG_4 and FLAG_8 OR together
 * to 15.
 */
package device;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceFeatureTest {
    @Test
    public void codesStartAt1000AndFlagsCombine() {
        assertEquals(1000, DeviceFeature.MissingFeature.getCode());
        assertEquals(15, FeatureFlags.FLAG_1 | FeatureFlags.FLAG_2 | FeatureFlags.FLAG_4 | FeatureFlags.FLAG_8);
    }
}
