package com.yeung.utils;

import javazoom.jl.converter.Converter;
import javazoom.jl.decoder.JavaLayerException;

/** Stands in for the audio converter library: MP3 to WAV through JLayer. */
public class ConvertUtils {
	public static void convertAudio(String from, String to) {
		try {
			new Converter().convert(from, to);
		} catch (JavaLayerException e) {
			e.printStackTrace();
		}
	}
}
