/*
 * Event codes passed first to GameLink.dispatchEvent, telling native code which operation a result
 * belongs to, such as recognition finishing, a file transfer or an HTTP response.
 */
package me.gamelink;

public class GLJNIEventCode {
    public static final int START_RECORD = 0;
    public static final int RECORDING = 1;
    public static final int STOP_RECORD = 2;
    public static final int RECOGNIZATION_FINISH = 3;
    public static final int START_PLAY = 4;
    public static final int PLAYING = 5;
    public static final int STOP_PLAY = 6;
    public static final int UPLOAD_FILE = 7;
    public static final int DOWNLOAD_FILE = 8;
    public static final int HTTP_RESPONSE = 9;
}
