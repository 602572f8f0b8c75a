package org.pielot.openal;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Stands in for the OpenAL sound environment: buffers read from WAV files, sources over them. */
public class SoundEnv {
	private static SoundEnv instance;

	public static SoundEnv getInstance(Context context) {
		if (instance == null) {
			instance = new SoundEnv();
		}
		return instance;
	}

	/** Reads the WAV file at path into a buffer. */
	public Buffer addBuffer(String name, String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		if (data.length < 44 || !new String(data, 0, 4, "US-ASCII").equals("RIFF")
				|| !new String(data, 8, 4, "US-ASCII").equals("WAVE")) {
			throw new IOException("not a WAV file: " + path);
		}
		return new Buffer(data);
	}

	public Source addSource(Buffer buffer) {
		return new Source(buffer);
	}
}
