/*
 * Runs SSH sessions from MainActivity to an sshd on loopback and checks what the terminal view and
 * the command field show. The first test generates a key on the RSA screen and starts one Sshd
 * that accepts its public line, both kept in statics for the whole class. Before each test the
 * same key is written back to the files directory; the test then sets host and port, connects,
 * logs in as the current system user and waits for a shell prompt. Output is matched against the
 * text view with regular expressions, and after each test no thread named pumper may remain.
 */
package dalleBex.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pelbeBex.feng.gao.Sshd;

/** Sessions against Debian's sshd on loopback, logged in with a key from the RSA screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static Sshd sshd;
    private static String keyFile;
    private final Start phone = new Start();

    @Before
    public void logIn() throws Exception {
        phone.start("RSAKeySettings");
        File key = new File(phone.activity().getFilesDir(), "dallebex.key");
        if (sshd == null) {
            phone.act("tap", "Generate");
            Start.await(() -> phone.dialog() != null);
            phone.act("tap", "OK");
            keyFile = Files.readString(key.toPath());
            // The server gets only the public part: from the last 'ssh-rsa' to the end of the
            // file.
            sshd = new Sshd(new File("target/sshd"), keyFile.substring(keyFile.lastIndexOf("ssh-rsa")).trim());
        }
        Files.writeString(key.toPath(), keyFile);
        phone.start("MainActivity");
        phone.act("tap", "SSH settings");
        phone.act("type", "1 127.0.0.1");
        phone.act("type", "2 " + sshd.port);
        phone.act("tap", "OK");
        phone.act("tap", "Connect");
        // The user name is sent as a command at the login prompt, and no password prompt may
        // follow, so the key alone logs in.
        Start.await(() -> terminal().endsWith("login as: "));
        send(System.getProperty("user.name"));
        Start.await(() -> terminal().matches("(?s).*[#$] "));
        assertFalse(terminal().contains("password"));
    }

    // Waits until the ended screens' sessions have reported down, so that no report reaches the next test.
    @After
    public void logOut() throws InterruptedException {
        phone.stopAll();
        Start.await(() -> !pumping());
    }

    @AfterClass
    public static void stopSshd() {
        sshd.close();
    }

    private String terminal() {
        return ((TextView) phone.activity().findViewById(R.id.text1)).getText().toString();
    }

    private String field() {
        return ((EditText) phone.activity().findViewById(R.id.msg2send)).getText().toString();
    }

    private void send(String command) throws Exception {
        phone.act("type", "1 " + command);
        phone.act("tap", "Send");
    }

    // Waits for a line of output followed by the shell's prompt.
    private void awaitOutput(String line) throws InterruptedException {
        // For 'one-2' the text must hold a newline, the line, a newline, then a last line ending
        // in '# ' or '$ ', so the echoed command alone does not match.
        Start.await(() -> terminal().matches("(?s).*\n" + Pattern.quote(line) + "\n[^\n]*[#$] "));
    }

    private static boolean pumping() {
        // Session threads are found by the name 'pumper'; none left means every session has ended.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("pumper"));
    }

    private int count(String text) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // 'a,b,' split on ',' gives 3 pieces, 2 matches.
        return terminal().split(text, -1).length - 1;
    }

    @Test
    public void commandsPrintTheirOutputAndEmptyTheField() throws Exception {
        send("echo one-$((1+1))");
        awaitOutput("one-2");
        assertEquals("", field());
        send("echo two-$((2+1))");
        awaitOutput("two-3");
        assertTrue(terminal().contains("\none-2\n"));
    }

    @Test
    public void tabCompletesTheLineAndSendRunsItOnce() throws Exception {
        // A short path, so that the line fits the 80 columns that the shell edits it in.
        File dir = Files.createTempDirectory("tab").toFile();
        File file = new File(dir, "only-file");
        Files.writeString(file.toPath(), "completed\n");
        dir.deleteOnExit();
        file.deleteOnExit();
        phone.act("type", "1 cat " + dir + "/on");
        phone.act("tap", "Tab");
        // Tab sends the partial line for completion; the handler puts the shell's completed line
        // back into the field.
        Start.await(() -> field().equals("cat " + dir + "/only-file"));
        phone.act("tap", "Send");
        awaitOutput("completed");
        // The completed line runs once, so 'completed' appears a single time.
        assertEquals(1, count("completed"));
        assertTrue(terminal().contains(" cat " + dir + "/only-file\ncompleted\n"));
        assertEquals("", field());
    }

    @Test
    public void upAndDownRecallCommandsAndSendRunsThem() throws Exception {
        send("echo h-$((10+1))");
        awaitOutput("h-11");
        send("echo h-$((20+2))");
        awaitOutput("h-22");
        phone.act("tap", "Up");
        Start.await(() -> field().equals("echo h-$((20+2))"));
        phone.act("tap", "Up");
        Start.await(() -> field().equals("echo h-$((10+1))"));
        phone.act("tap", "Down");
        Start.await(() -> field().equals("echo h-$((20+2))"));
        phone.act("tap", "Send");
        // The recalled line runs once more: h-22 shows twice, h-11 still once.
        Start.await(() -> count("\nh-22\n") == 2);
        assertEquals(1, count("\nh-11\n"));
    }

    @Test
    public void anEditedRecalledLineRunsAsEdited() throws Exception {
        send("echo e-$((1+1))");
        awaitOutput("e-2");
        phone.act("tap", "Up");
        Start.await(() -> field().equals("echo e-$((1+1))"));
        send("echo e-$((3+3))");
        awaitOutput("e-6");
        assertTrue(terminal().contains("echo e-$((3+3))\ne-6\n"));
        // The edited line replaces the recalled one, and the old command does not run again.
        assertEquals(1, count("\ne-2\n"));
    }

    @Test
    public void interruptStopsARunningCommand() throws Exception {
        send("sleep 100; echo not-interrupted");
        // Waits for the echoed command line, which ends with 'not-interrupted' and a newline.
        Start.await(() -> terminal().endsWith("not-interrupted\n"));
        phone.act("tap", "Interrupt (Ctrl-C)");
        Start.await(() -> terminal().matches("(?s).*\\^C\n.*[#$] "));
        // The command was cut off, so its output never starts a line.
        assertFalse(terminal().contains("\nnot-interrupted"));
    }

    @Test
    public void ctrlDEndsTheSession() throws Exception {
        phone.act("tap", "Exit (Ctrl-D)");
        Start.await(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        String shown = phone.screen();
        assertTrue(shown.contains("| Connect |"));
        assertFalse(shown.contains("Disconnect |"));
    }

    @Test
    public void aTurnedScreenEndsTheOldSessionAndOffersConnect() throws Exception {
        phone.act("rotate", "");
        // Rotation destroys the old activity; the test waits for its session thread to end before
        // checking the toast.
        Start.await(() -> !pumping());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen().contains("| Connect |"));
    }

    @Test
    public void disconnectConfirmedLogsOut() throws Exception {
        phone.act("tap", "Disconnect");
        assertTrue(phone.screen().contains("| Log out and close this SSH session?\n"));
        phone.act("tap", "OK");
        Start.await(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((MainActivity) phone.activity()).getConnectionStatus());
    }
}
