/*
 * Manages one key file, named "dallebex.key", in the app's files directory and mirrors its text
 * into a scrolling TextView. Generation shows a toast and passes the key path to the native SSH
 * layer. A background thread then issues the generate command and rereads the file, and view posts
 * the text and a completion dialog to the UI thread. Delete, export and view all work from the
 * path built in the constructor.
 */
package dalleBex.feng.gao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import pelbeBex.feng.gao.MobileSSHAPIs;

public class RSAKeys {
	private final String RSAKey		 = "dallebex.key";
	private final String GENERATE	 = "generate_rsa_key";

	private final String EmptyStr	 = "";
	private final String PathDelimiter = "/";
	private String m_path;
	private TextView   m_view;
	
	public RSAKeys(Activity act ) {
		// The trailing delimiter lets the file name be appended directly, as in "/data/files" plus
		// "/" plus "dallebex.key".
		m_path = act.getFilesDir().getAbsolutePath();
		if ( !m_path.endsWith(PathDelimiter))
			m_path += PathDelimiter;
	}
	
	public RSAKeys(View view) {
		m_view = (TextView) view;
		m_view.setMovementMethod(new ScrollingMovementMethod());
		m_path = view.getContext().getFilesDir().getAbsolutePath();
		if ( !m_path.endsWith(PathDelimiter))
			m_path += PathDelimiter;
		// Loads any existing key into the view at creation. view(false) shows no dialog, and a
		// missing file just returns.
		view(false);
	}
	
	public void checkRSAKeys() {
		String rsakey = EmptyStr;
		// When no key file exists, the native call gets EmptyStr instead of a path.
		if ( exists() )
			rsakey = m_path + RSAKey;
		
		MobileSSHAPIs.SSHInternalCmd(0, rsakey);
	}

	public void generate() {
		Toast toast = Toast.makeText(m_view.getContext(), 
									 m_view.getContext().getString(R.string.generate_rsa_msg),
									 Toast.LENGTH_LONG);
		toast.show();
		
		// The path goes to the native layer before the worker issues GENERATE, so the two calls
		// run in that order.
		MobileSSHAPIs.SSHInternalCmd(0, m_path+RSAKey);
		generateWorker();
	}
	
	public boolean exists() {
		File rsa = new File(m_path+RSAKey);
		return ( rsa != null && rsa.exists() );
	}
	
	public void delete() {
		if ( exists() ) {
			File rsa = new File(m_path+RSAKey);
			rsa.delete();
			// Clearing the view keeps it in step with the removed file, so a later export copies
			// empty text.
			m_view.setText(EmptyStr);
		}
	}
	
	public void export() {
		ClipboardManager clipboard = (ClipboardManager) m_view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies what the view shows rather than the file, so it reflects the last view or delete.
		clipboard.setText(m_view.getText());
	}
	
	public void view(final boolean showmsg) {

		// Only the first read is shown, up to 8192 chars.
		final char[] buffer = new char[8192];
		int count = 0;
		
		FileReader reader;
		try {
			reader = new FileReader(m_path+RSAKey);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			// read returns -1 for an empty file. Math.max turns that into 0, so valueOf builds an
			// empty string instead of failing on a negative count. On IOException, count also
			// stays 0.
			count = Math.max(reader.read(buffer), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final String key = String.valueOf(buffer, 0, count);
		((Activity) m_view.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				m_view.setText(key);
				
				if ( showmsg ) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(m_view.getContext());
					dlg.setTitle(m_view.getContext().getString(R.string.keys_rsa_complete));
					dlg.setMessage(m_view.getContext().getString(R.string.generate_rsa_completed));
					dlg.setPositiveButton(m_view.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					});
					dlg.show();
				}
			}
		});
		
		try {
			// The reader can be closed after posting, because key already holds its own copy of
			// the characters.
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void generateWorker() {
		Runnable task = new Runnable() {
			public void run() {
				try {
					MobileSSHAPIs.SSHInternalCmd(0, GENERATE);
					view(true);
				}
				catch (Exception e) {
				}
			}
		};
		// A separate thread keeps the native generate call off the UI thread. Any exception it
		// throws is discarded, so no text or dialog appears in that case.
		Thread worker = new Thread(task, EmptyStr);
		worker.start();	
	}
}
