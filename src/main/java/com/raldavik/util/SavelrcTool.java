package com.raldavik.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a downloaded lyric file.
 */
public class SavelrcTool {

	/**
	 * Writes in to path (making its folders) and then sends message 10 to handler. A failed save
	 * leaves no file, sends nothing and throws.
	 */
	public static void save(InputStream in, String path, Handler handler) throws IOException {
		File file = new File(path);
		// getAbsoluteFile gives a relative path a parent, so getParentFile is not null here.
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			// The stream is closed before the partial file is deleted.
			out.close();
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		out.close();
		// Reached only after the whole stream is written and the file closed.
		handler.sendEmptyMessage(10);
	}
}
