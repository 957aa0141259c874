/*
 * Checks VersionBean.canUpdate against the switch and version fields, with fixed values for the
 * other constructor arguments.
 */
package com.solnevik.rhythm.beans;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionBeanTest {
    /** Only an open (or unset) switch with a version above the app's 1.1.1 offers the update. */
    @Test
    public void canUpdateOnlyWhenOpenAndNewer() {
        List<Boolean> got = Arrays.asList(
                can(true, "1.2.0"), can(null, "1.1.2"), can(false, "1.2.0"),
                can(true, "1.1.1"), can(true, "1.1.0"), can(true, "1.2.0-beta"), can(true, ""), can(true, null),
                can(true, "1.2"), can(true, "1.0.10"));
        // Note that 1.2 counts as newer than 1.1.1, while 1.2.0-beta, empty and null versions do
        // not, and 1.0.10 stays older.
        assertEquals(Arrays.asList(true, true, false, false, false, false, false, false, true, false), got);
    }

    private static boolean can(Boolean open, String av) {
        return new VersionBean(open, false, "t", "d", "u", av, "c").canUpdate();
    }
}
