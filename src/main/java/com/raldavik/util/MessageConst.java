/*
 * Holds distinct int codes, 0 to 3 for pitch-shift actions and 4 for the EQ-mode update, so a
 * switch on one value can tell them apart.
 */
package com.raldavik.util;

/**
 * 消息常量定义类
 * 用于定义widget、dialog、service等中handle处理的消息
 */
public class MessageConst {
    //EQ
    public final static int PLAY_Update_EQ_MODE = 4;

    // pitch shift
    public final static int PITCH_Stop_play = 0;
    public final static int PITCH_Continue_plus = 1;
    public final static int PITCH_Continue_reduce = 2;
    public final static int PITCH_Load_last_setting_pitch = 3;
}
