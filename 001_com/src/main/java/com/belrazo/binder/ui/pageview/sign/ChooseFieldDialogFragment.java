/*
 * Shows a title-less dialog that lists five sign-field types: signature, initials, date, text and
 * checkbox. It reports the one the user taps. The title and prompt depend on the sign stage held
 * by AnnotationDataMgr. FieldAdapter draws the rows from the same Integer list that the click
 * handler indexes, so a row's position maps straight to its field type. The choice is delivered
 * only through a ChooseFieldListener, so one must be set before the user taps.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

import java.util.ArrayList;

public class ChooseFieldDialogFragment extends DialogFragment {
    private ChooseFieldListener listener;
    private ListView fieldList;

    public void setChooseFieldListener(ChooseFieldListener listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removing the title bar has to be requested before the dialog's content view is set,
        // which is why it is done while the dialog is created rather than in onViewCreated.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_choose_field, container);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        // Only the assign and sign-now stages set the title and message; any other stage leaves
        // whatever text the layout defines.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
            tvTitle.setText(R.string.ASSIGN);
            tvMessage.setText(R.string.Choose_the_field_you_want_to_assign);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            tvTitle.setText(R.string.SIGN);
            tvMessage.setText(R.string.Choose_the_field_you_want_to_add);
        }

        fieldList = (ListView) view.findViewById(R.id.lv_field);
        // The order of adds is the display order, and the list is final so the click handler can
        // map a position back to its type; for example, position 2 gives the date type.
        final ArrayList<Integer> data = new ArrayList<>();
        data.add(Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE);
        data.add(Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS);
        data.add(Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE);
        data.add(Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT);
        data.add(Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX);
        ArrayAdapter<Integer> arrayAdapter = new FieldAdapter(getContext(), data);
        fieldList.setAdapter(arrayAdapter);
        // setDividerHeight takes pixels, so rows are split by a one-pixel line in the mxCommon7
        // color.
        fieldList.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.mxCommon7)));
        fieldList.setDividerHeight(1);

        fieldList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener the tap is ignored and the dialog stays open; otherwise the
                // type is delivered first and the dialog is then dismissed allowing state loss, so
                // it can still close after its state has been saved.
                if (listener != null) {
                    listener.addSignField(data.get(position));
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    public interface ChooseFieldListener {
        void addSignField(int type);
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout instead of using
     * ArrayAdapter's default text view.
     */
    class FieldAdapter extends ArrayAdapter<Integer> {

        public FieldAdapter(Context context, ArrayList<Integer> data) {
            super(context, 0, data);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int fieldType = getItem(position);
            // A recycled row is reused as it is; the switch below overwrites both its icon and its
            // label for each of the five known types.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_choose_field_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_title);
            // A type outside these five cases would leave the recycled row's previous text and
            // icon in place.
            switch (fieldType) {
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE:
                    textView.setText(R.string.Signature);
                    imageView.setImageResource(R.drawable.field_signature);
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS:
                    textView.setText(R.string.Initials);
                    imageView.setImageResource(R.drawable.field_initials);
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE:
                    textView.setText(R.string.Date);
                    imageView.setImageResource(R.drawable.field_date);
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT:
                    textView.setText(R.string.Text);
                    imageView.setImageResource(R.drawable.field_text);
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX:
                    textView.setText(R.string.Checkbox);
                    imageView.setImageResource(R.drawable.field_checkbox);
                    break;
            }

            return convertView;
        }
    }
}
