// Stand-in for the local file explorer library (file.explorer.core), which no registry serves: a
// list of the folders and files under external storage; a folder opens, a file is selected or
// unselected, and the selection is reported to the listener.
package file.explorer.core;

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

public class FileExplorerFragment extends Fragment {
    public interface OnFilesSelectedListener {
        void selected(ArrayList<FileItem> selectedFiles);
    }

    /** The folder being shown and the files selected so far. */
    public class FileViewInteractionHub {
        private final File root;
        private File current;
        private final ArrayList<FileItem> selected = new ArrayList<FileItem>();

        FileViewInteractionHub(File root) {
            this.root = root;
            this.current = root;
        }

        public List<FileItem> getSelectedFileList() {
            return selected;
        }

        /** Shows the parent folder; false when already at the root. */
        public boolean navigateUp() {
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
    private OnFilesSelectedListener listener;
    private ArrayAdapter<FileItem> adapter;

    public void startSelectFiles(OnFilesSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<FileItem>(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        mFileViewInteractionHub = new FileViewInteractionHub(Environment.getExternalStorageDirectory());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = adapter.getItem(position);
                if (item.file.isDirectory()) {
                    mFileViewInteractionHub.current = item.file;
                    refresh();
                    return;
                }
                List<FileItem> selected = mFileViewInteractionHub.selected;
                FileItem chosen = find(selected, item.file);
                if (chosen == null) {
                    selected.add(item);
                } else {
                    selected.remove(chosen);
                }
                if (listener != null) {
                    listener.selected(new ArrayList<FileItem>(selected));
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
                adapter.add(new FileItem(file));
            }
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            list.setItemChecked(i, find(mFileViewInteractionHub.selected, adapter.getItem(i).file) != null);
        }
    }

    private static FileItem find(List<FileItem> items, File file) {
        for (FileItem item : items) {
            if (item.file.equals(file)) {
                return item;
            }
        }
        return null;
    }
}
