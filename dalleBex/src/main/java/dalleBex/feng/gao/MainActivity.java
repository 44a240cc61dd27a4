/*
 * Runs a single-screen SSH terminal that also shows a consent-gated adaptive banner ad. The user
 * sets a host and port in a dialog, which are saved to private files, and connecting builds a
 * MobileSSHAPIs session whose blocking message pump runs on its own thread and reports output back
 * through an SSHMessage. The send box, the Tab, Up and Down buttons and the menus all pass through
 * that session object, and SSHMessage keeps the shared history and requested-command state that
 * decides what is sent. Host, port, display options and the last output survive recreation through
 * the instance-state bundle, but the session itself does not. The ad path gathers consent first,
 * then loads once both SDK initialization and the first layout of the ad container have happened,
 * in either order.
 */
package dalleBex.feng.gao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import fentelin.feng.gao.MobileSSHAPIs;

public class MainActivity extends Activity {

	/**
	 * Typed locally, this command also blanks the on-screen output before it is sent, but only
	 * while connected.
	 */
	public static final String CMD_CLEAR = "clear";

	static private final String TAG = "MyActivity";

	// Constants ---------------------------
	private final String USERSETTINGS = "preferences";
	/**
	 * Private file holding one saved host per line, the current host first.
	 */
	private final String HOSTNAMES = "hostnames";

	/**
	 * Command codes passed to sdk_SSHInternalCmd; the native side tells the actions apart by these
	 * numbers.
	 */
	private final int LOGOUT = 1;
	private final int INTERUPT = 2;
	private final int ARROW_UP = 3;
	private final int ARROW_DN = 4;

	private final int CONSOLE_CLS = 5;
	private final int CMD_TAB = 6;
	private final int CTRLD = 7;

	/**
	 * Empty string used both as a blank value and to turn an int into a String by concatenation.
	 */
	private final String EmptyStr = "";
	/**
	 * Name given to the thread that runs the message pump.
	 */
	private final String PUMP = "pumper";
	/**
	 * Separator in the settings file, which stores "ip$port$".
	 */
	private final String GLUE = "$";

	private final char RETURN = 0xD;
	/**
	 * Port used when none is set or the typed port does not parse.
	 */
	private final int SSH_DEFAULT_PORT = 22;
	/**
	 * Text sizes for the output view, picked through the context menu.
	 */
	private final int DEFFONT = 14;
	private final int BIGFONT = 20;

	// Globals-------------------------------
	private String m_ssh_ip = EmptyStr;
	/**
	 * Zero is treated as unset and replaced by 22 when saved or shown.
	 */
	private int m_ssh_port = 22;
	/**
	 * True means the normal font size; false means the big font.
	 */
	private boolean m_use_default = true;
	private boolean m_keys_off = false;
	private boolean m_stickykeyboard_off = false;
	/**
	 * Set only through updateConnectionStatus, which may be called from the pump thread.
	 */
	private boolean m_connected = false;

	//ads globals
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	/**
	 * Created in onCreate; its ad size may be set only once, tracked by adSizeSet.
	 */
	private AdView adview = null;
	private boolean adSizeSet = false;
	private FrameLayout adContainerView = null;

	// SSH connection Id
	final int m_sshID = 0;

	/**
	 * Stays null until the first connect; each method that sends checks it first.
	 */
	public MobileSSHAPIs m_dalleBex = null;
	/**
	 * Set to true after each send; this class never clears it.
	 */
	public boolean gCommandSent = false;
	private RelativeLayout m_keysLayout;
	private EditText m_mesg2send;

