/*
 * Holds a static helper that turns a byte stream into text, such as an HTTP answer body.
 */
package nl.galmefen.reflectionlib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Utils {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder builder = new StringBuilder();
		try {
			// Reads in 1024-char chunks into one builder, so memory grows with the whole text.
			char[] buffer = new char[1024];
			int length;
			while ((length = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, length);
			}
		} finally {
			// Closing the reader also closes the given stream, even when a read throws.
			reader.close();
		}
		return builder.toString();
	}
}
