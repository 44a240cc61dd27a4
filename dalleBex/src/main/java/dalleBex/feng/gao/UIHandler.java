package dalleBex.feng.gao;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the session's output on the main looper. The remote terminal's current row is kept with
 * its cursor, so that carriage returns and backspaces act as on a terminal. After a tab completion
 * or a history step the part of that row behind the prompt is the shell's command line: it goes
 * into the command field, not the terminal.
 */
public class UIHandler extends Handler {
    private final TextView m_view;
    private final EditText m_edit;
    private final MainActivity m_act;
    private ECommands m_command = ECommands.ECmd_Normal;
    private String m_history = "";

    // The remote terminal's current row, its cursor, and how much of it the terminal view shows.
    private final StringBuilder m_row = new StringBuilder();
    private int m_col = 0;
    private int m_shown = 0;

    public UIHandler(TextView view, EditText edit, Activity act) {
        super(Looper.getMainLooper());
        m_view = view;
        m_edit = edit;
        m_act = (MainActivity) act;
    }

    public void setRequestedCommand(ECommands command) {
        m_command = command;
    }

    public ECommands getRequestedCommand() {
        return m_command;
    }

    public void setHistoryCommand(String command) {
        m_history = (command == null) ? "" : command;
    }

    public String getHistoryCommand() {
        return m_history;
    }

    @Override
    public void handleMessage(Message msg) {
        String text = String.valueOf(msg.obj);
        if (msg.what == 255) {
            setCommandLine(text);
            return;
        }
        if (m_command == ECommands.ECmd_Clear)
            m_view.setText("");

        // Only the view's last line changes in place: it is the shown part of the row, unless the
        // view was changed elsewhere.
        if (!(m_view.getText() instanceof Editable))
            m_view.setText(m_view.getText(), TextView.BufferType.EDITABLE);
        Editable all = (Editable) m_view.getText();
        int start = TextUtils.lastIndexOf(all, '\n') + 1;
        if (!all.subSequence(start, all.length()).toString().contentEquals(m_row.subSequence(0, m_shown))) {
            m_row.setLength(0);
            m_row.append(all, start, all.length());
            m_col = m_shown = m_row.length();
        }
        StringBuilder out = new StringBuilder();

        if (m_command == ECommands.ECmd_Tab || m_command == ECommands.ECmd_Arrow_Up || m_command == ECommands.ECmd_Arrow_Dn) {
            String prompt = m_row.substring(0, m_shown);
            put(text, out);
            m_shown = m_row.toString().startsWith(prompt) ? prompt.length() : 0;
            setCommandLine(m_row.substring(m_shown).trim());
        } else {
            // A recalled line that the app submits unchanged is echoed by the app: the row has it.
            boolean recalled = m_shown < m_row.length() && m_row.substring(m_shown).trim().contentEquals(text);
            if (!recalled)
                put(text, out);
            m_shown = m_row.length();
            if (m_act.gCommandSent) {
                m_act.gCommandSent = false;
                m_edit.setText("");
                m_history = "";
                if (!m_act.getStickyKeyboardStatus())
                    ((InputMethodManager) m_act.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(m_edit.getWindowToken(), 0);
            }
        }
        out.append(m_row, 0, m_shown);
        all.replace(start, all.length(), out);
        if (m_view.getParent() instanceof ScrollView) {
            final ScrollView scroll = (ScrollView) m_view.getParent();
            scroll.post(() -> scroll.scrollTo(0, m_view.getBottom()));
        }
    }

    private void setCommandLine(String line) {
        m_edit.setText(line);
        m_edit.setSelection(line.length());
        m_history = line;
    }

    // Writes text into the row as a terminal would; each finished row goes to out.
    private void put(String text, StringBuilder out) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                int end = m_row.length();
                while (end > 0 && m_row.charAt(end - 1) == ' ')
                    end--;
                out.append(m_row, 0, end).append('\n');
                m_row.setLength(0);
                m_col = 0;
            } else if (c == '\r') {
                m_col = 0;
            } else if (c == '\b') {
                if (m_col > 0)
                    m_col--;
            } else if (c >= ' ' || c == '\t') {
                if (m_col < m_row.length())
                    m_row.setCharAt(m_col, c);
                else
                    m_row.append(c);
                m_col++;
            }
        }
    }
}
