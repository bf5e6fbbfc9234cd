// Stand-in for the sound device behind AudioTrack, which Robolectric does not play: it takes each
// sample written, in real time, advances the playback head by the frames written, reports the
// track's own sample rate, and posts the periodic position event through the track's own event
// handler, as the platform does. Listed in robolectric.properties; see the README.
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(AudioTrack.class)
public class AudioDevice extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private volatile int framesPlayed;
    private int notificationPeriod;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        int frames = sizeInShorts / track.getChannelCount();
        try {
            // Always sleeps the full play time, ignoring isBlocking and offsetInShorts, where a
            // real non-blocking write returns at once.
            Thread.sleep(frames * 1000L / track.getSampleRate());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int before = framesPlayed;
        framesPlayed += frames;
        if (notificationPeriod > 0) {
            int newPosition = ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_NEW_POS");
            for (int i = before / notificationPeriod; i < framesPlayed / notificationPeriod; i++) {
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<AudioTrack>(track)),
                        ClassParameter.from(int.class, newPosition),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
        }
        return sizeInShorts;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return framesPlayed;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return track.getSampleRate();
    }

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        notificationPeriod = updatePeriod;
        return AudioTrack.SUCCESS;
    }
}
