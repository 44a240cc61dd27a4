/*
 * Callbacks a session uses to report events and connection status, tagged by id.
 */
package fentelin.feng.gao;

public interface SSHNotifications {
    abstract public void     notificationHandler(int id, String event);
    abstract public void     notificationConnectionStatus(int id, int param);
}
