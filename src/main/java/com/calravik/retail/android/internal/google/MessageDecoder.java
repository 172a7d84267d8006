/*
 * Turns a Base64-encoded, gzip-compressed payload into a BeaconResponse: decodeResponse
 * Base64-decodes and unzips the string, then parseMessage hands the bytes to MessageReader. A null
 * payload, a payload of four decoded bytes or fewer, an IOException while unzipping and any
 * exception from the reader all end in an Absent result.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.internal.io.MessageReader;
import com.calravik.retail.android.internal.model.BeaconResponse;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class MessageDecoder {
    public static Optional<BeaconResponse> decodeResponse(Context context, String base64encodedGzippedPayload) {
        try {
            if (base64encodedGzippedPayload == null) {
                return Absent.instance();
            } else {
                byte[] bytes = decodeBase64Gzip(context, base64encodedGzippedPayload);
                return parseMessage(context, bytes);
            }
        } catch (IOException e) {
            // An IOException from unzipping, such as a payload with a bad gzip header, turns into
            // an empty result.
            return Absent.instance();
        }
    }

    private static Optional<BeaconResponse> parseMessage(Context context, byte[] data) {
        try {
            // A null here means decodeBase64Gzip found four bytes or fewer after Base64 decoding.
            if (data == null) {
                return Absent.instance();
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                return Optionals.of(MessageReader.read(buffer));
            }
        } catch (Exception e) {
            // Any failure from MessageReader is logged and turned into an empty result instead of
            // being thrown.
            Logger.log(context, "MessageMarshaller", "Failed to parse response", e);
            return Absent.instance();
        }
    }

    private static byte[] decodeBase64Gzip(Context context, String base64) throws IOException {
        byte[] input = Base64.decode(base64, Base64.DEFAULT);
        // Input of four decoded bytes or fewer is treated as empty and returns null instead of
        // being unzipped.
        if (input.length > 4) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(input));


            try {
                byte[] buffer = new byte[1024];


                int len;
                // Reads in 1024-byte chunks until end of stream, so the output grows to the full
                // uncompressed size.
                while ((len = gzipInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
            } finally {
                try {
                    // A failure to close is only logged, so bytes already read are still returned.
                    gzipInputStream.close();
                } catch (IOException ex) {
                    Logger.log(context, "MessageMarshaller", "Failed to close stream", ex);
                }
            }
            return byteArrayOutputStream.toByteArray();
        } else {
            return null;
        }
    }
}
