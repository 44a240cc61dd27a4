/*
 * Drives MainActivity through the Start harness, which plays a user tapping, typing and rotating
 * under Robolectric, and checks what reaches files, toasts, the clipboard, started intents and the
 * ad views. Each test begins with androidx.startup reset and its provider set up, as at process
 * start, and ends by closing every screen the harness opened. Settings land in the preferences and
 * hostnames files in the app's files directory, which the tests read back to check their format.
 * The ad tests compare counters kept on the ads classes with their values at the test's start.
 */
package dalleBex.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pelbeBex.feng.gao.Sshd;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Start phone = new Start();
    private int initializations;

    @Before
    public void startApp() throws Exception {
        // androidx.startup keeps what it started in a static, which a new test's process would not have.
        Field startup = AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        // Read after the provider has run, so the banner test counts only initializations that
        // happen once the screen starts.
        initializations = MobileAds.initializations;
    }

    @After
    public void stopApp() {
        phone.stopAll();
    }

    private MainActivity main() throws Exception {
        // MainActivity is started on first use; later calls return the screen in front cast to
        // MainActivity, so this is only called while it is in front.
        if (phone.screens.isEmpty())
            phone.start("MainActivity");
        return (MainActivity) phone.activity();
    }

    private String file(String name) throws Exception {
        return Files.readString(new File(main().getFilesDir(), name).toPath());
    }

    /**
     * Fields 1 and 2 of the settings dialog are host and port; OK saves both.
     */
    private void settings(String host, String port) throws Exception {
        main();
        phone.act("tap", "SSH settings");
        phone.act("type", "1 " + host);
        phone.act("type", "2 " + port);
        phone.act("tap", "OK");
    }

    @Test
    public void settingsSaveHostPortAndHostListAndRemoveAHost() throws Exception {
        settings("alpha.example", "2200");
        settings("beta.example", "2201");
        // Each save writes host and port each followed by '$', and the newest host goes to the top
        // of the list: saving alpha then beta leaves beta first.
        assertEquals("beta.example$2201$", file("preferences"));
        assertEquals("beta.example\nalpha.example\n", file("hostnames"));

        phone.act("tap", "SSH settings");
        phone.act("type", "1 alpha.example");
        // Removal asks first; after OK the settings are saved with beta, leaving one host in the
        // list.
        phone.act("tap", "Remove host");
        assertTrue(phone.screen().contains("Remove this host from the host list?"));
        phone.act("tap", "OK");
        phone.act("type", "1 beta.example");
        phone.act("tap", "OK");
        assertEquals("beta.example\n", file("hostnames"));
    }

    @Test
    public void connectWithoutHostSaysSo() throws Exception {
        main();
        phone.act("tap", "Connect");
        assertEquals("Set the host in SSH settings first", ShadowToast.getTextOfLatestToast());
        // An empty host makes no session object.
        assertNull(main().m_dalleBex);
    }

    @Test
    public void closedPortGivesAnErrorAndNoSession() throws Exception {
        // A port that Sshd reports free has nothing listening, so the connect is refused.
        int closed = Sshd.freePort();
        settings("127.0.0.1", "" + closed);
        phone.act("tap", "Connect");
        TextView terminal = main().findViewById(R.id.text1);
        // Waits for the failure report from the connect; the login prompt must never appear and
        // the activity must report disconnected.
        Start.await(() -> terminal.getText().toString().contains("failed"));
        assertFalse(terminal.getText().toString().contains("login as"));
        assertFalse(main().getConnectionStatus());
    }

    @Test
    public void keysAndStickyKeyboardToggle() throws Exception {
        main();
        phone.act("tap", "Hide arrow keys");
        assertEquals(View.GONE, main().findViewById(R.id.keysLayout).getVisibility());
        phone.act("tap", "Show arrow keys");
        assertEquals(View.VISIBLE, main().findViewById(R.id.keysLayout).getVisibility());

        phone.act("tap", "Keep keyboard open");
        assertEquals("The keyboard stays open after each command", ShadowToast.getTextOfLatestToast());
        assertTrue(main().getStickyKeyboardStatus());
        phone.act("tap", "Hide keyboard after commands");
        assertEquals("The keyboard hides after each command", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSetsFontSizesAndCopies() throws Exception {
        TextView terminal = main().findViewById(R.id.text1);
        float normal = terminal.getTextSize();
        terminal.setText("some output");
        phone.act("hold", "Big font");
        // Big font scales the text by 20/14: a 28px normal size becomes 40px.
        assertEquals(normal * 20 / 14, terminal.getTextSize(), 0.01);
        phone.act("hold", "Normal font");
        assertEquals(normal, terminal.getTextSize(), 0.01);
        phone.act("hold", "Copy");
        ClipboardManager clipboard = (ClipboardManager) main().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some output", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutShowsTheDetailsWithALink() throws Exception {
        main();
        phone.act("tap", "About");
        String shown = phone.screen();
        assertTrue(shown.contains("--- dialog\n| About\n"));
        assertTrue(shown.contains("The SSH work is done by libssh."));
    }

    @Test
    public void premiumOpensTheStore() throws Exception {
        main();
        phone.act("tap", "Premium version");
        Intent intent = shadowOf(main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=dalleBexPremium.feng.gao", intent.getDataString());
    }

    @Test
    public void rotateKeepsStateAndRestartRestoresHostAndPort() throws Exception {
        settings("gamma.example", "2022");
        phone.act("tap", "Hide arrow keys");
        phone.act("rotate", "");
        assertEquals(View.GONE, main().findViewById(R.id.keysLayout).getVisibility());
        phone.act("restart", "");
        assertEquals(View.VISIBLE, main().findViewById(R.id.keysLayout).getVisibility());
        phone.act("tap", "SSH settings");
        // Restart is a fresh activity without saved state, so the keys are visible again while
        // host and port come back from the saved preferences.
        assertTrue(phone.screen().contains("field 1: gamma.example\n| Port\nfield 2: 2022\n"));
    }

    @Test
    public void consentLetsOneBannerOfTheAdaptiveSizeLoad() throws Exception {
        FrameLayout container = main().findViewById(R.id.ad_view_container);
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(1, banner.getRequests().size());
        // The adaptive banner is as wide as the screen in dp: pixels divided by density, for
        // example 1080 / 2.625 = 411.
        int widthDp = (int) (main().getResources().getDisplayMetrics().widthPixels / main().getResources().getDisplayMetrics().density);
        assertEquals(widthDp, banner.getAdSize().getWidth());
        // Exactly one more ads initialization than at the test's start.
        assertEquals(initializations + 1, MobileAds.initializations);
    }

    @Test
    public void privacySettingsOpenTheirFormWithoutError() throws Exception {
        main();
        assertTrue(phone.screen().contains("| Privacy settings"));
        phone.act("tap", "Privacy settings");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesToTheFrontOnceAdsAreAllowed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        phone.start("RSAKeySettings");
        // Before MainActivity has run, a return to the front loads no ad; after it, one return
        // loads one ad, shown over the screen in front.
        toBackAndFront();
        assertEquals(0, Collections.frequency(AppOpenAd.loadedFor, app));

        phone.start("MainActivity");
        toBackAndFront();
        assertEquals(1, Collections.frequency(AppOpenAd.loadedFor, app));
        assertEquals(phone.activity(), AppOpenAd.shownOver);
    }

    private void toBackAndFront() {
        // ProcessLifecycleOwner reports the process stopped only after a short delay from the last
        // stop; idling one second lets that pass, so the restart counts as a new ON_START.
        phone.screens.peek().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.screens.peek().restart().resume();
    }
}
