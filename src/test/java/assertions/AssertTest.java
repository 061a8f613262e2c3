/*
 * Checks that Assert.fail and checkNotNull throw AssertionFailure only while enabled and return
 * quietly once disabled.
 */
package assertions;

import static org.junit.Assert.*;

import org.junit.Test;

public class AssertTest {
    @Test
    public void failsAndChecksOnlyWhileEnabled() {
        try {
            Assert.setEnabled(true);
            assertEquals("broken", assertThrows(Assert.AssertionFailure.class, () -> Assert.fail("broken")).getMessage());
            assertThrows(Assert.AssertionFailure.class, () -> Assert.checkNotNull(null));
            Assert.checkNotNull("");
            Assert.setEnabled(false);
            Assert.fail("ignored");
            Assert.checkNotNull(null);
        } finally {
            // Turned off again on every outcome so later tests in the same JVM never inherit it
            // switched on.
            Assert.setEnabled(false);
        }
    }
}
