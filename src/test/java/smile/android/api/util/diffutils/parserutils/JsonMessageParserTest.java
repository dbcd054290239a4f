package smile.android.api.util.diffutils.parserutils;

import static org.junit.Assert.assertEquals;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.junit.Test;

public class JsonMessageParserTest {
    private static final String CALL = "{\"caller\":\"101\",\"called\":\"Bob$202\",\"duration\":42}";

    @Test
    public void aCallRecordGivesTheOtherPartyAndTheDuration() throws JSONException {
        Pair<String, Integer> incoming = JsonMessageParser.getMessageString(CALL, 5, true);
        assertEquals("101", incoming.first);
        assertEquals(Integer.valueOf(42), incoming.second);
        assertEquals("Bob$202", JsonMessageParser.getMessageString(CALL, 6, true).first);
        assertEquals(42, JsonMessageParser.getCallDuration(CALL));
    }

    @Test
    public void textAndMissingPartiesAndBadContent() throws JSONException {
        assertEquals("hi", JsonMessageParser.getMessageString("{\"number\":\"5\",\"text\":\"hi\"}", 1, true).first);
        assertEquals("Unknown", JsonMessageParser.getMessageString("{\"duration\":0}", 12, true).first);
        assertEquals("", JsonMessageParser.getMessageString("{\"duration\":0}", 12, false).first);
        assertEquals(0, JsonMessageParser.getCallDuration("not json"));
    }

    @Test(expected = JSONException.class)
    public void contentThatIsNotJsonThrows() throws JSONException {
        JsonMessageParser.getMessageString("{broken", 5, true);
    }

    @Test
    public void getJsonTextReadsTheTextEvenOutOfBrokenJson() {
        assertEquals("say \"hi\"\nnow é", JsonMessageParser.getJsonText("{\"from\":1,\"text\":\"say \\\"hi\\\"\\nnow \\u00e9\",\"x\":"));
        assertEquals("plain", JsonMessageParser.getJsonText("plain"));
    }
}
