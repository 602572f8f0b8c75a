/*
 * Wraps a byte array in a public field without copying it.
 */
package com.raldavik.widget;

public class AudioData {
  public AudioData(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] bytes;
}
