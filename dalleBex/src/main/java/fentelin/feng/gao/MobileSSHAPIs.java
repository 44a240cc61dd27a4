/*
 * Wraps a native SSH session whose state lives outside Java as three opaque long values (backend,
 * handle, config) plus an integer id. The first constructor opens a session through SSHInit; the
 * second adopts values already obtained elsewhere. Callers then pump incoming data, send text or
 * run internal commands, each passing the stored backend and handle back to native code.
 * sdk_SSHCleanup releases the session and zeroes every value.
 */
package fentelin.feng.gao;

public class MobileSSHAPIs {

    private SSHNotifications onReceivedData;
    private long m_sshBackend, m_sshHandle, m_sshConfig;
    private int m_sshID;

    public MobileSSHAPIs(SSHNotifications p, int id, String host, int port, int width, int height) {
        // notification function pointer
        m_sshID = id;
        onReceivedData = p;

        // Slot 0 carries the id in; after the call slot 0 is read back as the handle and slot 1 as
        // the config, while the return value becomes the backend.
        long[] ref = {id, 0};
        m_sshBackend = SSHInit(ref, host, port, width, height);
        m_sshHandle = ref[0];
        m_sshConfig = ref[1];
    }

    public MobileSSHAPIs(SSHNotifications p, int id, long back, long srv, long cfg, int width, int height) {
        // notification function pointer
        m_sshID = id;
        onReceivedData = p;
        m_sshBackend = back;
        m_sshHandle = srv;
        m_sshConfig = cfg;
        // No new session is opened here; only the size reaches native code, and its return value
        // is discarded.
        SSHUpdateJniObjectRef(width, height);
    }

    /**
     * Every value stays zero and no notifier is set, so nothing native exists yet.
     */
    public MobileSSHAPIs() {
        m_sshID = 0;
        onReceivedData = null;
        m_sshBackend = 0;
        m_sshHandle = 0;
        m_sshConfig = 0;
    }

    public long getSSHBackend() {
        return m_sshBackend;
    }

    public long getSSHHandle() {
        return m_sshHandle;
    }

    public long getSSHConfig() {
        return m_sshConfig;
    }

    public void sdk_SSHPumpMessage() {
        SSHPumpMessage(m_sshBackend, m_sshHandle);
    }

    public void sdk_SSHSend(String s) {
        SSHSend(m_sshBackend, m_sshHandle, s);
    }

    public void sdk_SSHInternalCmd(int cmd, String param) {
        SSHInternalCmd(m_sshBackend, m_sshHandle, cmd, param);
    }

    public void sdk_SSHCleanup() {
        SSHCleanup(m_sshID, m_sshBackend, m_sshHandle, m_sshConfig);
        // Zeroing afterwards makes the getters report 0 once the native resources are gone.
        m_sshID = 0;
        m_sshBackend = 0;
        m_sshHandle = 0;
        m_sshConfig = 0;
    }

    //
    // Native functions
    //
    private native void SSHPumpMessage(long backend, long handle); // tell the library to read data from the socket
    private native int  SSHSend(long backend, long handle, String s); // send data to JNI so that we can send to the ssh socket
    private native long SSHInit(long[] output, String host, int port, int width, int height); // initialize ssh connection
    private native long SSHUpdateJniObjectRef(int width, int height); // set the handlers
    private native int  SSHInternalCmd(long backend, long handle, int cmd, String param); // internal functions
    private native void SSHCleanup(int id, long backend, long handle, long config); // cleanup any backend, sessions, configurations...
}
