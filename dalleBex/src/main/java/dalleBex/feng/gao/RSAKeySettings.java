/*
 * Screen that displays the stored key file and lets the user create, replace, delete or copy it,
 * handing all file and native work to one RSAKeys bound to the key text view. Replacing and
 * deleting both go through one confirmation dialog, and its action code decides whether a new key
 * is generated after the old one is removed.
 */
package dalleBex.feng.gao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class RSAKeySettings extends Activity {
	private RSAKeys m_rsakeys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rsa);
		// The host may start this screen before MainActivity has loaded the library.
		System.loadLibrary("mobileSSHjni_v2");
		// InitGUI must run after setContentView, because it looks up the key view in the inflated
		// layout.
		InitGUI();
	}
	
	// Context Menu
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		
		// only the copy item applies here; hide the font items
		menu.findItem(R.id.context_menu_big_font).setVisible(false);
		menu.findItem(R.id.context_menu_normal_font).setVisible(false);
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.context_menu_copy:
			// exportRSAKeys ignores its View argument, so null is passed.
			exportRSAKeys(null);
			break;
		}
		return true;
	}		

	private void InitGUI() {
		m_rsakeys = new RSAKeys(findViewById(R.id.rsakeysview));
		// Registering the view makes a long press open onCreateContextMenu, whose copy item
		// exports the key.
		registerForContextMenu(findViewById(R.id.rsakeysview));
	}

	public void generateRSAKeys(View v) {
		// With no key file the key is generated at once; otherwise the user must confirm, and
		// action 1 makes the dialog delete and then regenerate.
		if (!m_rsakeys.exists())
			m_rsakeys.generate();
		else
			ShowConfirmDialog(1, getString(R.string.msg_replace_rsa));
	}

	public void deleteRSAKeys(View v) {
		ShowConfirmDialog(0, getString(R.string.msg_remove_rsa));
	}
	
	public void exportRSAKeys(View v) {
		m_rsakeys.export();
	}
	
	public void closeRSAKeys(View v) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Action 0 only deletes the key, while action 1 deletes and then generates. For example,
	 * replacing sends 1, so OK removes the old file before generate runs.
	 */
	private void ShowConfirmDialog(final int action, String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.confirm_title));
		dlg.setMessage(msg);
		dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel Action
			}
		});
		dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Delete runs first for both actions, and generate follows only for action 1.
				m_rsakeys.delete();
				if ( action == 1)
					m_rsakeys.generate();
			}
		});
		
		dlg.show();
	}
}
