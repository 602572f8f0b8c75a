package com.raldavik.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests to the music server.
 */
public class HttpUtil {
	/**
	 * Album picture path template, relative to the music server address (R.string.music_server):
	 * customRest is the album id modulo 100, customId the album id.
	 */
	public static final String QQ_MUSIC_Pic = "pic/customRest/customId.jpg";

	/** The response body as UTF-8 text. */
	public static String getXMLInfo(String url) throws IOException {
		// Follows redirects and sends no Referer or Cookie.
		InputStream in = getStream(url, null, null, 1);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Decoding only after the whole body is read keeps multibyte UTF-8 characters whole
			// when a 4096-byte read splits them.
			return out.toString("UTF-8");
		} finally {
			// Runs whether reading succeeds or throws.
			in.close();
		}
	}

	/**
	 * The response body as a stream; referer and cookie are sent when not null, and redirects
	 * are followed when followRedirects is 1. An error status throws an IOException.
	 */
	public static InputStream getStream(String url, String referer, String cookie, int followRedirects)
			throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Five seconds to connect and ten per read; a timeout throws a SocketTimeoutException,
		// which is an IOException.
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		con.setInstanceFollowRedirects(followRedirects == 1);
		if (referer != null) {
			con.setRequestProperty("Referer", referer);
		}
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		// The caller owns the returned stream and must close it.
		return con.getInputStream();
	}
}
