// Stand-in for the local file explorer library (file.explorer.core), which no registry serves: a
// list of the folders and files under external storage; a folder opens, a file is selected or
// unselected, and the selection is reported to the listener.
package file.explorer.core;

public final class FileExplorerSettings {
    private FileExplorerSettings() {
    }

    /** Back goes to the parent folder before it leaves the explorer. */
    public static boolean isBackToParentEnabled() {
        return true;
    }
}
