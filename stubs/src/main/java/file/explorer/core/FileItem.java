// Stand-in for the local file explorer library (file.explorer.core), which no registry serves: a
// list of the folders and files under external storage; a folder opens, a file is selected or
// unselected, and the selection is reported to the listener.
package file.explorer.core;

import java.io.File;

public class FileItem {
    public final File file;

    public FileItem(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return file.isDirectory() ? file.getName() + "/" : file.getName();
    }
}
