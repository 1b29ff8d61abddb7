// Stand-in for the transaction card renderer (the cards library), which no registry serves: it
// builds the view of a transaction's card, here a plain text view of the card.
package com.belrazo.cards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class CardsFactory {
    private static int brandingColor;

    public static void setBrandingColor(int color) {
        brandingColor = color;
    }

    public static View createDetailView(Context context, String card, boolean enabled, Object actionListener) {
        TextView view = new TextView(context);
        view.setText(card);
        view.setLinkTextColor(brandingColor);
        view.setEnabled(enabled);
        return view;
    }
}
