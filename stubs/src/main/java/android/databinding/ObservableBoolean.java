// Stand-in for the data binding library's ObservableBoolean (com.android.databinding:library),
// which no registry serves here: a boolean value holder.
package android.databinding;

public class ObservableBoolean {
    private boolean value;

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
