// Stand-in under the short names the code uses for a dialog-fragment form of the AmbilWarna color
// picker, which no registry serves (a the fragment, c its listener): it shows the served
// yuku.ambilwarna AmbilWarnaDialog and reports its answer.
package yuku.ambilwarna;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class a extends DialogFragment {
    private static final String ARG_COLOR = "color";

    private c listener;

    /** A picker starting at the color; the theme is kept in the fragment's style. */
    public static a a(int color, int theme) {
        a fragment = new a();
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, color);
        fragment.setArguments(args);
        fragment.setStyle(STYLE_NORMAL, theme);
        return fragment;
    }

    public void a(c listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int color = getArguments().getInt(ARG_COLOR);
        return new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                if (listener != null) {
                    listener.a(a.this);
                }
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                if (listener != null) {
                    listener.a(a.this, color);
                }
            }
        }).getDialog();
    }
}
