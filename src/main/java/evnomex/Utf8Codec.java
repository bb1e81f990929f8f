/*
 * Static UTF-8 helpers, where fromBytes is decode under another name; decoding replaces malformed
 * bytes instead of throwing.
 */
package evnomex;

import java.nio.charset.Charset;

/**
 * Converts between Strings and the UTF-8 bytes that every frame carries.
 */
class Utf8Codec {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	static byte[] encode(String str) {
		return str.getBytes(UTF8);
	}

	static String decode(byte[] data) {
		return new String(data, UTF8);
	}

	static String fromBytes(byte[] data) {
		return decode(data);
	}
}
