/*
 * Takes SSH notifications and hands them to the UI. Output text and history items go as messages
 * to a UIHandler built from the given views, and connection changes call MainActivity directly.
 * The requested command and the history command text are stored in, and read from, that same
 * handler.
 */
package dalleBex.feng.gao;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import fentelin.feng.gao.SSHNotifications;

public class SSHMessage implements SSHNotifications {
    private final Activity _act;
    private String _lastMessage;
    private final UIHandler _UIHandler;

    public SSHMessage(TextView textView, EditText edit, Activity act) {
        _act = act;
        _lastMessage = "";
        _UIHandler = new UIHandler(textView, edit, act);
    }
    public void setRequestedCommand(ECommands command) {
        _UIHandler.setRequestedCommand(command);
    }
    public ECommands getRequestedCommand() {
        return _UIHandler.getRequestedCommand();
    }
    public void setHistoryCommand(String command) {
        _UIHandler.setHistoryCommand(command);
    }
    public String getHistoryCommand() {
        return _UIHandler.getHistoryCommand();
    }
    public String getLastMessage() {
        return _lastMessage;
    }
    public void notificationHandler(int messageType, final String message){
        // Kept so getLastMessage can give back the latest output without going through the
        // handler.
        _lastMessage = message;
        // 254: output message for the UI handler
        _UIHandler.obtainMessage(254, message).sendToTarget();
    }
    /**
     * The activity must be a MainActivity or the cast throws, and any nonzero connected value
     * counts as connected.
     */
    public void notificationConnectionStatus(int type, int connected) {
        ((MainActivity)_act).updateConnectionStatus(connected != 0);
    }
    public void setHistMessageHandler(int i, CharSequence itemAt) {
        // 255: command history message for the UI handler
        _UIHandler.obtainMessage(255, itemAt).sendToTarget();
    }
}