	private TextView m_displayMessage;
	/**
	 * Receives the session output and holds the history command and the requested-command mode
	 * used by Tab, Up, Down and send.
	 */
	private SSHMessage m_receivedMessage;
	/**
	 * Store URI opened by the premium menu item.
	 */
	private final String PREMIUMVER= "market://details?id=dalleBexPremium.feng.gao";
	/**
	 * Adds the system bar heights to the view's own padding once edge-to-edge is on. The starting
	 * padding is captured before the listener so that each new inset pass starts from it rather
	 * than piling up; for example, a top padding of 16 plus a status bar of 63 gives 79 each time,
	 * not 79 then 142. Returning CONSUMED stops child views from padding themselves again.
	 */
	private void applySystemBarInsets(final View view) {
		final int initialPaddingTop = view.getPaddingTop();
		final int initialPaddingBottom = view.getPaddingBottom();
		final int initialPaddingLeft = view.getPaddingLeft();
		final int initialPaddingRight = view.getPaddingRight();

		ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			final Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(
					initialPaddingLeft,
					initialPaddingTop + systemBarInsets.top,
					initialPaddingRight,
					initialPaddingBottom + systemBarInsets.bottom
			);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false); // Edge-to-edge
		// The layout must be set before initGui, which looks up its views.
		setContentView(R.layout.activity_main);

		// Loads the native SSH library before any MobileSSHAPIs can be built in startSSH.
		System.loadLibrary("mobileSSHjni_v2");

		initGui(savedInstanceState);

		applySystemBarInsets(findViewById(R.id.main));

		adContainerView = findViewById(R.id.ad_view_container);

