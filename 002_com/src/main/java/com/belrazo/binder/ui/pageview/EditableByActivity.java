/*
 * Lets the user choose who may edit a binder page, everyone or internal users only, and saves that
 * choice. The page comes in the start intent as a parcelled BinderPageVO and is rebuilt in
 * onCreate; the radio buttons start from its editor type, 0 for all and 10 for internal only. Each
 * change of selection invalidates the options menu, and the rebuild enables Save only when the
 * checked button differs from the page's current type. Save sends the new type through a
 * page-profile interactor, closing the screen on success and offering a retry dialog on failure.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.BrandingAlertDialog;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class EditableByActivity extends MXActivity implements View.OnClickListener {

    private static final String TAG = "EditableByActivity";

    /**
     * Extra key under which the wrapped BinderPageVO is stored and read back.
     */
    private static final String KEY_PAGE = "BinderPageVO";

    /**
     * Null when the intent carried no page; then the radios start unset, Save stays disabled and
     * performSave just closes the screen.
     */
    private BinderPage page;
    private Toolbar toolbar;
    private RadioGroup editorGroup;
    private TextView saveView;
    private AppCompatRadioButton allRadioButton;
    private AppCompatRadioButton internalOnlyRadioButton;

    /**
     * Copies the page into a value object so it can be parcelled. A start from an Application
     * context needs FLAG_ACTIVITY_NEW_TASK because there is no calling task to join.
     */
    public static Intent getStartIntent(Context context, BinderPage page) {
        Intent intent = new Intent(context, EditableByActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        intent.putExtra(KEY_PAGE, Parcels.wrap(vo));
        return intent;
    }

    /**
     * The two entries are matched in order: a state without state_checked gets uncheckColor, and a
     * checked state gets checkColor.
     */
    private ColorStateList createColorStateList(@ColorInt int uncheckColor, @ColorInt int checkColor) {
        int[] colors = new int[]{uncheckColor, checkColor};
        int[][] states = new int[2][];
        states[0] = new int[] { -android.R.attr.state_checked };
        states[1] = new int[] {android.R.attr.state_checked};
        return new ColorStateList(states, colors);
    }

    private void performSave() {
        Log.d(TAG, "performSave: ");
        if (page == null) {
            Log.w(TAG, "performSave: invalid page!");
            finish();
            return;
        }

        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);

        // rb_all maps to type 0; any other selection maps to 10.
        int type = (editorGroup.getCheckedRadioButtonId() == R.id.rb_all) ? 0 : 10;
        // On success the screen closes; on error it stays open and offers a retry that reruns this
        // whole save.
        interactor.updateEditorType(type, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "updateEditorType: success");
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateEditorType: errorCode={}, message={}", errorCode, errorMessage);
                showRetryDialog();
            }
        });
    }

    private void showRetryDialog() {
        AlertDialog.Builder builder = new BrandingAlertDialog.Builder(this);
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        // Dismiss has no listener, so it only closes the dialog and leaves the screen open with
        // the unsaved choice.
        DialogInterface.OnClickListener listener = null;
        builder.setNegativeButton(R.string.Dismiss, listener)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performSave();
                    }
                })
                .show();
    }

    private BinderPage getPageFromIntent(Intent intent) {
        BinderPage page = null;
        // Gives null when the extra is missing or does not unwrap to a value object.
        BinderPageVO vo = (BinderPageVO) Parcels.unwrap(intent.getParcelableExtra(KEY_PAGE));
        if (vo != null) {
            page = vo.toBinderPage();
        }
        return page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_editable_by);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Force to use Close instead of back.
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            page = getPageFromIntent(intent);
        }

        editorGroup = (RadioGroup) findViewById(R.id.group);
        // Rebuilds the menu on each selection so onCreateOptionsMenu can work out again whether
        // Save is enabled.
        editorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                invalidateOptionsMenu();
            }
        });

        int textColor = ApplicationDelegate.getColor(R.color.clr_slide_text);
        int brandColor = OrgBranding.getInstance().getBrandingColor();

        // Both radios share one tint: text colour when unchecked, brand colour when checked.
        ColorStateList colorStateList = createColorStateList(textColor, brandColor);
        allRadioButton = (AppCompatRadioButton) findViewById(R.id.rb_all);
        allRadioButton.setSupportButtonTintList(colorStateList);

        internalOnlyRadioButton = (AppCompatRadioButton) findViewById(R.id.rb_internal_only);
        internalOnlyRadioButton.setSupportButtonTintList(colorStateList);

        // Pre-select the button that matches the stored type; any other type leaves both
        // unchecked.
        if (page != null) {
            allRadioButton.setChecked(page.getEditorType() == 0);
            internalOnlyRadioButton.setChecked(page.getEditorType() == 10);
        }
    }

    /**
     * Enables Save only when the selection differs from the page's type. For example, a page of
     * type 10 with rb_all checked gives changed true; with rb_internal_only checked, or with
     * nothing checked, it gives false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean changed = false;
        if (page != null) {
            int editorType = page.getEditorType();
            int checkedId = editorGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_all) {
                changed = (editorType != 0);
            } else if (checkedId == R.id.rb_internal_only) {
                changed = (editorType != 10);
            }
        }
        Log.d(TAG, "onCreateOptionsMenu: changed={}", changed);
        getMenuInflater().inflate(R.menu.menu_editable_by2, menu);

        MenuItem miSave = menu.findItem(R.id.mi_save);
        View actionView = miSave.getActionView();
        if (actionView != null) {
            // The Save item uses a custom action view, so its text1 view takes the click and
            // passes it to this activity's onClick.
            saveView = (TextView) actionView.findViewById(android.R.id.text1);
            saveView.setOnClickListener(this);
            saveView.setText(R.string.Save);
            saveView.setEnabled(changed);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.text1) {
            performSave();
        }
    }
}
