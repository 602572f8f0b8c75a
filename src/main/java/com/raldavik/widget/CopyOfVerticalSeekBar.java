/*
 * A SeekBar subclass that adds nothing but a Context-only constructor.
 */
package com.raldavik.widget;

import android.content.Context;
import android.widget.SeekBar;

public class CopyOfVerticalSeekBar extends SeekBar {

  public CopyOfVerticalSeekBar(Context context) {
    super(context);
  }
}
