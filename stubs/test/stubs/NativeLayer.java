// Stand-in for the game's native layer (libGameLink, the C++ side that hosts and drives this
// bridge), which is not part of this project. Robolectric shadows, listed in robolectric.properties,
// implement the native methods of GameLink, GLAudioRecordTask, GLAudioPlayTask and CCXGame: each
// call is kept for a run or a test to read and printed on a line, the Opus codec is handed to the
// Concentus package, and shouldStop answers the game's stop request. See the README.
package stubs;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import me.gamelink.GLAudioConfig;
import me.gamelink.GLAudioPlayTask;
import me.gamelink.GLAudioRecordTask;
import me.gamelink.GameLink;

import org.cocos2dx.ybmjgame.CCXGame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeLayer {
    /** Constant bit rate at which each 20 ms frame encodes to OPUS_FRAME_SIZE bytes. */
    private static final int OPUS_BIT_RATE = 16400;
    private static final int MAX_PACKET = 1275;

    /** One call that reached the native layer. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        public Object arg(int index) {
            return args.get(index);
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder(name);
            for (Object arg : args) {
                line.append(' ').append(arg instanceof byte[] ? "(" + ((byte[]) arg).length + " bytes)" : arg);
            }
            return line.toString();
        }
    }

    public static final List<Call> calls = new CopyOnWriteArrayList<Call>();
    /** The game's stop request, as when the player lets go of the talk button. */
    public static volatile boolean stopRequested;
    /** A recording stops once it reaches this many milliseconds; 0 for no limit. */
    public static volatile int stopRecordingAtMs;

    private NativeLayer() {
    }

    public static void reset() {
        calls.clear();
        stopRequested = false;
        stopRecordingAtMs = 0;
    }

    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    static void keep(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("native layer: " + call);
    }

    @Implements(GameLink.class)
    public static class GameLinkShadow {
        @Implementation
        protected static int setPackageName(String packageName, String dataCacheDir) {
            keep("setPackageName", packageName, dataCacheDir);
            return 0;
        }

        @Implementation
        protected int init() {
            keep("init");
            return 0;
        }

        @Implementation
        protected void dispatchJNIEvent(int event, long intArg1, long intArg2, String strArg1, String strArg2, String uKey) {
            keep("dispatchJNIEvent", event, intArg1, intArg2, strArg1, strArg2, uKey);
        }

        @Implementation
        protected void notifyNetworkChanged(int type) {
            keep("notifyNetworkChanged", type);
        }

        @Implementation
        protected void notifyTimeSynced(long timeMillis) {
            keep("notifyTimeSynced", timeMillis);
        }
    }

    @Implements(GLAudioRecordTask.class)
    public static class RecordTaskShadow {
        private OpusEncoder encoder;
        private int recordedMs;

        @Implementation
        protected void initEncoder() throws OpusException {
            encoder = new OpusEncoder(GLAudioConfig.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(OPUS_BIT_RATE);
            encoder.setUseVBR(false);
            keep("initEncoder");
        }

        @Implementation
        protected void destroyEncoder() {
            encoder = null;
            keep("destroyEncoder");
        }

        @Implementation
        protected byte[] encode(short[] pcm) throws OpusException {
            byte[] packet = new byte[MAX_PACKET];
            int length = encoder.encode(pcm, 0, pcm.length, packet, 0, packet.length);
            return Arrays.copyOf(packet, length);
        }

        @Implementation
        protected void updateRecordingState(float power, int currentTime) {
            recordedMs = currentTime;
            keep("updateRecordingState", power, currentTime);
        }

        @Implementation
        protected boolean shouldStop() {
            return stopRequested || (stopRecordingAtMs > 0 && recordedMs >= stopRecordingAtMs);
        }

        @Implementation
        protected void sendVoiceData(byte[] data, int len) {
            keep("sendVoiceData", Arrays.copyOf(data, len), len);
        }
    }

    @Implements(GLAudioPlayTask.class)
    public static class PlayTaskShadow {
        private OpusDecoder decoder;

        @Implementation
        protected void initDecoder() throws OpusException {
            decoder = new OpusDecoder(GLAudioConfig.SAMPLE_RATE, 1);
            keep("initDecoder");
        }

        @Implementation
        protected void destroyDecoder() {
            decoder = null;
            keep("destroyDecoder");
        }

        @Implementation
        protected short[] decode(byte[] opusFrame) throws OpusException {
            short[] pcm = new short[GLAudioConfig.FRAME_SIZE];
            int samples = decoder.decode(opusFrame, 0, opusFrame.length, pcm, 0, pcm.length, false);
            return Arrays.copyOf(pcm, samples);
        }

        @Implementation
        protected boolean shouldStop() {
            return stopRequested;
        }

        @Implementation
        protected void updatePlayingState(float volume, int currentTime) {
            keep("updatePlayingState", volume, currentTime);
        }
    }

    @Implements(CCXGame.class)
    public static class CCXGameShadow extends ShadowActivity {
        @Implementation
        protected static void nativeHideLoadingCallBack() {
            keep("nativeHideLoadingCallBack");
        }

        @Implementation
        protected static void nativeWxLoginCallBack(String code) {
            keep("nativeWxLoginCallBack", code);
        }

        @Implementation
        protected static void nativeWxShareCallBack(int result) {
            keep("nativeWxShareCallBack", result);
        }
    }
}
