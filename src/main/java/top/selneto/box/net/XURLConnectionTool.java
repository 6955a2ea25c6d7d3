package top.selneto.box.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**<p>
 * XURLConnectionTool
 * </p>**/
public class XURLConnectionTool {

	/**
	 * A POST request: the headers and timeouts are set first, then the body is written in parts
	 * and the reply read.
	 */
	public static class post {

		private final URLConnection connection;
		private OutputStream out;

		public post(String url) throws IOException {
			connection = new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			((HttpURLConnection) connection).setRequestMethod("POST");
		}

		/**
		 * Takes the request headers as "Name: value" lines split by newlines. A Content-Length
		 * line fixes the body's length, which must then be written in full.
		 */
		public post ua(String headers) {
			for (String line : headers.split("\n")) {
				int colon = line.indexOf(':');
				if (colon < 1) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) {
					((HttpURLConnection) connection).setFixedLengthStreamingMode(Long.parseLong(value));
				} else {
					connection.setRequestProperty(name, value);
				}
			}
			return this;
		}

		public post connectTimeout(int millis) {
			connection.setConnectTimeout(millis);
			return this;
		}

		public post readTimeout(int millis) {
			connection.setReadTimeout(millis);
			return this;
		}

		private OutputStream output() throws IOException {
			if (out == null) {
				out = connection.getOutputStream();
			}
			return out;
		}

		/**
		 * Writes all that the stream holds into the body.
		 */
		public post write(InputStream in) throws IOException {
			return write(in, Long.MAX_VALUE);
		}

		/**
		 * Writes the next length bytes of the stream into the body.
		 */
		public post write(InputStream in, long length) throws IOException {
			byte[] buf = new byte[8192];
			long left = length;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
				output().write(buf, 0, n);
				left -= n;
			}
			return this;
		}

		/**
		 * Ends the body and copies the whole reply body into out.
		 */
		public post read2(OutputStream o) throws IOException {
			if (out != null) {
				out.flush();
			}
			InputStream in = connection.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				o.write(buf, 0, n);
			}
			return this;
		}

		public URLConnection getURLConnection() {
			return connection;
		}
	}
}
