// Stand-in for the MiCode file explorer library (net.micode.fileexplorer), which no registry
// serves: a list of the folders and files on external storage; a folder opens, a file is
// selected or unselected, and the selection is reported to the callback.
package net.micode.fileexplorer;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileViewActivity extends Fragment {
    public interface SelectFilesCallback {
        void selected(ArrayList<FileInfo> files);
    }

    /** The folder being shown and the files selected so far. */
    public class FileViewInteractionHub {
        private final File root;
        private File current;
        private final ArrayList<FileInfo> selected = new ArrayList<FileInfo>();

        FileViewInteractionHub(File root) {
            this.root = root;
            this.current = root;
        }

        public List<FileInfo> getSelectedFileList() {
            return selected;
        }

        /** Shows the parent folder; false when already at the root. */
        public boolean onBackPressed() {
            if (current.equals(root) || current.getParentFile() == null) {
                return false;
            }
            current = current.getParentFile();
            refresh();
            return true;
        }
    }

    protected FileViewInteractionHub mFileViewInteractionHub;
    protected boolean mBackspaceExit;
    private SelectFilesCallback callback;
    private ArrayAdapter<FileInfo> adapter;

    public void startSelectFiles(SelectFilesCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<FileInfo>(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        mFileViewInteractionHub = new FileViewInteractionHub(Environment.getExternalStorageDirectory());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo info = adapter.getItem(position);
                if (info.IsDir) {
                    mFileViewInteractionHub.current = new File(info.filePath);
                    refresh();
                    return;
                }
                List<FileInfo> selected = mFileViewInteractionHub.selected;
                FileInfo chosen = find(selected, info.filePath);
                if (chosen == null) {
                    selected.add(info);
                } else {
                    selected.remove(chosen);
                }
                if (callback != null) {
                    callback.selected(new ArrayList<FileInfo>(selected));
                }
            }
        });
        refresh(list);
        return list;
    }

    private void refresh() {
        if (getView() instanceof ListView) {
            refresh((ListView) getView());
        }
    }

    private void refresh(ListView list) {
        File[] files = mFileViewInteractionHub.current.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        adapter.clear();
        for (File file : files) {
            if (!file.isHidden()) {
                FileInfo info = new FileInfo();
                info.fileName = file.getName();
                info.filePath = file.getAbsolutePath();
                info.IsDir = file.isDirectory();
                adapter.add(info);
            }
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            list.setItemChecked(i, find(mFileViewInteractionHub.selected, adapter.getItem(i).filePath) != null);
        }
    }

    private static FileInfo find(List<FileInfo> items, String path) {
        for (FileInfo item : items) {
            if (item.filePath.equals(path)) {
                return item;
            }
        }
        return null;
    }
}
