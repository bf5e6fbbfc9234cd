/*
 * Checks speech recognition end to end. A tone is recorded through the bridge, and the SDK's
 * SpeechRecognizer answers with whatever words the test set through setHeardWords. The native
 * layer then gets RECOGNIZATION_FINISH with the joined text. A last test checks JsonParser on its
 * own.
 */
package tests;

import static org.junit.Assert.assertEquals;

import com.iflytek.cloud.SpeechRecognizer;

import me.gamelink.GLJNICommand;
import me.gamelink.GLJNIEventCode;
import me.gamelink.JsonParser;

import org.junit.Before;
import org.junit.Test;

import stubs.NativeLayer;

public class SpeechTest extends BridgeTestCase {
    private String folder;

    @Before
    public void startWithMicrophone() {
        VoiceTest.hearTone();
        // Recordings go into the app's cache directory, which is passed to START_RECORD as the
        // recording folder.
        folder = startGame().getCacheDir().getAbsolutePath() + "/";
    }

    private NativeLayer.Call recognised(String ukey) {
        // Clearing first means only this recording's calls are searched.
        NativeLayer.calls.clear();
        VoiceTest.record(folder, 0, 200, ukey);
        // The search does not wait. record has already waited for STOP_RECORD, so only a finish
        // event dispatched by then is found, and null means none came.
        for (NativeLayer.Call call : NativeLayer.calls("dispatchJNIEvent")) {
            if (call.arg(0).equals(GLJNIEventCode.RECOGNIZATION_FINISH)) {
                return call;
            }
        }
        return null;
    }

    @Test
    public void recordingIsRecognised() {
        // Creates the recognizer. Without this command, no recording is recognised.
        invoke(GLJNICommand.INIT_RECOGNITION, 0, "app", null, "");
        SpeechRecognizer.setHeardWords("你好", "世界");

        NativeLayer.Call result = recognised("speak");

        assertEquals(0L, result.arg(1));
        assertEquals("你好世界", result.arg(3));
        assertEquals("speak", result.arg(5));
    }

    @Test
    public void nothingHeardOrNoRecognizer() {
        SpeechRecognizer.setHeardWords("你好");
        // Words are set, but no recognizer exists yet, so no finish event is sent.
        assertEquals(null, recognised("before init"));

        invoke(GLJNICommand.INIT_RECOGNITION, 0, "app", null, "");
        SpeechRecognizer.setHeardWords();
        // With no words, the recognizer reports an error. The finish event still arrives, with
        // code 0 and empty text.
        NativeLayer.Call result = recognised("quiet");
        assertEquals(0L, result.arg(1));
        assertEquals("", result.arg(3));
        assertEquals("quiet", result.arg(5));
    }

    @Test
    public void resultTextIsTheFirstCandidateOfEachWord() {
        // Two words, each with one candidate, are joined in order.
        assertEquals("你好", JsonParser.parseIatResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"你\"}]},{\"cw\":[{\"w\":\"好\"}]}]}"));
        assertEquals("世界", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"世界\"},{\"w\":\"视界\"}]}]}"));
        // A missing "ws", unreadable text and an empty "ws" all give "".
        assertEquals("", JsonParser.parseIatResult("{\"sn\":1}"));
        assertEquals("", JsonParser.parseIatResult("not json"));
        assertEquals("", JsonParser.parseIatResult("{\"ws\":[]}"));
    }
}
