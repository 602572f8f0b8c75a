package com.raldavik.widget;

public class FFTData {
  public FFTData(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte bytes[];
}
