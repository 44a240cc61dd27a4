/*
 * Starts a throwaway sshd for the tests. The constructor makes a host key only if none exists yet,
 * then writes authorized_keys and a config for a free loopback port. It launches sshd in the
 * foreground with its log in dir and returns only once the port accepts a connection. close stops
 * the process.
 */
package pelbeBex.feng.gao;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's sshd on a free loopback port, with its own host key and authorized_keys in dir; the
 * user running the tests logs in with the given public-key line.
 */
public class Sshd implements AutoCloseable {
    public final int port;
    private final Process process;

    public Sshd(File dir, String publicKey) throws Exception {
        dir.mkdirs();
        // sshd will not start without this privilege-separation directory.
        new File("/run/sshd").mkdirs();
        File hostKey = new File(dir, "host_key");
        if (!hostKey.exists())
            new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", hostKey.getPath()).start().waitFor();
        Files.writeString(new File(dir, "authorized_keys").toPath(), publicKey + "\n");
        port = freePort();
        File config = new File(dir, "sshd_config");
        // StrictModes no lets sshd accept the key files whatever their ownership and permissions.
        Files.writeString(config.toPath(), "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + hostKey.getAbsolutePath()
                + "\nAuthorizedKeysFile " + dir.getAbsolutePath() + "/authorized_keys\nStrictModes no\nUsePAM no\nPidFile "
                + dir.getAbsolutePath() + "/sshd.pid\n");
        process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
        // Polls up to 100 times at 50 ms, about five seconds, before giving up and pointing to the
        // log.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("sshd did not start: see " + dir + "/sshd.log");
    }

    /** A loopback port that nothing listens on. */
    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
