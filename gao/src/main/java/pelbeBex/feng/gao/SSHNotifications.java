/*
 * Callbacks for SSH text data and connection-status codes; an implementation is stored statically
 * by MobileSSHAPIs.SSHSetDataHandler, replacing any earlier one.
 */
package pelbeBex.feng.gao;

public interface SSHNotifications {
	void notificationHandler( String data );

	void notificationConnectionStatus( int status );
}
