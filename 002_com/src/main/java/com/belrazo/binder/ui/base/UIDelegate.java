package com.belrazo.binder.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A part of a screen handed to a provider: it gets the screen's presenter (P) and follows the
 * lifecycle of the screen's fragment (F).
 */
public interface UIDelegate<P, F> {

    void initialize(P presenter);

    void onCreate(F fragment, Bundle savedInstanceState);

    void onViewCreated(F fragment, View view, Bundle savedInstanceState);

    void onResume(F fragment);

    void onActivityResult(F fragment, int requestCode, int resultCode, Intent data);

    void onDestroy(F fragment);
}
