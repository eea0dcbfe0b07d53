package com.briridor.virtuososdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RangeHeaderTest {

	@Test
	public void noOrUnreadableRangeServesTheWholeFile() {
		// An empty value, a unit other than bytes, and an end before the start (9-2) are each
		// treated as no range at all.
		for (String value : new String[] {"", "items=0-9", "bytes=9-2"}) {
			RangeHeader header = new RangeHeader(value, 100);
			RangeHeader.Range range = header.parse();
			assertEquals(200, header.responseStatusCode());
			assertFalse(header.isPartial());
			assertEquals(100, range.contentLength());
			assertNull(header.rangeRelatedHeaders().get("Content-Range"));
		}
	}

	@Test
	public void satisfiableRangesArePartial() {
		assertPartial("bytes=10-19", 10, 19);
		assertPartial("bytes=90-", 90, 99);
		// -5 is a suffix range, the last five bytes 95-99; 50-500 is cut to the last byte, 99;
		// with two ranges only the first, 0-0, is served.
		assertPartial("bytes=-5", 95, 99);
		assertPartial("bytes=50-500", 50, 99);
		assertPartial("bytes=0-0, 5-9", 0, 0);
	}

	@Test
	public void rangeBeyondTheFileIsUnsatisfiable() {
		RangeHeader header = new RangeHeader("bytes=100-", 100);
		assertNull(header.parse());
		assertFalse(header.isSatisfiable());
		assertEquals(416, header.responseStatusCode());
		assertEquals("bytes */100", header.rangeRelatedHeaders().get("Content-Range"));
	}

	private static void assertPartial(String value, long start, long end) {
		RangeHeader header = new RangeHeader(value, 100);
		RangeHeader.Range range = header.parse();
		assertEquals(206, header.responseStatusCode());
		assertEquals(start, range.start);
		assertEquals(end - start + 1, range.contentLength());
		assertEquals("bytes " + start + "-" + end + "/100", header.rangeRelatedHeaders().get("Content-Range"));
		assertEquals("bytes", header.rangeRelatedHeaders().get("Accept-Ranges"));
	}
}
