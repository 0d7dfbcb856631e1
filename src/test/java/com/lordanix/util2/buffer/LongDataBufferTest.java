/*
 * Puts 5000 even numbers in descending order, past the first 1024 slots so the array must grow,
 * then checks that each is found and that an odd number between them is not.
 */
package com.lordanix.util2.buffer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongDataBufferTest {

	@Test
	public void findsNumbersPutOutOfOrderPastTheFirstArray() {
		LongDataBuffer buffer = new LongDataBuffer();
		for (long i = 5000; i > 0; i--) {
			buffer.put(13800000000L + i * 2);
		}
		for (long i = 1; i <= 5000; i++) {
			assertTrue(buffer.exists(13800000000L + i * 2));
		}
		assertFalse(buffer.exists(13800000001L));
		// a number put after a search is found too
		buffer.put(13800000001L);
		assertTrue(buffer.exists(13800000001L));
	}
}
