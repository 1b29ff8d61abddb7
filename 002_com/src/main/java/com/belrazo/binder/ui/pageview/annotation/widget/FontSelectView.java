/*
 * Checked list of the font names in the fontsList string array, with each row drawn in the
 * typeface named by its own text. The row equal to selectedFont is shown checked. Tapping a row
 * reports its name to the FontListener. selectedFont is set only in the constructor, so the check
 * mark stays on the font passed in.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrazo.common.framework.R;

public class FontSelectView extends LinearLayout {
    private String selectedFont;
    private FontListener listener;
    private ListView listView;

    public interface FontListener {
        void onFont(String font);
    }

    public FontSelectView(Context context, String selectedFont) {
        super(context);
        this.selectedFont = selectedFont;

        setupList();
    }

    private void setupList() {
        listView = new ListView(getContext());
        String[] fonts = getResources().getStringArray(R.array.fontsList);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_checked, fonts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String font = getItem(position);
                View view = super.getView(position, convertView, parent);
                CheckedTextView text = (CheckedTextView)view.findViewById(android.R.id.text1);
                // The row's font name is used as the family name for its own label.
                Typeface tf = Typeface.create(font, Typeface.NORMAL);
                text.setTypeface(tf);

                // The checked state is set on every bind because a recycled row would otherwise
                // keep the state of the font it showed before.
                if(font.equals(selectedFont)) {
                    text.setChecked(true);
                } else {
                    text.setChecked(false);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, taps do nothing.
                if(listener != null) {
                    String font = adapter.getItem(position);
                    listener.onFont(font);
                }
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(listView, params);
    }

    public void setListener(FontListener listener) {
        this.listener = listener;
    }
}
