/*
 * Static helpers that grade PCM loudness from 0 to 1 and log the milliseconds between calls.
 */
package me.gamelink;

import android.util.Log;

public final class GLAudioHelper {
    private static final double POWER_OFFSET = 40.0;

    /***
     * 计算声音强度
     * @param pcmbuf PCM数据
     * @return [0, 1]
     */
    public static double calculateRMS(short[] pcmbuf) {
        double sum = 0.0;
        for (short next : pcmbuf) {
            double val = next / 32768.0;
            sum += val * val;
        }
        // Scales samples to [-1, 1), takes their RMS in dBFS, then shifts so -40 dB maps to 0 and
        // 0 dB maps to 1; e.g. -20 dB gives 0.5, and silence (log of 0 is minus infinity) clamps
        // to 0.
        double v = 20.0 * Math.log10(Math.sqrt(sum / pcmbuf.length));
        v = (v + POWER_OFFSET) / POWER_OFFSET;
        if (v < 0) {
            v = 0;
        }
        if (v > 1.0) {
            v = 1.0;
        }
        return v;
    }

    private static long mLastTime = 0;

    /**
     * The first call only starts the clock; each later call logs the time since the previous call
     * and restarts it, and an empty label skips the log.
     */
    public static void printConsumeTime(String label) {
        if (mLastTime == 0) {
            mLastTime = System.nanoTime();
        } else {
            long nowTime = System.nanoTime();
            long consumeTime = nowTime - mLastTime;
            mLastTime = nowTime;
            consumeTime = consumeTime / 1000000L;

            //print
            if (label.length() > 0) {
                Log.i("GameLink", label + ":" + consumeTime + "ms");
            }
        }
    }
}
