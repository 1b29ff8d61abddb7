/*
 * Dialog that offers to update now or later. The upgrade type and an APK name arrive through the
 * arguments built by newInstance. The host activity receives the choice when it implements
 * OnForceUpgradingListener; the reference is taken in onAttach and dropped in onDetach. Update
 * calls onVersionUpgradeNow for the force type, or onNormalVersionUpgradeNow with the APK name for
 * the normal type. Later calls onVersionUpgradeLater, and each button dismisses the dialog before
 * notifying.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.R;

public class ForceUpgradingDialog extends DialogFragment implements View.OnClickListener {
    public final static int FORCE_UPGRADE_TYPE = 1;
    public final static int NORMAL_UPGRADE_TYPE = 2;
    public final static String UPGRADE_TYPE = "upgrade_type";
    public final static String APK_NAME = "apk_name";

    private OnForceUpgradingListener listener;
    /**
     * Defaults to the normal type but is overwritten from the arguments in onCreateView. A missing
     * key reads as 0, which matches neither type.
     */
    private int upgradeType = NORMAL_UPGRADE_TYPE;

    public static ForceUpgradingDialog newInstance(int type, String apkName) {
        ForceUpgradingDialog forceUpgradingDialog = new ForceUpgradingDialog();
        Bundle args = new Bundle();
        args.putInt(UPGRADE_TYPE, type);
        args.putString(APK_NAME, apkName);
        forceUpgradingDialog.setArguments(args);
        return forceUpgradingDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments is used without a null check; it is non-null when the dialog is built
        // through newInstance.
        this.upgradeType = getArguments().getInt(UPGRADE_TYPE);
        View rootView = inflater.inflate(R.layout.layout_force_upgrading, container, false);

        Button button = (Button) rootView.findViewById(R.id.btn_update);
        button.setOnClickListener(this);
        button = (Button) rootView.findViewById(R.id.btn_later);
        button.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // A context that does not implement the listener leaves it null, so clicks then only
        // dismiss the dialog.
        if (context instanceof OnForceUpgradingListener) {
            this.listener = (OnForceUpgradingListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(DialogFragment.STYLE_NO_TITLE, 16973939);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_update) {
            super.dismiss();
            if (listener != null) {
                // A type other than 1 or 2 dismisses the dialog without notifying the listener.
                if (upgradeType == FORCE_UPGRADE_TYPE) {
                    listener.onVersionUpgradeNow();
                } else if (upgradeType == NORMAL_UPGRADE_TYPE) {
                    listener.onNormalVersionUpgradeNow(getArguments().getString(APK_NAME));
                }
            }
        } else if (id == R.id.btn_later) {
            super.dismiss();
            if (listener != null) {
                listener.onVersionUpgradeLater();
            }
        }
    }


    public interface OnForceUpgradingListener {
        void onVersionUpgradeNow();

        void onNormalVersionUpgradeNow(String apkName);

        void onVersionUpgradeLater();

    }
}
