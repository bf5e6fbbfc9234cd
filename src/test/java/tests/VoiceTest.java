/*
 * Checks recording and playback through the bridge, using Robolectric's AudioRecord fed a
 * synthetic tone. START_RECORD writes encoded frames to a file until the native layer asks to
 * stop, and START_PLAY plays a file back. In real-time mode, frames go out through sendVoiceData,
 * and what FillVoiceData feeds back is played. hearTone and record are static so SpeechTest can
 * reuse them. A shadow reporting no usable buffer size exercises the microphone failure path.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import me.gamelink.GLAudioConfig;
import me.gamelink.GLJNICommand;
import me.gamelink.GLJNIErrorCode;
import me.gamelink.GLJNIEventCode;
import me.gamelink.GameLink;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

import stubs.NativeLayer;

public class VoiceTest extends BridgeTestCase {
    private String folder;

    /** A microphone that hears a 440 Hz tone. */
    static void hearTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The counter carries over between reads, so the wave has no jump at buffer
            // boundaries.
            private int sample;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    // An amplitude of 8000 keeps the tone well inside the short range and far from
                    // silence.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / GLAudioConfig.SAMPLE_RATE));
                }
                return sizeInShorts;
            }
        });
    }

    /** Records until the game's stop request at the given length, and returns the recording's path. */
    static String record(String folder, long realtime, int milliseconds, String ukey) {
        // Sets the length at which the native layer asks for the stop.
        NativeLayer.stopRecordingAtMs = milliseconds;
        invoke(GLJNICommand.START_RECORD, realtime, folder, null, ukey);
        // START_RECORD is awaited before STOP_RECORD. Both must carry this ukey.
        NativeLayer.Call start = awaitEvent(GLJNIEventCode.START_RECORD);
        NativeLayer.Call stop = awaitEvent(GLJNIEventCode.STOP_RECORD);
        assertEquals(0L, start.arg(1));
        assertEquals(ukey, start.arg(5));
        assertEquals(ukey, stop.arg(5));
        // Argument 3 of START_RECORD is the recording's file path.
        return (String) start.arg(3);
    }

    @Before
    public void startWithMicrophone() {
        hearTone();
        folder = startGame().getCacheDir().getAbsolutePath() + "/";
    }

    @Test
    public void recordingWritesEachFrameEncoded() {
        String path = record(folder, 0, 200, "rec");

        assertTrue(path.startsWith(folder) && path.length() > folder.length());
        // At 200 ms there are ten frames, each written as OPUS_FRAME_SIZE bytes. The same count of
        // updateRecordingState calls follows, one per frame.
        assertEquals(10 * GLAudioConfig.OPUS_FRAME_SIZE, new File(path).length());
        assertEquals(10, NativeLayer.calls("updateRecordingState").size());
        // The first level is above zero because the tone is not silence.
        assertTrue((Float) NativeLayer.calls("updateRecordingState").get(0).arg(0) > 0);
    }

    @Test
    public void recordedFilePlaysBack() {
        // 401 frames: the first length whose end time isn't exactly reached in float arithmetic.
        String path = record(folder, 0, 401 * GLAudioConfig.FRAME_DURATION, "rec");

        // longArg1 7 comes back as argument 1 of STOP_PLAY, next to the path and the ukey.
        invoke(GLJNICommand.START_PLAY, 7, path, null, "play");

        assertEquals(0L, awaitEvent(GLJNIEventCode.START_PLAY).arg(1));
        NativeLayer.Call stop = awaitEvent(GLJNIEventCode.STOP_PLAY);
        assertEquals(7L, stop.arg(1));
        assertEquals(path, stop.arg(3));
        assertEquals("play", stop.arg(5));
        // At least one playing level must be above zero, since the tone was recorded.
        float loudest = 0;
        for (NativeLayer.Call call : NativeLayer.calls("updatePlayingState")) {
            loudest = Math.max(loudest, (Float) call.arg(0));
        }
        assertTrue(loudest > 0);
    }

    @Test
    public void realTimeVoiceIsSentAndPlayedUntilTheStopRequest() {
        // With realtime 1, no file is left in the folder: none with a 32-character name remains.
        record(folder, 1, 200, "live");
        assertEquals(0, new File(folder).list((dir, name) -> name.length() == 32).length);

        // "x" names no file. Playback is fed with the frames that recording sent through
        // sendVoiceData.
        invoke(GLJNICommand.START_PLAY, 3, "x", null, "listen");
        awaitEvent(GLJNIEventCode.START_PLAY);
        int bytes = 0;
        for (NativeLayer.Call sent : NativeLayer.calls("sendVoiceData")) {
            GameLink.FillVoiceData((byte[]) sent.arg(0));
            bytes += (Integer) sent.arg(1);
        }
        // All that was sent adds up to the same ten frames as a file recording.
        assertEquals(10 * GLAudioConfig.OPUS_FRAME_SIZE, bytes);
        // Waits for an updatePlayingState call whose second argument equals 200, the recording
        // length passed above.
        awaitCall("updatePlayingState", 1, 200);
        NativeLayer.stopRequested = true;
        // After the stop flag is set, one more feed with an empty buffer lets playback see the
        // request and end.
        GameLink.FillVoiceData(new byte[0]);

        NativeLayer.Call stop = awaitEvent(GLJNIEventCode.STOP_PLAY);
        assertEquals(3L, stop.arg(1));
        assertEquals("x", stop.arg(3));
    }

    /** A device whose microphone doesn't take the recording's format. */
    @Implements(AudioRecord.class)
    public static class UnsupportedMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            // A minimum buffer size of 0 means the recorder can't be set up for the recording's
            // format.
            return 0;
        }
    }

    @Test
    @Config(shadows = UnsupportedMicrophone.class)
    public void failuresAreReported() {
        // A missing file gives PLAY_FAILED on START_PLAY. Recording then gives
        // MICPHONE_ACCESS_FAILED, still tagged with its ukey.
        invoke(GLJNICommand.START_PLAY, 1, folder + "missing", null, "p");
        assertEquals((long) GLJNIErrorCode.PLAY_FAILED, awaitEvent(GLJNIEventCode.START_PLAY).arg(1));

        invoke(GLJNICommand.START_RECORD, 0, folder, null, "r");
        NativeLayer.Call start = awaitEvent(GLJNIEventCode.START_RECORD);
        assertEquals((long) GLJNIErrorCode.MICPHONE_ACCESS_FAILED, start.arg(1));
        assertEquals("r", start.arg(5));
    }
}
