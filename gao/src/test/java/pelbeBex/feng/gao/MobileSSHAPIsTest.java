/*
 * Drives the native SSH library through its callbacks: the constructor installs a handler that
 * appends pushed text to output and stores the connection state in status, which starts at -1. One
 * test writes a key through the library, connects to a local sshd, sends the user name and a
 * command while a second thread pumps messages, then checks the echoed output and that status fell
 * back to 0. The other test expects a closed port to fail with no session.
 */
package pelbeBex.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MobileSSHAPIsTest {
    static {
        System.loadLibrary("mobileSSHjni_v2");
    }

    private final StringBuffer output = new StringBuffer();
    private final AtomicInteger status = new AtomicInteger(-1);

    public MobileSSHAPIsTest() {
        MobileSSHAPIs.SSHSetDataHandler(new SSHNotifications() {
            public void notificationHandler(String data) {
                output.append(data);
            }

            public void notificationConnectionStatus(int up) {
                status.set(up);
            }
        });
    }

    @Test
    public void oneSessionThroughTheDataHandler() throws Exception {
        File dir = new File("target/sshd").getAbsoluteFile();
        dir.mkdirs();
        File key = new File(dir, "key");
        MobileSSHAPIs.SSHInternalCmd(0, key.getPath());
        assertEquals(0, MobileSSHAPIs.SSHInternalCmd(0, "generate_rsa_key"));
        // The last line of the key file is handed to Sshd as the authorized public-key line.
        String[] lines = Files.readString(key.toPath()).split("\n");
        try (Sshd sshd = new Sshd(dir, lines[lines.length - 1])) {
            assertEquals(0, MobileSSHAPIs.SSHInit("127.0.0.1", sshd.port, 5, 0));
            assertEquals(1, status.get());
            Thread pump = new Thread(MobileSSHAPIs::SSHPumpMessage);
            pump.start();
            MobileSSHAPIs.SSHSend(System.getProperty("user.name"));
            MobileSSHAPIs.SSHSend("echo static-$((6*7)); exit");
            // The remote shell expands $((6*7)), so static-42 appears only if the command ran
            // there; the join waits at most 10 seconds.
            pump.join(10000);
            assertTrue(output.toString(), output.toString().contains("\nstatic-42\r\n"));
            assertEquals(0, status.get());
        }
    }

    @Test
    public void aClosedPortSaysSoAndGivesNoSession() throws Exception {
        int closed = Sshd.freePort();
        assertEquals(-1, MobileSSHAPIs.SSHInit("127.0.0.1", closed, 5, 0));
        assertTrue(output.toString().contains("failed"));
        assertEquals(0, status.get());
        assertEquals(-1, MobileSSHAPIs.SSHSend("ls"));
    }
}
