/*
 * Serves an asset file to the ijk player from memory: getSize loads the whole file into a byte
 * array, readAt copies ranges out of it, and close releases the descriptor and the bytes.
 */
package com.solnevik.rhythm.utils;

import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class RawDataSourceProvider implements IMediaDataSource {
    private AssetFileDescriptor mDescriptor;
    private byte[] mMediaBytes;

    public RawDataSourceProvider(AssetFileDescriptor afd) {
        mDescriptor = afd;
    }

    /**
     * Requires getSize to have run first, since the bytes are only loaded there. Returns -1 at or
     * past the end.
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        if (position >= mMediaBytes.length) {
            return -1;
        }
        // Near the end, size is shortened to what remains: length 100, position 90, size 20 gives 10.
        if ((position + size) >= mMediaBytes.length) {
            int length = mMediaBytes.length - (int) position;
            // The copy is also kept within the destination buffer's total length.
            if (length > buffer.length) {
                length = buffer.length;
            }
            size = length;
        }
        System.arraycopy(mMediaBytes, (int) position, buffer, offset, size);
        return size;
    }

    @Override
    public long getSize() throws IOException {
        // The reported size comes from the descriptor, not from the loaded array.
        long length = mDescriptor.getLength();
        // The file is read only once; later calls reuse the array.
        if (mMediaBytes == null) {
            try (InputStream in = mDescriptor.createInputStream()) {
                mMediaBytes = readBytes(in);
            }
        }
        return length;
    }

    @Override
    public void close() throws IOException {
        if (mDescriptor != null) {
            mDescriptor.close();
        }
        mDescriptor = null;
        mMediaBytes = null;
    }

    /**
     * Reads the stream in 1024-byte chunks until it returns -1.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while (-1 != (n = inputStream.read(buffer))) {
            byteArrayOutputStream.write(buffer, 0, n);
        }

        return byteArrayOutputStream.toByteArray();
    }
}
