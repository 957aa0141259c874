/*
 * Reads a 100-byte file through RawDataSourceProvider.readAt(position, buffer, offset, size). It
 * checks the count returned and the bytes placed in the buffer for a read inside the data, one
 * across its end and one at its end.
 */
package com.solnevik.rhythm.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RawDataSourceProviderTest {
    @Test
    public void readAtCopiesWhatIsLeftToTheOffsetThenEnds() throws Exception {
        byte[] data = new byte[100];
        // Byte i holds i, so any slice read back can be compared with the same slice of data.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "raw.bin");
        Files.write(f.toPath(), data);
        RawDataSourceProvider p = new RawDataSourceProvider(new AssetFileDescriptor(
                ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, data.length));
        assertEquals(100, p.getSize());

        byte[] buf = new byte[30];
        // 20 bytes from position 10 must land at buf[5] to buf[24].
        assertEquals(20, p.readAt(10, buf, 5, 20));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 30), Arrays.copyOfRange(buf, 5, 25));
        // across the end: only the 10 bytes left, the last one included
        assertEquals(10, p.readAt(90, buf, 20, 20));
        assertArrayEquals(Arrays.copyOfRange(data, 90, 100), Arrays.copyOfRange(buf, 20, 30));
        assertEquals(1, p.readAt(99, buf, 0, 4));
        assertEquals(99, buf[0]);
        // Position 100 equals getSize(), so nothing is left and -1 marks the end.
        assertEquals(-1, p.readAt(100, buf, 0, 4));
        p.close();
    }
}
