package app.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.ads.core.AdSettings;

/**
 * Loads content over HTTP.
 */
public final class ContentLoader {

	private ContentLoader() {
	}

	/**
	 * Loads the body of a GET request.
	 *
	 * @param listener told the progress in percent, may be null
	 * @return the body, or null when nothing came
	 */
	public static byte[] load(final String url, final AdSettings listener) {
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(url);
			// Any status but 200 gives null.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			// -1 when the server gives no length; then no progress is reported.
			final long length = c.getLength();
			in = c.openInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
				if (listener != null && length > 0) {
					// Multiplied in long before dividing, e.g. 512 of 2048 bytes gives 25.
					listener.setProgress((int) (out.size() * 100 / length));
				}
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
