// Stand-in for the MiCode file explorer library (net.micode.fileexplorer), which no registry
// serves: a list of the folders and files on external storage; a folder opens, a file is
// selected or unselected, and the selection is reported to the callback.
package net.micode.fileexplorer;

public class FileInfo {
    public String fileName;
    public String filePath;
    public boolean IsDir;

    @Override
    public String toString() {
        return IsDir ? fileName + "/" : fileName;
    }
}
