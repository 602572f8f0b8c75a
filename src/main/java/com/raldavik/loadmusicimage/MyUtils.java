/*
 * Copies an input stream to an output stream in 1 KB chunks until end of stream, leaving both
 * streams open.
 */
package com.raldavik.loadmusicimage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyUtils {
	/** Copies the rest of is to os. */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1)
			os.write(buffer, 0, count);
	}
}
