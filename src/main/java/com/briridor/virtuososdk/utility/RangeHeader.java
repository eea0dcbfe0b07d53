package com.briridor.virtuososdk.utility;

import java.util.HashMap;

/**
 * Answers an HTTP Range request header for a file of known length.
 *<p>
 * Supported forms are <code>bytes=a-b</code>, <code>bytes=a-</code> and <code>bytes=-n</code> (the last n bytes);
 * of several ranges only the first is served. An absent or malformed header asks for the whole file (200); a
 * range which starts beyond the end of the file, or asks for no bytes, cannot be satisfied (416); any other range
 * is served partially (206), an end beyond the file being cut at the last byte.
 */
public class RangeHeader {

	/**
	 * A range of bytes, both ends included.
	 */
	public static class Range {
		public long start;
		public long end;

		public Range(long start, long end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * @return the number of bytes in the range
		 */
		public long contentLength() {
			return end - start + 1;
		}
	}

	private final String headerValue;
	private final long fileLength;
	private Range range = null;
	private int statusCode = 0;

	/**
	 * @param rangeHeaderValue the value of the Range header, empty if there is none
	 * @param fileLength the length of the file in bytes
	 */
	public RangeHeader(String rangeHeaderValue, long fileLength) {
		this.headerValue = rangeHeaderValue == null ? "" : rangeHeaderValue.trim();
		this.fileLength = fileLength;
	}

	/**
	 * Parses the header.
	 * @return the range to serve, the whole file when the answer is 200, null when it is 416
	 */
	public Range parse() {
		if (statusCode != 0) {
			return range;
		}
		statusCode = 200;
		range = new Range(0, fileLength - 1);

		String value = headerValue;
		if (!value.toLowerCase().startsWith("bytes=")) {
			return range;
		}
		value = value.substring("bytes=".length());
		int comma = value.indexOf(',');
		if (comma >= 0) {
			value = value.substring(0, comma);
		}
		value = value.trim();
		int dash = value.indexOf('-');
		if (dash < 0) {
			return range;
		}
		String first = value.substring(0, dash).trim();
		String last = value.substring(dash + 1).trim();
		long start;
		long end;
		try {
			if (first.length() == 0) {
				// bytes=-n: the last n bytes
				if (last.length() == 0) {
					return range;
				}
				long suffix = Long.parseLong(last);
				if (suffix < 0) {
					return range;
				}
				if (suffix == 0 || fileLength <= 0) {
					return unsatisfiable();
				}
				start = Math.max(0, fileLength - suffix);
				end = fileLength - 1;
			} else {
				start = Long.parseLong(first);
				end = last.length() == 0 ? Long.MAX_VALUE : Long.parseLong(last);
				if (start < 0 || end < start) {
					return range;
				}
				if (start >= fileLength) {
					return unsatisfiable();
				}
				end = Math.min(end, fileLength - 1);
			}
		} catch (NumberFormatException e) {
			return range;
		}
		statusCode = 206;
		range = new Range(start, end);
		return range;
	}

	private Range unsatisfiable() {
		statusCode = 416;
		range = null;
		return null;
	}

	/**
	 * @return true unless the answer is 416
	 */
	public boolean isSatisfiable() {
		parse();
		return statusCode != 416;
	}

	/**
	 * @return true if only a part of the file is served (206)
	 */
	public boolean isPartial() {
		parse();
		return statusCode == 206;
	}

	/**
	 * @return 200 for the whole file, 206 for a part of it, 416 if the range cannot be satisfied
	 */
	public int responseStatusCode() {
		parse();
		return statusCode;
	}

	/**
	 * The headers which go with the answer: Accept-Ranges and, for 206 and 416, Content-Range.
	 * @return the headers by name
	 */
	public HashMap<String, String> rangeRelatedHeaders() {
		parse();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Ranges", "bytes");
		if (statusCode == 206) {
			headers.put("Content-Range", "bytes " + range.start + "-" + range.end + "/" + fileLength);
		} else if (statusCode == 416) {
			headers.put("Content-Range", "bytes */" + fileLength);
		}
		return headers;
	}
}
