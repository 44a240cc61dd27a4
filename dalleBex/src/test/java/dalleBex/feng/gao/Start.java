/*
 * Plays a user on the app under Robolectric. It keeps the opened screens as a stack of activity
 * controllers, finds buttons, fields, menu items and context menu items by their text, and acts on
 * them. It prints a text picture of the front screen with any dialog, new toast, new clipboard
 * text and started intent. Run from main, it reads actions from standard input; tests instead
 * create it and call start, act, await and screen directly. Every action ends with the main looper
 * idled, so posted work such as UIHandler messages has run before the screen is read.
 */
package dalleBex.feng.gao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.startup.InitializationProvider;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as Android would, then does the phone's part. Each
 * line of standard input is one action of a user, and after each the screen is printed:
 * <pre>
 *   tap TEXT       tap the button or menu item that shows TEXT (the open dialog's first)
 *   type N TEXT    type TEXT into field N (the open dialog's first)
 *   hold TEXT      long-press the screen's text view and tap TEXT in its context menu
 *   rotate         recreate the screen with its saved state
 *   restart        a fresh screen, no saved state
 *   start NAME     start the screen NAME (MainActivity, RSAKeySettings)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The front screen is at the head; start pushes and close pops, and the screen beneath is
     * paused and stopped so only the head is resumed.
     */
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Toast lastToast;
    private CharSequence lastClip;

    public static void main(String[] args) {
        // An optional first argument picks the first screen through the 'screen' property that run
        // reads.
        if (args.length > 0)
            System.setProperty("screen", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when run passed; each failure's trace goes to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Android creates the manifest's providers at process start.
        Robolectric.setupContentProvider(InitializationProvider.class);
        start(System.getProperty("screen", "MainActivity"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The first pass uses an empty line, which does nothing, so the first screen prints before
        // any input; the loop stops at end of input.
        for (String line = ""; line != null; line = in.readLine()) {
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                act(words[0], arg);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            System.out.print(screen());
            System.out.flush();
        }
        stopAll();
    }

    void stopAll() {
        while (!screens.isEmpty())
            close();
    }

    // Ends the screen in front.
    private void close() {
        // Pause, stop and destroy in lifecycle order; the screen beneath is not resumed here.
        screens.pop().pause().stop().destroy();
    }

    void act(String action, String arg) throws Exception {
        switch (action) {
            case "tap": tap(arg); break;
            case "type":
                String[] fieldAndText = arg.split(" ", 2);
                // 'type 2 2022' gives field 2 and text '2022'; with no text the field is emptied.
                type(Integer.parseInt(fieldAndText[0]), fieldAndText.length > 1 ? fieldAndText[1] : "");
                break;
            case "hold": hold(arg); break;
            case "rotate": screens.peek().recreate(); break;
            case "restart":
                // The class is read before close pops the screen, since activity() would then
                // return the one beneath.
                Class<? extends Activity> type = activity().getClass();
                close();
                start(type.getSimpleName());
                break;
            case "start": start(arg); break;
            case "": break;
            default: System.out.println("! no such action: " + action);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start(String name) throws Exception {
        if (!screens.isEmpty())
            screens.peek().pause().stop();
        // setup runs the activity through create, start and resume and makes it visible, so the
        // new screen is in front and resumed.
        screens.push(Robolectric.buildActivity(Class.forName("dalleBex.feng.gao." + name).asSubclass(Activity.class)).setup());
    }

    Activity activity() {
        return screens.peek().get();
    }

    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog back, skipping dismissed ones, so the dialog on
        // top wins.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    private View screenOrDialog() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    private void tap(String text) {
        // Buttons are tried before menu items, and menu items only while no dialog is open.
        for (View v : views(screenOrDialog()))
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        if (dialog() == null)
            for (MenuItem item : visible(optionsMenu()))
                if (item.getTitle().toString().equals(text)) {
                    // The menu is built anew for each tap, so items hidden by onPrepareOptionsMenu
                    // cannot be tapped.
                    activity().onOptionsItemSelected(item);
                    return;
                }
        System.out.println("! nothing shows " + text);
    }

    private void type(int field, String text) {
        int n = 0;
        // Fields are counted from 1 in depth-first view order, the order describe numbers them in.
        for (View v : views(screenOrDialog()))
            if (v instanceof EditText && ++n == field) {
                ((EditText) v).setText(text);
                return;
            }
        System.out.println("! no field " + field);
    }

    private void hold(String text) {
        for (View v : views(activity().getWindow().getDecorView()))
            if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button) && v.isLongClickable()) {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity());
                activity().onCreateContextMenu(menu, v, null);
                for (MenuItem item : visible(menu))
                    if (item.getTitle().toString().equals(text)) {
                        activity().onContextItemSelected(item);
                        return;
                    }
            }
        System.out.println("! no context menu item " + text);
    }

    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    private static List<MenuItem> visible(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                items.add(menu.getItem(i));
        return items;
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        // A hidden view hides its whole subtree, so its buttons and fields can be neither found
        // nor printed.
        if (root.getVisibility() != View.VISIBLE)
            return all;
        all.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    // Lets the main looper run until the condition holds, for at most twenty seconds.
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 tries of 50 ms; the looper idles between checks so results posted from session
        // threads are handled.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last check after the loop decides whether the wait failed.
        if (!condition.getAsBoolean())
            throw new AssertionError("not shown in time");
    }

    // Lets the main looper run while the session's output comes in; a finished screen goes away.
    void settle() throws InterruptedException {
        // About 1.5 seconds in 100 ms steps, for output arriving from a session.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A finishing screen is closed and the one beneath resumed, as Android returns to it; the
        // last screen stays even when finishing.
        while (screens.size() > 1 && activity().isFinishing()) {
            close();
            screens.peek().restart().resume();
        }
    }

    String screen() {
        StringBuilder out = new StringBuilder("=== " + activity().getClass().getSimpleName() + "\n");
        describe(activity().getWindow().getDecorView(), out);
        List<String> titles = new ArrayList<>();
        for (MenuItem item : visible(optionsMenu()))
            titles.add(item.getTitle().toString());
        if (!titles.isEmpty())
            out.append("menu: ").append(String.join(" | ", titles)).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("--- dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        // Toasts and clipboard texts print only when new since the last print, toasts compared by
        // identity and clips by text.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip() && !clipboard.getPrimaryClip().getItemAt(0).getText().equals(lastClip)) {
            lastClip = clipboard.getPrimaryClip().getItemAt(0).getText();
            out.append("clipboard: ").append(lastClip).append('\n');
        }
        // getNextStartedActivity removes the intent it returns, so each started activity prints
        // once.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        if (started != null)
            out.append("started: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
        return out.toString();
    }

    private static void describe(View root, StringBuilder out) {
        int fields = 0;
        for (View v : views(root)) {
            // EditText and Button are TextViews too, so they are checked first; empty plain text
            // views print nothing.
            if (v instanceof EditText)
                out.append("field ").append(++fields).append(": ").append(((EditText) v).getText()).append('\n');
            else if (v instanceof Button)
                out.append('[').append(((Button) v).getText()).append("]\n");
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                for (String line : ((TextView) v).getText().toString().split("\n"))
                    out.append("| ").append(line).append('\n');
        }
    }
}
