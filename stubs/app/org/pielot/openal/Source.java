package org.pielot.openal;

/** Stands in for an OpenAL source: keeps what the device would play and how. */
public class Source {
	private final Buffer buffer;
	private boolean playing;
	private boolean loop;
	private float pitch = 1f;
	private float gain = 1f;
	private float rolloffFactor = 1f;

	Source(Buffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Only records the flags; unlike OpenAL nothing sounds, and isPlaying stays true until stop or
	 * release.
	 */
	public void play(boolean loop) {
		this.loop = loop;
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void release() {
		playing = false;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

	public void setRolloffFactor(float rolloffFactor) {
		this.rolloffFactor = rolloffFactor;
	}

	public boolean isPlaying() {
		return playing;
	}

	public float getPitch() {
		return pitch;
	}

	public float getGain() {
		return gain;
	}

	public float getRolloffFactor() {
		return rolloffFactor;
	}
}
