/*
 * Checks DownloadUtils.createTempDir on the real cache directory. The expected path appends each
 * '/'-separated segment to getCacheDir(), so that string must end in a separator, and the result
 * carries a trailing one.
 */
package com.solnevik.rhythm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    @Test
    public void createTempDirMakesNestedDirsUnderTheCacheOrGivesNull() throws Exception {
        String dir = DownloadUtils.createTempDir("Sunny Square/part");
        assertEquals(DownloadUtils.getCacheDir() + "Sunny Square" + File.separator + "part" + File.separator, dir);
        assertTrue(new File(dir).isDirectory());
        // an existing directory is handed back as it is
        assertEquals(dir, DownloadUtils.createTempDir("Sunny Square/part"));
        // a plain file in the way: the directory cannot be made
        assertTrue(new File(DownloadUtils.getCacheDir() + "taken").createNewFile());
        // With "taken" a file, "taken/sub" cannot be made, so null comes back instead of a path.
        assertNull(DownloadUtils.createTempDir("taken/sub"));
    }
}
