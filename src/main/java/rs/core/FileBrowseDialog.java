/*
 * Shows a folder browser dialog where the user picks or types a .json file name, then passes the
 * chosen File to a callback. show builds the dialog and a list whose adapter both draws entries
 * and handles taps, then rewires the OK button once the dialog is shown. The current folder, name
 * field and adapter are static, so the last visited folder carries over to the next call, and
 * these fields serve only the most recently shown dialog.
 */
package rs.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import rs.corelibrary.R;

/**
 * Dialog for browse folder with file chooser
 */
public class FileBrowseDialog {
	public static interface OnFileSelectedListener {
		public void onFileSelected(File f, boolean writeMode);
	}
	private static final String ROOT = "/";
	/**
	 * Starts at external storage and changes on every navigation, so the next show opens where the
	 * previous one left off.
	 */
	private static File _folder = Environment.getExternalStorageDirectory();
	private static TextView file;
	private static FileAdapter ADAPTER;
	
	public static void show(final Context context, final OnFileSelectedListener listener, final boolean writeMode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.file_browser, null);
		file = ((TextView) view.findViewById(R.id.ed_filename));
		// In read mode the name can only be filled by tapping a file in the list. In write mode it
		// is editable and starts with a default name.
		file.setEnabled(writeMode);
		if(writeMode)
			file.setText("settings.json");
		builder.setView(view);

		//Must override later to prevent auto dismiss
		builder.setPositiveButton(android.R.string.ok, null);
		
		ListView folders = (ListView) view.findViewById(R.id.lv_folders);
		folders.setAdapter(ADAPTER = new FileBrowseDialog.FileAdapter(context));
		folders.setOnItemClickListener(ADAPTER);
		
		final AlertDialog d = builder.create();
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				final Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						// The name is resolved against the folder the adapter last showed, so
						// navigating after typing a name changes where the file points.
						listener.onFileSelected(new File(_folder, file.getText().toString()), writeMode);
					}
				});
				// OK is only available while a file name is entered
				file.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						b.setEnabled(!s.toString().isEmpty());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
			}
		});
		d.show();
	}
	
	private static class FileAdapter extends ArrayAdapter<File> implements AdapterView.OnItemClickListener {
		public FileAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			update(_folder);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File f = getItem(position);
			// The name check must come before isDirectory. The ".." entry is a relative path, and
			// isDirectory would resolve it against the process working directory, not the shown
			// folder.
			if(f.getName().equals("..")) {
				update(_folder.getParentFile());
			} else if(f.isDirectory()){
				update(f);
			} else {
				FileBrowseDialog.file.setText(f.getName());
			}
		}

		/**
		 * Rebuilds the list as "..", unless f is the root path, then writable subfolders, then
		 * .json files. An unreadable folder shows only "..". For example, "a", "b.json" and
		 * "c.txt" list as "..", "a", "b.json".
		 */
		public void update(File f) {
			_folder = f;
			clear();
			if (!ROOT.equals(f.getPath())) add(new File(".."));
			if(f.listFiles() != null) {
				for(File sub: f.listFiles()) {
					if(sub.isDirectory() && sub.canWrite()) 
						add(sub);
				}
				for(File sub: f.listFiles()) {
					if(!sub.isDirectory() && sub.getName().endsWith(".json")) 
						add(sub);					
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Shows only the file name instead of the full path.
			View view = super.getView(position, convertView, parent);
			((TextView) view).setText(getItem(position).getName());
			return view;
		}
	}
}
