// Stand-in under the short names the code uses for a dialog-fragment form of the AmbilWarna color
// picker, which no registry serves (a the fragment, c its listener): it shows the served
// yuku.ambilwarna AmbilWarnaDialog and reports its answer.
package yuku.ambilwarna;

public interface c {
    /** The picker was cancelled. */
    void a(a dialog);

    /** A color was chosen. */
    void a(a dialog, int color);
}
