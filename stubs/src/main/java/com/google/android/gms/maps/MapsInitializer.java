// Stand-in for Google Play services Maps, which no registry serves here: a plain map that keeps
// what the code puts on it and draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
