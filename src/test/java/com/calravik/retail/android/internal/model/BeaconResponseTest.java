/*
 * Checks that MessageReader decodes regions from a stream and from a ByteBuffer, and that bad
 * input of either kind throws.
 */
package com.calravik.retail.android.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calravik.retail.android.internal.io.MessageReader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decoding the server's data as MessageReader reads it: a data update from the connection's
 * stream, a push from its decompressed bytes.
 */
public class BeaconResponseTest {

	private static byte[] utf8(String json) {
		// Lets the test JSON use single quotes: every ' becomes ", so no value written here can
		// contain an apostrophe.
		return json.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
	}

	/** The stream is read to its end, then decoded as UTF-8, so no character is split between reads. */
	@Test
	public void aDataUpdateReadsTheWholeStreamAsUtf8() throws Exception {
		String head = "{'regions':[{'id':'store','latitude':52.09,'longitude':5.12,'radius':100,'message':'";
		// The é straddles the end of the first 5 KB read.
		char[] padding = new char[5 * 1024 - 1 - head.length()];
		Arrays.fill(padding, 'x');
		// head and padding are ASCII and 5119 bytes together, so é's two UTF-8 bytes sit at
		// offsets 5119 and 5120, one on each side of 5 × 1024.
		String message = new String(padding) + "é, 5 € off";
		BeaconResponse response = MessageReader.read(new ByteArrayInputStream(utf8(head + message + "'}]}")));
		assertEquals(message, response.regions.get(0).message);
	}

	/** A broken response fails the update or push rather than reading as no regions, which would clear the store. */
	@Test
	public void aBrokenResponseFailsInsteadOfReadingAsNoRegions() {
		// An empty stream must throw IllegalStateException, while a document cut off mid-id and a
		// region with no id must throw IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> MessageReader.read(new ByteArrayInputStream(new byte[0])));
		assertThrows(IllegalArgumentException.class, () -> MessageReader.read(ByteBuffer.wrap(utf8("{'regions':[{'id':'st"))));
		assertThrows(IllegalArgumentException.class, () -> MessageReader.read(ByteBuffer.wrap(utf8("{'regions':[{'latitude':1,'longitude':1,'radius':1}]}"))));
	}
}
