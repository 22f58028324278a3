package com.ixvatia.micro_server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOStreamUtils {
	/**
	 * Reads bytes until CR (13) followed by LF (10) or end of stream, casting each byte to a char.
	 * The terminator is kept in the result; a bare "\r\n" line, or nothing left to read, returns
	 * null.
	 */
	public static String readLine(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		int before = 0, now = 0;
		while (now != -1 && (before != 13 || now != 10)) {
			before = now;
			now = inputStream.read();
			if (now != -1) {
				sb.append((char) now);
			}
		}
		String line = sb.toString();
		if (line.isEmpty() || line.equals("\r\n")) {
			line = null;
		}

		return line;
	}

	/**
	 * Reads to end of stream and decodes as UTF-8. Returns null for a null stream or on a read
	 * error, and does not close the stream.
	 */
	public static String inputStreamToString(InputStream inputStream) {
		String content = null;
		if (inputStream != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			try {
				for (int length = 0; (length = inputStream.read(buffer)) != -1;) {
					byteArrayOutputStream.write(buffer, 0, length);
				}
				content = byteArrayOutputStream.toString("UTF-8");

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}
}
