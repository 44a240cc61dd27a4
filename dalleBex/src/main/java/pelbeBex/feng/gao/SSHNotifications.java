/*
 * Callbacks for received text data and integer connection status codes.
 */
package pelbeBex.feng.gao;

public interface SSHNotifications {
    void notificationHandler(String data);
    void notificationConnectionStatus(int status);
}
