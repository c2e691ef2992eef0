/*
 * A folder browser built on AlertDialog. Each showDialog lists the current folder; picking a
 * folder or ".." moves currentPath there and opens a new dialog, while picking a file notifies
 * every registered listener in the order they were added. currentPath is the only navigation state
 * and persists between calls, so a later showDialog resumes at the last folder visited. The suffix
 * filter applies to files only; readable folders are always listed.
 */
package com.cynerix.goup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.cynerix.goup.util.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that lets the user walk the folders from a start folder and pick a file.
 */
public class FileDialog {

	public static final String TAG = "FileDialog";

	private static final String PARENT_DIR = "..";

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity activity;
	private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
	private File currentPath;
	private String fileEndsWith;

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		// A null or missing start folder falls back to the external storage root.
		if (path == null || !path.exists()) {
			path = Environment.getExternalStorageDirectory();
		}
		currentPath = path;
	}

	/** Only files whose name ends with this (case-insensitive) are listed. */
	public void setFileEndsWith(String fileEndsWith) {
		// Lower-cased once here so listNames can compare it with each lower-cased name; null turns
		// the filter off.
		this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : null;
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListeners.add(listener);
	}

	public void showDialog() {
		// Final, so the click handler maps which back to the same array the dialog shows.
		final String[] names = listNames();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(currentPath.getPath());
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ".." is only listed when getParentFile is non-null, so chosen is never null on
				// that branch.
				File chosen = names[which].equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, names[which]);
				dialog.dismiss();
				// A folder replaces currentPath and reopens the dialog one level deeper, since the
				// old one is already dismissed.
				if (chosen.isDirectory()) {
					currentPath = chosen;
					showDialog();
				} else {
					DLog.e(TAG, "selected " + chosen);
					for (FileSelectedListener listener : fileListeners) {
						listener.fileSelected(chosen);
					}
				}
			}
		});
		builder.show();
	}

	// the folders and the matching files of the current folder, after ".." when it has a parent
	private String[] listNames() {
		List<String> names = new ArrayList<String>();
		if (currentPath.getParentFile() != null) {
			names.add(PARENT_DIR);
		}
		// list() gives null when this is not a readable folder; then only ".." is shown.
		String[] files = currentPath.list();
		if (files != null) {
			// Natural String order, so uppercase names sort before lowercase ones and folders mix
			// with files.
			Arrays.sort(files);
			for (String name : files) {
				File file = new File(currentPath, name);
				if (!file.canRead()) {
					continue;
				}
				if (file.isDirectory() || fileEndsWith == null || name.toLowerCase().endsWith(fileEndsWith)) {
					names.add(name);
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
