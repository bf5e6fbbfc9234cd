/*
 * Records 16 kHz mono microphone audio on its own thread, cuts it into 320-sample frames and
 * encodes each one through native encode. In file mode the encoded frames go to a file named by
 * appending a random UUID to path, and the raw PCM is fed to GLSpeechRecognizer. In realtime mode
 * each read's encoded bytes are passed to sendVoiceData. Recording ends after MAX_FRAME_NUM frames
 * or when shouldStop returns true, with progress reported per frame through updateRecordingState;
 * setRealtime, setPath and setuKey are read by run, so they are set before start.
 */
package me.gamelink;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import static me.gamelink.GLAudioConfig.FRAME_DURATION;
import static me.gamelink.GLAudioConfig.FRAME_SIZE;
import static me.gamelink.GLAudioConfig.SAMPLE_RATE;

public class GLAudioRecordTask extends Thread {
    private String path;
    private String uKey;
    private AudioRecord mRecorder;
    private int mMinBufferSize = 0;
    private boolean mRealtime;             // 是否实时
    private String mExceptionMessage = "";

    public void setRealtime(boolean realtime) {
        mRealtime = realtime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getuKey() {
        return uKey;
    }

    public void setuKey(String uKey) {
        this.uKey = uKey;
    }

    /**
     * Makes up to three attempts, each sizing the buffer at eight times the platform minimum; a
     * failed attempt releases the half-built recorder, and the last error message is kept for the
     * START_RECORD failure event.
     */
    private boolean createRecorder() {
        boolean ret = false;
        
        int nReTry = 3;
        while (nReTry-- > 0) {
            try {
                // 录音源为 麦克风; 采样率为16K; 单通道; 位深度为16位
                mMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mMinBufferSize *= 8;
                Log.i("GameLink", "min buffer size:" + mMinBufferSize);

                mRecorder = new AudioRecord(AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);
                
                mRecorder.startRecording();
                ret = true;
                break;
            } catch (Exception ex) {
            	mExceptionMessage = ex.getMessage();
                Log.e("GameLink", "creating recorder failed:" + mExceptionMessage);
                ex.printStackTrace();
                ret = false;
                try {
                	if(mRecorder != null) {
                		mRecorder.release();
                		mRecorder = null;
                	}
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }
    
    /**
     * Little-endian packing: 0x1234 becomes 0x34, 0x12; masking with 0xff00 and then shifting
     * keeps the high byte's bits after the byte cast, negative samples included.
     */
    byte[] shortArrayToByteArray(short shorts[]) {
        final int size = shorts.length;
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i != size; i++) {
            bytes[i * 2] =(byte) (shorts[i] & 0xff);
            bytes[i * 2 + 1] =(byte) ((shorts[i] & 0xff00) >> 8);
        }
        return bytes;
    }

    private void record(String path) {
    	if(mRecorder == null) {
    		return;
    	}
    	
    	// If opening fails, fos stays null; in file mode the first write then throws, and the
    	// outer catch turns that into the end of recording.
    	FileOutputStream fos = null;
    	if(!mRealtime) {
	        try {
	            File file = new File(path);
	            fos = new FileOutputStream(file);
	        } catch (Exception e) {
	        }
    	}

        int len = 0;
        int size = 0;
        int offset = 0;
        int packageNum = 0;

        short[] frameBuf = new short[FRAME_SIZE];
        short[] sampleData = null;
        byte[] opusData = null;
        byte[] opusDataList = null;
        byte[] pcmData = null;
        
        try {
            // Reads after any leftover samples (len) into the room that is left; a result of 0 or
            // a negative error code ends the loop. Because frameBuf holds 320 samples, len never
            // exceeds 320, so each pass encodes at most one frame.
            while ((size = mRecorder.read(frameBuf, len, frameBuf.length - len)) > 0) {

                len += size;

                // 保存数据
                sampleData = new short[len];
                System.arraycopy(frameBuf, 0, sampleData, 0, sampleData.length);

                // 编码缓存
                opusDataList = new byte[len];
                int listOffset = 0;

                offset = 0;
                while (len - offset >= FRAME_SIZE) {
                    frameBuf = new short[FRAME_SIZE];
                    System.arraycopy(sampleData, offset, frameBuf, 0, frameBuf.length);
                    
                    pcmData = shortArrayToByteArray(frameBuf);
                    
                    // 编码数据
                    opusData = encode(frameBuf);
                    // File mode feeds little-endian PCM to the recognizer and appends the encoded
                    // bytes to the file; realtime mode collects them for one sendVoiceData call
                    // per read.
                    if(!mRealtime) {
                        // 送入语音识别并写入文件
                        GLSpeechRecognizer.getInstance().feedData(pcmData);
                        fos.write(opusData);
                    } else{
                        // 实时录音语音数据
                        System.arraycopy(opusData, 0, opusDataList, listOffset, opusData.length);
                        listOffset += opusData.length;
                    }
                    
                    packageNum++;
                    offset += frameBuf.length;
					double power = GLAudioHelper.calculateRMS(frameBuf);
					// Time is frames so far × 20 ms, e.g. the 50th frame reports 1000 ms.
					updateRecordingState((float) power, packageNum * FRAME_DURATION);
					
                    // 1500 frames × 20 ms caps a recording at 30 s; the check runs per frame, so
                    // no frame beyond the cap is encoded.
                    if (packageNum >= GLAudioConfig.MAX_FRAME_NUM) {
                        break;
                    }
                    if (shouldStop()) {
                        break;
                    }
                }
                
                // 实时录音语音数据
                if(mRealtime) {
                    // Called once per read, even when listOffset is 0 because no full frame was
                    // ready yet.
                    sendVoiceData(opusDataList, listOffset);
                }

                // 转移
                if (len - offset > 0) {
                    System.arraycopy(sampleData, offset, frameBuf, 0, len - offset);
                }
                len -= offset;

                // 是否结束
                if (packageNum >= GLAudioConfig.MAX_FRAME_NUM || shouldStop()) {
                    // The logged size assumes OPUS_FRAME_SIZE bytes per frame, so 1500 frames log
                    // 61500.
                    Log.i("GameLink", "file size:" + (packageNum * GLAudioConfig.OPUS_FRAME_SIZE));

                    if(!mRealtime) {
                        // 录音结束
                        GLSpeechRecognizer.getInstance().stopRecognizing();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after a normal end or an exception; mRecorder is then nulled, so a later record
        // call returns at once.
        try {
        	if(!mRealtime && fos != null) {
        		fos.close();
        	}
            mRecorder.stop();
            mRecorder.release();
        } catch (Exception e) {
            Log.e("GameLink", "recording exception:" + e.getMessage());
        }
        mRecorder = null;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        Log.i("GameLink", "[+]recording task(realtime:" + mRealtime + ")");

        if (!createRecorder()) {
			GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_RECORD, GLJNIErrorCode.MICPHONE_ACCESS_FAILED, mExceptionMessage, getuKey());
        } else {

            // 随机一个文件名
            String filename = UUID.randomUUID().toString().replace("-", "");
            // path is used as a prefix: the 32 hex-digit UUID is appended directly, with no
            // separator added.
            path = path + filename;
            Log.i("GameLink", "file name:" + filename);

            // 通知录音开始
			GameLink.getInstance().dispatchEvent(GLJNIEventCode.START_RECORD, 0L, path, getuKey());

            // 初始化编码器参数
            initEncoder();
            
            // The recognizer is started before record feeds it PCM, and only in file mode.
            if(!mRealtime) {
                // 开始语音识别
                GLSpeechRecognizer.getInstance().startRecognizing(getuKey());
            }
            record(path);

            // 录音结束
			GameLink.getInstance().dispatchEvent(GLJNIEventCode.STOP_RECORD, getuKey());

            Log.i("GameLink", "[-]recording task");
        }
    }

    /*******
     * 本地方法
     */
    private native void initEncoder();

    private native void destroyEncoder();

    private native byte[] encode(short[] pcm);
    
    private native void updateRecordingState(float power, int currentTime);
    
    private native boolean shouldStop();
    
    private native void sendVoiceData(byte[] data, int len);
}
