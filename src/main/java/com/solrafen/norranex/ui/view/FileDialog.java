/*
 * Lists one folder's entries as dialog items and reports the picked file to the registered
 * listeners. loadFileList sets currentPath and rebuilds fileList, which createFileDialog shows and
 * whose click index maps back to a name. Picking a folder reloads the list and opens a fresh
 * dialog, while picking a file, or the optional select-directory button, calls every listener.
 * setFileEndsWith changes the mask and reloads the current folder.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A dialog to pick a file from the device storage: it lists the folders and the files that match the
 * mask of the current folder, ".." goes one folder up. The chosen file goes to the file listeners.
 */
public class FileDialog {
    /**
     * Entry listed first whenever the folder has a parent; getChosenFile maps it to that parent.
     */
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final List<FileSelectedListener> fileListeners = new ArrayList<>();
    private File currentPath;
    /**
     * Names in dialog order, so a click index selects from this array.
     */
    private String[] fileList;
    /**
     * Lowercased suffix such as ".pdf", or null to list every file.
     */
    private String fileEndsWith;
    private boolean selectDirectoryOption;

    /**
     * @param path the folder to start in; the root of the external storage when it does not exist
     */
    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        // Falls back to the external storage root, so loadFileList has a folder to list.
        if (path == null || !path.exists()) {
            path = Environment.getExternalStorageDirectory();
        }
        loadFileList(path);
    }

    /**
     * @param fileEndsWith the mask of the files to list, "*.pdf"; "*.*" or null lists every file
     */
    public void setFileEndsWith(String fileEndsWith) {
        String mask = fileEndsWith;
        if (mask != null) {
            mask = mask.trim();
            // After trimming, "*.pdf" becomes ".pdf"; "*.*" becomes ".*" and then null, as do "*"
            // and a blank mask.
            if (mask.startsWith("*")) {
                mask = mask.substring(1);
            }
            if (".*".equals(mask) || mask.isEmpty()) {
                mask = null;
            }
        }
        // Lowercased with a fixed locale, as are file names in the filter, so ".PDF" and ".pdf"
        // list the same files.
        this.fileEndsWith = mask != null ? mask.toLowerCase(Locale.US) : null;
        loadFileList(currentPath);
    }

    /**
     * @param selectDirectoryOption whether the current folder itself can be chosen
     */
    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    public void showDialog() {
        createFileDialog().show();
    }

    private Dialog createFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fireFileSelected(currentPath);
                }
            });
        }
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                if (chosenFile.isDirectory()) {
                    // For a folder, the list is rebuilt and the dialog replaced, since the open
                    // dialog still holds the old array.
                    loadFileList(chosenFile);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                } else {
                    fireFileSelected(chosenFile);
                }
            }
        });
        return builder.create();
    }

    private void fireFileSelected(File file) {
        // Iterates over a copy, so a listener that adds listeners does not disturb the loop.
        for (FileSelectedListener listener : new ArrayList<>(fileListeners)) {
            listener.fileSelected(file);
        }
    }

    private void loadFileList(File path) {
        this.currentPath = path;
        List<String> names = new ArrayList<>();
        // The root has no parent and so gets no ".." entry.
        if (path.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Unreadable entries are left out; readable folders always stay so they can be
                // entered, while files must end with the mask.
                if (!file.canRead()) {
                    return false;
                }
                if (file.isDirectory()) {
                    return true;
                }
                return fileEndsWith == null || file.getName().toLowerCase(Locale.US).endsWith(fileEndsWith);
            }
        });
        // listFiles returns null when the path cannot be listed; then only the ".." entry, if any,
        // is shown.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        // Folders sort before files, and each group by name ignoring case: folders
                        // "docs", "Zip", then "a.pdf", "B.pdf".
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                names.add(file.getName());
            }
        }
        fileList = names.toArray(new String[names.size()]);
    }

    private File getChosenFile(String fileChosen) {
        if (PARENT_DIR.equals(fileChosen)) {
            // For "..", the parent of the current folder; otherwise the named entry inside it.
            return currentPath.getParentFile();
        }
        return new File(currentPath, fileChosen);
    }
}
