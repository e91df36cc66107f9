/*
 * Writes a multipart/form-data body by hand straight onto the connection's output stream. The
 * constructor opens the POST connection; each add method writes a delimiter line, part headers, a
 * blank line and the content; finish writes the closing delimiter, closes the stream and reads the
 * answer. Parts must therefore be added before finish, which also disconnects, and text goes
 * through write in mCharset while file bytes are copied as they are.
 */
package nl.galmefen.reflectionlib.task;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Posts a multipart/form-data request: the media's JSON as the "metadata" part and the file as a
 * file part. The request body is written while the parts are added; finish reads the answer.
 */
public class MultiPartUtility {

	/**
	 * Multipart header and delimiter lines end in CRLF.
	 */
	private static final String LINE_FEED = "\r\n";

	/**
	 * Thrown by finish when the server answers 401, i.e. the access token is unknown or expired.
	 */
	public static class UnauthorizedException extends Exception {
		public UnauthorizedException(String message) {
			super(message);
		}
	}

	private final String mBoundary;
	private final String mCharset;
	private HttpURLConnection mConnection;
	private OutputStream mOutputStream;

	public MultiPartUtility(Context context, String requestURL, String charset) throws IOException {
		mCharset = charset;
		// A start at t ms gives "----t"; each delimiter line puts two more dashes before it.
		mBoundary = "----" + System.currentTimeMillis();

		mConnection = (HttpURLConnection) new URL(requestURL).openConnection();
		mConnection.setUseCaches(false);
		mConnection.setDoOutput(true);
		mConnection.setDoInput(true);
		mConnection.setRequestMethod("POST");
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		// Getting the output stream connects, so the request method and headers above must be set
		// before this line.
		mOutputStream = mConnection.getOutputStream();
	}

	public void addFormField(JSONObject metadata) throws IOException {
		write("--" + mBoundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"metadata\"" + LINE_FEED);
		write("Content-Type: application/json; charset=" + mCharset + LINE_FEED);
		write(LINE_FEED);
		// The CRLF after the JSON ends this part before the next delimiter line.
		write(metadata.toString() + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		write("--" + mBoundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED);
		write("Content-Type: application/octet-stream" + LINE_FEED);
		write(LINE_FEED);

		// The file is copied as raw bytes in 8 KB chunks, not through write, so binary content is
		// not run through the charset.
		InputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				mOutputStream.write(buffer, 0, length);
			}
		} finally {
			inputStream.close();
		}
		// Ends the file's bytes before the next delimiter or the closing one.
		write(LINE_FEED);
	}

	/**
	 * Ends the request and returns the lines of the server's answer.
	 */
	public List<String> finish() throws IOException, UnauthorizedException {
		List<String> response = new ArrayList<String>();
		// The closing delimiter is the boundary with "--" on both sides.
		write("--" + mBoundary + "--" + LINE_FEED);
		mOutputStream.close();

		try {
			// 401 is checked before the 2xx range because it also lies outside that range; the
			// other order would turn it into a plain IOException.
			int status = mConnection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException("Server returned status " + status);
			}
			if (status < 200 || status >= 300) {
				throw new IOException("Server returned status " + status);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), mCharset));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
			} finally {
				reader.close();
			}
		} finally {
			// Runs also when a status exception is thrown, so the connection is released on every
			// path out of the try.
			mConnection.disconnect();
		}
		return response;
	}

	private void write(String text) throws IOException {
		mOutputStream.write(text.getBytes(mCharset));
	}
}
