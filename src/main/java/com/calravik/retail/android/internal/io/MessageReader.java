/*
 * Reads one beacon response message, from a stream or a ByteBuffer, and parses it with
 * BeaconResponse.fromByteBuffer.
 */
package com.calravik.retail.android.internal.io;

import com.calravik.retail.android.internal.model.BeaconResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MessageReader {

    /**
     * Reads 5 KiB chunks until end of stream; available() only sizes the initial buffer. An empty
     * stream throws IllegalStateException, and the stream is left open for the caller.
     */
    public static BeaconResponse read(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
        byte[] buffer = new byte[5*1024];
        int bytes;
        while ((bytes = is.read(buffer)) >= 0)
            baos.write(buffer, 0, bytes);
        if (baos.size() > 0)
            return BeaconResponse.fromByteBuffer(ByteBuffer.wrap(baos.toByteArray()));
        else
            throw new IllegalStateException("stream is empty");
    }

    public static BeaconResponse read(final ByteBuffer buffer) {
        return BeaconResponse.fromByteBuffer(buffer);
    }
}
