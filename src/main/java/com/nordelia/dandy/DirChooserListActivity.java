package com.nordelia.dandy;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the folders, and when not saving the .wav and .mp3 files, of a folder, starting at the
 * storage folder. A click on a folder enters it; on a file, it is handed back to be opened, and a
 * long press renames it. In saving mode the button takes the shown folder as the storage folder.
 */
public class DirChooserListActivity extends ListActivity {
    static final String EXTRA_FILE = "file";

    private boolean saving = false;
    private File folder = null;
    private final ArrayList<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_chooser);
        saving = getIntent().getBooleanExtra("saving", false);
        folder = AppState.getStorageDir(true);
        if (folder == null) {
            ErrorReporter.toast(R.string.file_open_failed);
            finish();
            return;
        }

        View chooseButton = findViewById(R.id.choose_button);
        if (saving) {
            chooseButton.setVisibility(View.VISIBLE);
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordingStore.setStorageDir(folder.toString());
                    finish();
                }
            });
        }

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory())
                    return false;
                RenameDialog.newInstance(file).show(getFragmentManager(), "rename_dialog");
                return true;
            }
        });
        showFolder(folder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.setActivity(this);
    }

    @Override
    protected void onPause() {
        ErrorReporter.setActivity(null);
        super.onPause();
    }

    private void showFolder(File dir) {
        folder = dir;
        ((TextView) findViewById(R.id.chooser_path)).setText(dir.toString());

        ArrayList<File> folders = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                String name = f.getName().toLowerCase();
                if (f.isDirectory())
                    folders.add(f);
                else if (!saving && (name.endsWith(".wav") || name.endsWith(".mp3")))
                    files.add(f);
            }
        }
        ErrorReporter.sortFiles(folders);
        ErrorReporter.sortFiles(files);

        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        for (File f : folders) {
            entries.add(f);
            names.add(f.getName() + "/");
        }
        for (File f : files) {
            entries.add(f);
            names.add(f.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE, file.toString()));
            finish();
        }
    }
}
