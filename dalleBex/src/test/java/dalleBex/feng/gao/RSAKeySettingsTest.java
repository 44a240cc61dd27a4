/*
 * Checks the RSA key screen through the Start harness: generating writes a private key block
 * followed by an ssh-rsa public key line to dallebex.key in the files directory and shows that
 * file's text. Copy, delete and close act on the same file and on the screen's result. Generation
 * finishes later than the tap and ends in a dialog, so the test waits for the dialog.
 */
package dalleBex.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RSAKeySettingsTest {
    private final Start phone = new Start();
    /**
     * The file the screen reads and writes; a test can write it before starting the screen to
     * begin with a known key.
     */
    private final File key = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dallebex.key");

    private String keyView() {
        return ((TextView) phone.activity().findViewById(R.id.rsakeysview)).getText().toString();
    }

    @Test
    public void generateShowsTheKeyAndAsksBeforeReplacingIt() throws Exception {
        phone.start("RSAKeySettings");
        phone.act("tap", "Generate");
        assertEquals("Generating a new RSA key pair…", ShadowToast.getTextOfLatestToast());
        // The toast shows at once; the dialog only once generation has finished.
        Start.await(() -> phone.dialog() != null);
        assertTrue(phone.screen().contains("| RSA key ready\n"));
        String[] lines = Files.readString(key.toPath()).trim().split("\n");
        assertTrue(lines[0].startsWith("-----BEGIN "));
        assertTrue(lines[lines.length - 1].startsWith("ssh-rsa "));
        assertEquals(Files.readString(key.toPath()), keyView());

        phone.act("tap", "OK");
        phone.act("tap", "Generate");
        // With a key file present, Generate asks before replacing it.
        assertTrue(phone.screen().contains("| An RSA key exists. Replace it with a new one?\n"));
    }

    @Test
    public void deleteConfirmedEmptiesCopyTakesTheKeyAndCloseEnds() throws Exception {
        Files.writeString(key.toPath(), "key text\n");
        phone.start("RSAKeySettings");
        phone.act("tap", "Copy");
        ClipboardManager clipboard = (ClipboardManager) phone.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("key text\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        phone.act("tap", "Delete");
        // Cancel keeps the file; only OK deletes it and empties the view.
        phone.act("tap", "Cancel");
        assertTrue(key.exists());
        phone.act("tap", "Delete");
        phone.act("tap", "OK");
        assertFalse(key.exists());
        assertEquals("", keyView());

        phone.act("tap", "Close");
        assertTrue(phone.activity().isFinishing());
        // Close finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(phone.activity()).getResultCode());
    }
}
