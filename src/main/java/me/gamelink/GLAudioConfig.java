/*
 * Shared audio constants: 320-sample frames at 16000 Hz last 20 ms, each encodes to 41 bytes, and
 * a recording is capped at 1500 frames (30 s).
 */
package me.gamelink;

public class GLAudioConfig {
    // 帧大小
    public static final int FRAME_SIZE = 320;
    // 采样率
    public static final int SAMPLE_RATE = 16000;
	// 帧时间(ms)
    public static final int FRAME_DURATION = 20;
    // 最大帧数
    public static final int MAX_FRAME_NUM = 1500;
    // 编码后的每帧长度
    public static final int OPUS_FRAME_SIZE = 41;
}
