/*
 * Plays 16 kHz mono Opus audio on its own thread, either from a file of 41-byte frames or, in
 * realtime mode, from chunks pushed into a static queue by FillOpusData. run creates and starts an
 * AudioTrack and initialises the native decoder. play then decodes each frame, stores its loudness
 * and writes the PCM to the track, dispatching START_PLAY once the source is ready and STOP_PLAY
 * after the track drains. The track's periodic position callback looks up the loudness at the play
 * head and reports it through updatePlayingState. clearVoiceCache must create the queue before
 * FillOpusData or realtime playback use it.
 */
package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;

import static me.gamelink.GLAudioConfig.FRAME_DURATION;
import static me.gamelink.GLAudioConfig.FRAME_SIZE;
import static me.gamelink.GLAudioConfig.OPUS_FRAME_SIZE;
import static me.gamelink.GLAudioConfig.SAMPLE_RATE;

public class GLAudioPlayTask extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {
    private String path;
    private long mTag;
    private AudioTrack mPlayer;
    private String uKey;
    private float[] volumeList = null;
    private boolean mRealtime;             // 是否实时
    public static LinkedBlockingQueue<OpusData> voiceBlockingQueue = null;
    
    public void setPath(String path) {
        this.path = path;
        // A one-character path selects realtime mode; any longer path is read as a file.
        if (path.length() == 1) {
            mRealtime = true;
        } else {
            mRealtime = false;
        }
    }

    public String getuKey() {
        return uKey;
    }

    public void setuKey(String uKey) {
        this.uKey = uKey;
    }

