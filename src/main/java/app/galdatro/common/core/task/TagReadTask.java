package app.galdatro.common.core.task;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the text of an NDEF tag off the main thread and hands it to the callback on the main
 * thread: onSuccess(text), or onError(message) when the tag holds no readable text record.
 * A text record is either a text/plain MIME record (the payload is the text) or an NFC Forum
 * well-known text record (the status byte and the language code in front of the text are
 * dropped).
 */
public class TagReadTask extends AsyncTask<Tag, Void, String> {

    private ResultCallback callback;
    private String errorMessage;

    public TagReadTask(ResultCallback callback, Context context) {
        this.callback = callback;
    }

    /**
     * Uses the NDEF message read when the tag was discovered. The first text record wins.
     */
    @Override
    protected String doInBackground(Tag... params) {
        Tag tag = params[0];
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            errorMessage = "NDEF is not supported by this Tag.";
            return null;
        }
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        if (ndefMessage == null) {
            errorMessage = "The tag holds no NDEF message.";
            return null;
        }
        for (NdefRecord ndefRecord : ndefMessage.getRecords()) {
            try {
                if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA
                        && "text/plain".equals(new String(ndefRecord.getType(), Charset.forName("US-ASCII")))) {
                    return new String(ndefRecord.getPayload(), Charset.forName("UTF-8"));
                }
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                        && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    return readText(ndefRecord);
                }
            } catch (Exception e) {
                errorMessage = "Unreadable text record: " + e.toString();
                return null;
            }
        }
        errorMessage = "The tag holds no text record.";
        return null;
    }

    /**
     * Status byte: bit 7 is the encoding (0 = UTF-8, 1 = UTF-16), bits 5..0 the length of the
     * language code that follows it. The text comes after the language code.
     */
    private String readText(NdefRecord record) {
        byte[] payload = record.getPayload();
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        int languageCodeLength = payload[0] & 0x3F;
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, Charset.forName(textEncoding));
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onError(errorMessage);
        }
    }
}
