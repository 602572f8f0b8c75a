package org.pielot.openal;

/** Stands in for an OpenAL buffer: the sound data of one WAV file. */
public class Buffer {
	final byte[] data;

	Buffer(byte[] data) {
		this.data = data;
	}
}