    private void createPlayer() {
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Stream mode with four times the minimum buffer lets writes run ahead of the play head.
        mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4, AudioTrack.MODE_STREAM);
        mPlayer.setStereoVolume(1.0f, 1.0f);
        // 每10ms通知一次
        mPlayer.setPositionNotificationPeriod(160);
        mPlayer.setPlaybackPositionUpdateListener(this);
    }

    public void setTag(long tag) {
        mTag = tag;
    }

    
    /**
     * A value of -1 reads and anything else writes; synchronized because the decode loop writes
     * while the position callback reads. Returns 0 when there is no list (realtime mode, or a file
     * under 41 bytes) or the index is past the end.
     */
    public synchronized float accessVolume(int index, float value) {
		float ret = 0;
		if(volumeList != null && index < volumeList.length) {
			if(value == -1) {
				ret = volumeList[index];
			} else {
				volumeList[index] = value;
				ret = value;
			}
		}
		return ret;
	}

    private void play(String path) {
        int len = 0;
        int offset = 0;
        int frameNum = 0;
        byte[] opusData = null;

        try {
            if (!mRealtime) {
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                len = fis.available();
                opusData = new byte[len];
                fis.read(opusData);
                fis.close();

                // e.g. a 4100-byte file gives 100 frames and a 100-entry volume list; trailing
                // bytes short of a whole frame are ignored.
                int totalFrameNum = len / OPUS_FRAME_SIZE;
                if(totalFrameNum > 0) {
                	volumeList = new float[totalFrameNum];
                }
            }
            
			GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_PLAY, getuKey());

        } catch (Exception e) {
            // The player was already created and started by run, so it is released here, and
            // START_PLAY carries PLAY_FAILED in place of a normal start.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_PLAY, GLJNIErrorCode.PLAY_FAILED, e.getMessage(), getuKey());
            return;
        }

        if (mRealtime) {
            try {
                // Blocks for the first chunk; an interrupt or a queue that was never created
                // leaves opusData null, so nothing is decoded.
                OpusData data = voiceBlockingQueue.take();
                opusData = data.data;
                len = opusData.length;
            } catch (Exception e) {
                opusData = null;
            }
        }
        // 解码数据并写入播放器
        short[] pcm = null;
        byte[] frame;
        while (opusData != null) {
            // frameNum keeps counting across realtime chunks, so the volume indices and the drain
            // wait reflect the total audio written.
            while (len - offset >= OPUS_FRAME_SIZE && !shouldStop()) {
                frameNum++;
                frame = new byte[OPUS_FRAME_SIZE];
                System.arraycopy(opusData, offset, frame, 0, frame.length);
                offset += frame.length;

                // 解码数据
                pcm = decode(frame);
                
                // 统计信息
				double volume = GLAudioHelper.calculateRMS(pcm);
				// frameNum is already incremented, so frameNum - 1 is this frame's zero-based
				// index, the same index onPeriodicNotification derives from the play head.
				accessVolume(frameNum - 1, (float) volume);
                // 播放
                playFrameBuffer(pcm);
            }
            // 实时播放模式，要持续接收数据
            if (mRealtime && !shouldStop()) {
                try {
                    OpusData data = voiceBlockingQueue.take();
                    opusData = data.data;
                    len = opusData.length;
                    offset = 0;
                } catch (Exception e) {
                    opusData = null;
                }
            } else {
                break;
            }
        }

        // 等待播放完成；播放位置多次为0时也视为结束
        final int notifyCount = 4;
        // Zero readings are counted across all polls, not only consecutive ones.
        int hitZeroTimes = 0;
        if (mPlayer != null) {
            // Skipped when no frame was written; otherwise, e.g. for 100 frames, it waits until
            // the head passes 100 × 20 = 2000 ms, checking every 5 ms.
            while (!shouldStop() && frameNum > 0) {
                // 先乘1000再除采样率，整帧的时间才是精确值
                float curTime = mPlayer.getPlaybackHeadPosition() * 1000.0f / mPlayer.getPlaybackRate();
                //已经播放完成
                if (curTime >= frameNum * FRAME_DURATION || (curTime == 0 && ++hitZeroTimes >= notifyCount)) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mPlayer.stop();
            mPlayer.release();
        }
        GameLink.getInstance().dispatchEvent(GLJNIEventCode.STOP_PLAY, mTag, path, getuKey());
    }

    /**
     * Loops because a stream-mode write may accept fewer samples than asked; the frame is assumed
     * to hold FRAME_SIZE samples.
     */
    public void playFrameBuffer(short[] frame) {
        int pos = 0;
        int len;
        do {
            len = mPlayer.write(frame, pos, FRAME_SIZE - pos);
            pos += len;
        } while (pos < FRAME_SIZE);
        mPlayer.flush();
    }

    @Override
    public void run() {
        // The track must be playing and the decoder initialised before play starts writing decoded
        // frames.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        Log.i("GameLink", "[+]playing task");
        createPlayer();
        mPlayer.play();

        initDecoder();
        play(path);
        
        Log.i("GameLink", "[-]playing task");
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // do nothing
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        try {
            // e.g. a head at 8000 frames at 16 kHz gives 500 ms and index 25, whose stored
            // loudness is reported.
            float curTime = mPlayer.getPlaybackHeadPosition() * 1000.0f / mPlayer.getPlaybackRate();
            
            // 音量
            int index = (int)(curTime / FRAME_DURATION);
            float volume = accessVolume(index, -1);
            
            updatePlayingState(volume, (int)curTime);
        } catch (Exception e) {
            Log.e("GameLink", "onPeriodicNotification, exception(%s) " + e.getMessage());
        }
    }

    /*******
     * 实时播放所用的变量及方法
     */
    static class OpusData {
    	byte[] data;
    }

    /**
     * Creates the shared queue on the first call and drops any chunks not yet played.
     */
    public static void clearVoiceCache() {
        // 清除队列
        if (voiceBlockingQueue == null) {
            voiceBlockingQueue = new LinkedBlockingQueue<OpusData>();
        }
        voiceBlockingQueue.clear();
    }

    /**
     * Enqueues one chunk; the queue is unbounded, so put does not wait. A chunk's length need not
     * be a multiple of 41, but a remainder shorter than a frame is not played.
     */
    public static void FillOpusData(byte[] opusdata) {
        OpusData data = new OpusData();
        data.data = opusdata;
        try {
            voiceBlockingQueue.put(data);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    
    /***
     * 本地方法
     */
    private native void initDecoder();

    private native void destroyDecoder();

    private native short[] decode(byte[] opusFrame);
    
    private native boolean shouldStop();
    
    private native void updatePlayingState(float volume, int currentTime);
}
