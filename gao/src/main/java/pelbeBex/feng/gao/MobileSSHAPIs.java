package pelbeBex.feng.gao;

/**
 * Static entry points into the native SSH client; one data handler is shared by all callers, and
 * setting a new one replaces the previous.
 */
public class MobileSSHAPIs {
	static SSHNotifications	onReceivedData = null;

	/**
	 * Set data callback function pointer
	 */
	public static void SSHSetDataHandler( SSHNotifications dataHandler ) {
		// Passing null clears the handler.
		onReceivedData = dataHandler;
	}

	/**
	 * Init sshTerminal native library
	 */
	public static native int	SSHInit( String ip, int port, int timeOut, int connStatus );

	/**
	 * Fetch messages from ssh client
	 */
	public static native void	SSHPumpMessage();

	/**
	 * Send command to ssh server
	 */
	public static native int	SSHSend( String command );

	public static native int	SSHInternalCmd( int type, String inbuff );

}