		adview = new AdView(this);
		// The banner view is built in code and added to the container; its size is left for
		// send_admob_request, which waits until the width is known.
		adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adContainerView.addView(adview);
		admob_ump();
	}

	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

	/**
	 * Flips to true on the first global layout of the ad container, which is when its width is
	 * known.
	 */
	private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);

	/**
	 * Loads a banner ad, sizing the view to the screen width only the first time, because the
	 * AdView's size cannot be set again on later loads.
	 */
	public void send_admob_request(){

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		if (!adSizeSet) {

			AdSize adSize = getAdSize();
			// Set the adaptive ad size to the ad view.
			adview.setAdSize(adSize);
			adSizeSet = true;
		}

		// Start loading the ad in the background.
		adview.loadAd(adRequest);
	}

	/**
	 * Starts the consent flow, then sets up two triggers for the first ad load: the consent
	 * callback, or consent saved from an earlier run, may initialize the SDK, while the layout
	 * listener may request an ad. Whichever happens last makes the request, so the ad is neither
	 * loaded before the width is known nor skipped when layout ends first.
	 */
	public void admob_ump(){
		googleMobileAdsConsentManager =
				GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
		googleMobileAdsConsentManager.gatherConsent(
				this,
				consentError -> {
					if (consentError != null) {
						// Consent not obtained in current session.
						Log.w(
								TAG,
								String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
					}

					// Consent may be gathered only now, so the SDK is initialized here as well as
					// below; the guard in initializeMobileAdsSdk keeps it to one run.
					if (googleMobileAdsConsentManager.canRequestAds()) {
						initializeMobileAdsSdk();
					}

					if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
						// Regenerate the options menu to include a privacy setting.
						invalidateOptionsMenu();
					}
				});

		// Try to load ads using consent obtained in a previous session.
		if (googleMobileAdsConsentManager.canRequestAds()) {
			initializeMobileAdsSdk();
		}

		// Since we're loading the banner based on the adContainerView size, we need to wait until this
		// view is laid out before we can get the width.
		adContainerView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						() -> {
							// getAndSet lets only the first layout pass through, since this
							// listener is called on every later layout too.
							if (!initialLayoutComplete.getAndSet(true)
									&& googleMobileAdsConsentManager.canRequestAds()) {
								send_admob_request();
							}
						});
	}

	/**
	 * Marks the app as allowed to show ads on every call, but initializes the SDK only once. If
	 * layout has already finished, the layout listener has already fired, so the ad is requested
	 * from here instead.
	 */
	private void initializeMobileAdsSdk() {

		((MyApplication) getApplication()).ok2showAd = true;

		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}

		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});

		// Load an ad.
		if (initialLayoutComplete.get()) {
			send_admob_request();
		}
	}

	/** Returns the adaptive banner size for the current screen width. */
	private AdSize getAdSize() {

		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		// Uses the full display width as the ad width.
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts pixels to density-independent units, as the adaptive size call expects; for
		// example, 1080 px at density 2.75 gives an ad width of 392.
		int adWidth = (int) (widthPixels / density);

		// Return the adaptive ad size.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@Override
	protected void onDestroy() {
		showAd(false);
		// The session and its pump end with this screen; a new screen starts without them.
		if (m_dalleBex != null) m_dalleBex.sdk_SSHCleanup();
		adview.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// A null host is saved as empty and a zero port as 22, so initGui always reads usable
		// values back.
		savedInstanceState.putString(getString(R.string.target_ip), (m_ssh_ip == null) ? EmptyStr : m_ssh_ip);
		savedInstanceState.putInt(getString(R.string.target_port), (m_ssh_port == 0) ? SSH_DEFAULT_PORT : m_ssh_port);

		if ((m_ssh_ip != null) && (m_ssh_port != 0)) {
			// Also writes host and port to the settings file, so a fresh start with no bundle
			// finds them.
			userSettings(false, new String[]{m_ssh_ip, m_ssh_port + EmptyStr});
		}

		savedInstanceState.putBoolean("use_default", m_use_default);
		savedInstanceState.putBoolean("keys_off", m_keys_off);
		savedInstanceState.putBoolean("stickykeyboard_off", m_stickykeyboard_off);
		savedInstanceState.putBoolean("connected", m_connected);

		// Keeps the last output so the new screen can show it again.
		savedInstanceState.putString("lastMessage", (m_receivedMessage != null) ?
				m_receivedMessage.getLastMessage() : EmptyStr);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Get a reference to the options menu item containing the privacy settings submenu.
		MenuItem privacyItem = menu.findItem(R.id.privacy_settings);
		// Show the privacy settings option only when a privacy options form is required.
		privacyItem.setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// Each title names the action a tap would do, so when the keys are off the item reads
			// as turning them on. Connect and disconnect are never shown together.
			menu.findItem(R.id.keys_menu_item).setTitle(m_keys_off ? getString(R.string.keys_on) : getString(R.string.keys_off));
			menu.findItem(R.id.stickykeyboard_menu_item).setTitle(m_stickykeyboard_off ? getString(R.string.stickykeyboard_on) : getString(R.string.stickykeyboard_off));
			menu.findItem(R.id.connect_menu_item).setVisible(!m_connected);
			menu.findItem(R.id.disconnect_menu_item).setVisible(m_connected);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		// Only the size not in use is offered.
		menu.findItem(R.id.context_menu_big_font).setVisible(m_use_default);
		menu.findItem(R.id.context_menu_normal_font).setVisible(!m_use_default);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() ==	R.id.ssh_menu_item) {
			ShowSSHSettingDialog(getString(R.string.ssh_setting), 0);
		} else if (item.getItemId() == R.id.connect_menu_item) {
			startSSH();
		} else if (item.getItemId() == R.id.disconnect_menu_item) {
			ShowConfirmDialog(getString(R.string.confirm_title), getString(R.string.confirm_disconnect));
		} else if (item.getItemId() == R.id.interupt_menu_item) {
			// Interrupt and Ctrl-D do nothing before the first connect.
			if (m_dalleBex == null) return true;
			m_dalleBex.sdk_SSHInternalCmd(INTERUPT,EmptyStr);
		} else if (item.getItemId() == R.id.ctrlDexit_menu_item) {
			if (m_dalleBex == null) return true;
			m_dalleBex.sdk_SSHInternalCmd(CTRLD, EmptyStr);
		} else if (item.getItemId() == R.id.keys_menu_item) {
			// toggleKeys gets the old value, so keys that were off become visible; the flag must
			// be flipped after this call.
			toggleKeys(m_keys_off);
			m_keys_off = !m_keys_off;
		} else if (item.getItemId() == R.id.stickykeyboard_menu_item) {
			m_stickykeyboard_off = !m_stickykeyboard_off;
			// The toast is picked from the flag's new value.
			if (!m_stickykeyboard_off) {
				Toast.makeText(this, getString(R.string.msg_sticky_off), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.msg_sticky_on), Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.about_menu_item) {
			ShowSSHSettingDialog(getString(R.string.about), 1);
		} else if (item.getItemId() == R.id.premium_menu_item) {
			gotoPremium();
		} else if (item.getItemId() == R.id.privacy_settings) {
			// Handle changes to user consent.
			googleMobileAdsConsentManager.showPrivacyOptionsForm(
					MainActivity.this,
					formError -> {
						if (formError != null) {
							Toast.makeText(MainActivity.this, formError.getMessage(), Toast.LENGTH_SHORT)
									.show();
						}
					});
		}
		return true;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.context_menu_big_font:
				// Records the choice so onSaveInstanceState and initGui keep the size across
				// recreation.
				m_use_default = false;
				m_displayMessage.setTextSize(BIGFONT);
				break;
			case R.id.context_menu_normal_font:
				m_use_default = true;
				m_displayMessage.setTextSize(DEFFONT);
				break;
			case R.id.context_menu_copy:
				((ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE))
						.setText(m_displayMessage.getText());
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Sends the typed text over the session. processHistoryCommand runs first and may replay a
	 * pending history command instead, which ends the send here.
	 */
	public void onClick_Send(View view) {
		// Make sure I have the connection and text entered
		if (m_dalleBex == null)
			return;
		// Make sure I have the proper view and text to send
		if ((m_mesg2send == null) || (m_mesg2send.getText() == null))
			return;

		// Trimmed text is what is compared with the history command and with "clear".
		String command = m_mesg2send.getText().toString().trim();
		if (processHistoryCommand(command))
			return;

		// An empty trimmed command sends the raw text instead
		if (command.length() > 0)
			m_dalleBex.sdk_SSHSend(command);
		else
			m_dalleBex.sdk_SSHSend(m_mesg2send.getText().toString());
		gCommandSent = true;
	}

	public boolean getStickyKeyboardStatus() {
		return m_stickykeyboard_off;
	}

	/**
	 * Restores settings and builds the view wiring. With a saved bundle the values come from it;
	 * otherwise host and port come from the settings file, and a missing file or an unparseable
	 * port leaves the host empty and the port at 22. SSHMessage is built only after the views it
	 * writes to are found.
	 */
	private void initGui(Bundle savedInstanceState) {
		String lastMessage = EmptyStr;

		if (savedInstanceState != null) {
			m_ssh_ip = savedInstanceState.getString(getString(R.string.target_ip));
			m_ssh_port = savedInstanceState.getInt(getString(R.string.target_port));
			m_use_default = savedInstanceState.getBoolean("use_default");
			m_keys_off = savedInstanceState.getBoolean("keys_off");
			m_stickykeyboard_off = savedInstanceState.getBoolean("stickykeyboard_off");
			// The flag is read only so that updateConnectionStatus(false) can tell a session that
			// was up before and show the disconnected toast.
			m_connected = savedInstanceState.getBoolean("connected");
			// The session ended with the screen that saved this state, and the user is told so.
			updateConnectionStatus(false);
			lastMessage = savedInstanceState.getString("lastMessage");
		} else {
			String[] ip_port = new String[]{EmptyStr, EmptyStr};
			userSettings(true, ip_port);
			try {
				m_ssh_ip = ip_port[0];
				m_ssh_port = Integer.parseInt(ip_port[1]);
			}
			catch (Exception ex) {
				m_ssh_port = SSH_DEFAULT_PORT;
			}
		}

		m_mesg2send = findViewById(R.id.msg2send);
		addEdit2SendListener(m_mesg2send);
		m_displayMessage = findViewById(R.id.text1);
		registerForContextMenu(m_displayMessage);

		// Keeps the soft keyboard from opening as soon as the screen appears.
		m_mesg2send.clearFocus();

		if (!m_use_default)
			m_displayMessage.setTextSize(BIGFONT);
		m_keysLayout = findViewById(R.id.keysLayout);

		if (!m_keys_off)
			m_keysLayout.setVisibility(RelativeLayout.VISIBLE);
		else
			m_keysLayout.setVisibility(RelativeLayout.GONE);

		m_receivedMessage = new SSHMessage(m_displayMessage, m_mesg2send, this);

		if (lastMessage.length() > 0) {
			if (m_receivedMessage != null) {
				// Replays the saved output into the display through the same handler used for live
				// output.
				m_receivedMessage.notificationHandler(0, lastMessage);
			}
		}
		// Turns off stylus handwriting on the send box where the platform supports it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			m_mesg2send.setAutoHandwritingEnabled(false);
		}
	}	
	
	/**
	 * Sends on the keyboard's Done action or on an Enter key-down without Shift. Shift+Enter
	 * returns false, so the EditText handles that key itself.
	 */
	private void addEdit2SendListener(EditText edit2send) {
		m_mesg2send.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done key pressed
					onClick_Send(m_mesg2send);
					handled = true;
				} else if (event != null) {
					// Enter key pressed
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
							(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
							(!event.isShiftPressed())) {
						onClick_Send(m_mesg2send);
						handled = true;
					}
				}
				return handled;
			}
			
		});		
	}
	
	/**
	 * Connects to the stored host: a blank host only shows a toast. The output view is cleared and
	 * the mode reset before the session is built, and the pump starts only after m_dalleBex is
	 * set, because the pump thread reads that field.
	 */
	private void startSSH() {
		if ((m_ssh_ip== null) || (m_ssh_ip.trim().length() == 0)) {
			Toast.makeText(this, getString(R.string.need_ip), Toast.LENGTH_LONG).show();
			return;
		}
		m_displayMessage.setText(EmptyStr);
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
		
		// The library logs in with the RSA key when one exists.
		new RSAKeys(this).checkRSAKeys();

		// m_receivedMessage is passed in as the receiver for session output; the two trailing
		// zeros are passed as they stand.
		m_dalleBex = new MobileSSHAPIs(m_receivedMessage, m_sshID, m_ssh_ip, m_ssh_port, 0, 0);
		
		startPumpingSSHMessages();
	}
	
	/**
	 * Runs the pump on a background thread so its blocking loop stays off the UI thread.
	 */
	private void startPumpingSSHMessages() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// This call runs on the pump thread. An exception ends the thread, and the
					// session is then reported down.
					m_dalleBex.sdk_SSHPumpMessage();
				}
				catch (Exception ex) {
					updateConnectionStatus(false);
				}
			}
		};
		new Thread(runnable, PUMP).start();			
	}

	/**
	 * Shows either the about text (about == 1) or the host and port editor (about == 0) in one
	 * dialog. In editor mode OK saves the host, the port and the host list; a blank or non-numeric
	 * port becomes 22.
	 */
	private void ShowSSHSettingDialog(String title, final int about) {

		final TextView tv_about = new TextView(this);
		final CComboBox ip = new CComboBox(this);
		TextView tv_ip = new TextView(this);
		TextView tv_port = new TextView(this);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);

		builder.setTitle(title);

		final EditText port = new EditText(this);

		if (about == 1) { //About
			layout.addView(tv_about);
			tv_about.setTextColor(Color.WHITE);
			tv_about.setText(Html.fromHtml(getString(R.string.about_details)));
		} else { //SSH setting
			port.setSingleLine();

			ip.setBackgroundColor(Color.WHITE);
			port.setBackgroundColor(Color.WHITE);
			ip.setTextColor(Color.BLACK);
			port.setTextColor(Color.BLACK);

			tv_ip.setTextColor(Color.WHITE);
			tv_ip.setPadding(5, 5, 5, 5);
			tv_port.setTextColor(Color.WHITE);
			tv_port.setPadding(5, 5, 5, 5);
			port.setInputType(InputType.TYPE_CLASS_NUMBER);

			tv_ip.setText(getString(R.string.target_ip));
			tv_port.setText(getString(R.string.target_port));

			layout.addView(tv_ip);
			layout.addView(ip);
			layout.addView(tv_port);
			layout.addView(port);

			if ((m_ssh_ip != null) && (m_ssh_ip.length() > 0)) {
				ip.setText(m_ssh_ip);
				ip.setSelection(m_ssh_ip.length());
			} else
				ip.setText(EmptyStr);

			// The suggestions list the current host first, then the saved hosts.
			ip.setSuggestionSource(hostNames(true, null));

			if (m_ssh_port == 0)
				m_ssh_port = SSH_DEFAULT_PORT;
			port.setText(m_ssh_port + EmptyStr);
		}

		builder.setView(layout);
		builder.setPositiveButton(getString(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (about == 0) {
					m_ssh_ip = ip.getText().toString().trim();

					try {
						m_ssh_port = Integer.parseInt(port.getText().toString());
					}
					catch (Exception ex) {
						m_ssh_port = SSH_DEFAULT_PORT;
					}

					userSettings(false, new String[]{m_ssh_ip, m_ssh_port + EmptyStr});
					// Saves the combo's items, with the current host first and no duplicates of
					// it.
					hostNames(false, ip.getItems());
				}
			}
		});

		if (about == 0) {
			// Cancel and Remove need handlers, even empty ones, for the buttons to be created at
			// all.
			builder.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setNeutralButton(getString(R.string.remove_ip), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}

		AlertDialog dialog = builder.create();
		dialog.show();

		// Override the neutral button so the dialog stays open while confirming removal
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowRemoveConfirmDialog(ip, getString(R.string.confirm_remove));
			}
		});

		// Makes the links in the about text clickable.
		tv_about.setMovementMethod(LinkMovementMethod.getInstance());
	}


	/**
	 * Asks before logging out; OK resets the requested mode and then sends the logout command to
	 * the session, if one exists.
	 */
	private void ShowConfirmDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setPositiveButton(getString(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);

				if (m_dalleBex != null) {
					m_dalleBex.sdk_SSHInternalCmd(LOGOUT, EmptyStr);
				}
				showAd(true);
			}
		});
		builder.show();
	}

	/**
	 * On OK, removes the selected host from the combo; the change reaches the file only when the
	 * settings dialog's OK is pressed.
	 */
	private void ShowRemoveConfirmDialog(final CComboBox host, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_title));
		builder.setMessage(message);

		builder.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setPositiveButton(getString(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				host.removeSelectedItem();
			}
		});
		builder.show();
	}


	private void userSettings(boolean bRead, String[] ip_port) {
		try {
			if (bRead) {
				byte[] data = new byte[256];
				FileInputStream fis = getBaseContext().openFileInput(USERSETTINGS);
				if (fis == null) return;

				fis.read(data);
				fis.close();

				String ips = new String(data, "UTF-8");
				if (ips.contains(GLUE)) {
					int first = ips.indexOf(GLUE);
					int last = ips.lastIndexOf(GLUE);

					if ((first < last) && (last  < ips.length())) {
						ip_port[0]= ips.substring(0, first);
						ip_port[1]= ips.substring(first+1, last);
					}
				}
			} else {
				// Writing needs exactly a host and a port.
				if ((ip_port == null) || (ip_port.length != 2)) return;
				getBaseContext().deleteFile(USERSETTINGS);
				FileOutputStream fos = getBaseContext().openFileOutput(USERSETTINGS, MODE_PRIVATE);
				fos.write(ip_port[0].trim().concat(GLUE).concat(ip_port[1].trim()).concat(GLUE).getBytes("UTF-8"));
				fos.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Reads or writes the saved host list. Writing puts the current host first, then each other
	 * non-blank entry that differs from it. Reading returns the current host first, then each
	 * saved line that differs from it, so the current host appears once. With no file yet, reading
	 * returns just the current host.
	 */
	private ArrayList<String> hostNames(boolean bRead, String[] list) {
		ArrayList<String> hosts = new ArrayList<String>();
		try {
			String path = getFilesDir().getAbsolutePath();
			if (!path.endsWith("/")) path = path + "/";

			if (!bRead) {
				// An empty list leaves the saved file untouched.
				if ((list == null) || (list.length == 0)) return hosts;

				getBaseContext().deleteFile(HOSTNAMES);
				FileWriter fWriter = new FileWriter(path + HOSTNAMES);
				if ((m_ssh_ip != null) && (m_ssh_ip.length() > 0))
					fWriter.write(m_ssh_ip + "\n");

				for (int i = 0; i < list.length; i++) {
					if ((list[i] == null) || (list[i].trim().length() == 0)) continue;
					if ((m_ssh_ip == null) || list[i].contentEquals(m_ssh_ip)) continue;

					fWriter.write(list[i] + "\n");
				}
				fWriter.close();
			} else {
				try {
					if ((m_ssh_ip != null) && (m_ssh_ip.length() > 0))
						hosts.add(m_ssh_ip);

					BufferedReader bufferedReader = new BufferedReader(new FileReader(path + HOSTNAMES));
					String token;
					while ((token = bufferedReader.readLine()) != null) {
						if (token.contentEquals(m_ssh_ip)) continue;
						hosts.add(token);
					}
					bufferedReader.close();
				} catch (FileNotFoundException ex) {
				} //no saved host names yet
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return hosts;
	}

	private void toggleKeys(boolean toggle) {
		m_keysLayout.setVisibility(toggle ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
	}

	/**
	 * Asks the remote side to clear the text it was given, using the console-clear command code;
	 * empty or null text does nothing.
	 */
	private void clearRemoteConsole(String strCmd) {
		if (m_dalleBex != null && strCmd != null && strCmd.length() > 0) {
			m_dalleBex.sdk_SSHInternalCmd(CONSOLE_CLS, strCmd);
		}
	}

	/**
	 * Runs before every send and returns true when the send is already handled. When the typed
	 * text equals a pending history command, such as a line recalled with Up, that line is echoed
	 * to the display and only an empty line is sent, since the remote side already has the text.
	 * Any other text first asks the remote side to clear the pending history text, and then the
	 * normal send goes ahead.
	 */
	private boolean processHistoryCommand(String cmd) {
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
		if (m_connected) {
			// Blanks the display, but still returns false, so "clear" is sent on as well.
			if (cmd.contentEquals(CMD_CLEAR)) {
				m_displayMessage.setText(EmptyStr);
			}
		}
		if (m_dalleBex != null) {
			if ((m_receivedMessage.getHistoryCommand() != null )&& (m_receivedMessage.getHistoryCommand().length() > 0)) {
				if (cmd.contentEquals(m_receivedMessage.getHistoryCommand())) {
					m_receivedMessage.notificationHandler(0, m_receivedMessage.getHistoryCommand());
					m_dalleBex.sdk_SSHSend(EmptyStr);
					gCommandSent = true;
					return true;
				} else {
					clearRemoteConsole(m_receivedMessage.getHistoryCommand());
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------- tb --
	public void onClick_Tab(View v) {
		String strCmd = m_mesg2send.getText().toString().trim();
		m_mesg2send.setText(EmptyStr);
		if ((m_dalleBex != null) && (strCmd.length() > 0)) {
			String lastCmd = m_receivedMessage.getHistoryCommand();
			m_receivedMessage.setHistoryCommand(strCmd);
			m_receivedMessage.setRequestedCommand(ECommands.ECmd_Tab);
			if (lastCmd.contentEquals(strCmd)) {
				m_dalleBex.sdk_SSHInternalCmd(CMD_TAB, "\t");
			} else {
				if (lastCmd.length() > 0) {
					clearRemoteConsole(lastCmd);
				}
				m_dalleBex.sdk_SSHInternalCmd(CMD_TAB, strCmd + '\t');
			}
		}
	}
	// ---------------------------------------------------------------------- up --
	public void onClick_Up(View v) {
		// The mode is set before the command so the output that follows is handled as a history
		// recall.
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Arrow_Up);
		if (m_dalleBex != null) {
			m_dalleBex.sdk_SSHInternalCmd(ARROW_UP, EmptyStr);
		}	
	}
	// --------------------------------------------------------------------- dwn --
	public void onClick_Down(View v) {
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Arrow_Dn);
		if (m_dalleBex != null) {
			m_dalleBex.sdk_SSHInternalCmd(ARROW_DN, EmptyStr);
		}
	}

	public boolean getConnectionStatus() {
		return m_connected;
	}
	/**
	 * Shows the disconnected toast only on a change from connected to not connected; repeat false
	 * calls stay silent.
	 */
	public void updateConnectionStatus(boolean connStatus) {
		boolean oldStatus = m_connected;
		m_connected = connStatus;
		if (oldStatus && !m_connected) {
			// The status may come on the pump thread, and a toast needs the UI thread.
			runOnUiThread(() -> Toast.makeText(this, getString(R.string.msg_disconnected), Toast.LENGTH_LONG).show());
		}
	}

	private void gotoPremium(){
		// Opens the store listing of the premium version through a view intent.
		Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(PREMIUMVER));
		startActivity(marketIntent);
	}


	private void showAd(boolean show){
	}
}
