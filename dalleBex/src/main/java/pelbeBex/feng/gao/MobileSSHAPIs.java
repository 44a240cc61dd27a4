/*
 * Declares static native SSH entry points and keeps one shared handler for notifications about
 * incoming data.
 */
package pelbeBex.feng.gao;

public class MobileSSHAPIs {
    static SSHNotifications onReceivedData;

    public static void SSHSetDataHandler(SSHNotifications onReceiveDataHandler){
        // Overwrites any earlier handler, so only the last one set is kept.
        onReceivedData=onReceiveDataHandler;
    }

    public static native int SSHInit(String host, int port, int debugLevel, int fontLogPort);
    public static native void SSHPumpMessage();
    public static native int SSHInternalCmd(int cmd, String data);
    public static native int SSHSend(String data);

}
