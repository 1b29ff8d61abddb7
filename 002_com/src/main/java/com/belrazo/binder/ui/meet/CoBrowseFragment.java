/*
 * Hosts a co-browse session screen. The presenter is created in onCreate and kept until onDestroy.
 * It supplies the shared content view, which onViewCreated places in a container pushed below the
 * status bar; when the presenter returns null, a local WebView is used instead. Pen and arrow
 * buttons act as a single-choice toggle whose state lives in selectedToolView and is reported to
 * the presenter as a tool id, while the eraser goes through a confirmation dialog first. Users
 * with the presenter role get a popup to hand control to someone else; everyone else sees a
 * read-only controller name, refreshed whenever the presenter calls updateControllerView.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;

import java.util.List;

public class CoBrowseFragment extends MXFragment implements CoBrowseContract$View {

    private TextView viewerPresenterName;
    private CoBrowseContract$Presenter presenter;
    private ConstraintLayout contentGroup;

    private ImageView penButton;
    private ImageView arrowButton;
    private ImageView eraserButton;
    private TextView presenterName;
    private ImageView presenterDropdown;
    private View presenterGroup;
    private View viewerPresenterGroup;
    /**
     * The highlighted tool button, or null when no tool is chosen. At most one of pen and arrow is
     * highlighted at a time.
     */
    private @Nullable
    ImageView selectedToolView;

    /**
     * Multiplies every colour channel by zero and then adds full white, so whatever it is applied
     * to renders white while keeping its alpha. It holds no state, so it is shared by all
     * instances.
     */
    private static final ColorFilter selectedColorFilter = new LightingColorFilter(Color.BLACK, Color.WHITE);

    /**
     * Returns the top of the window's visible frame, which is the height taken by the status bar.
     * The fragment must be attached, since getActivity() is used without a check.
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Asks the user to confirm erasing everyone's annotations, with the fragment as the button
     * listener. The dialog tag is what onClickPositive matches before sending the erase-all tool
     * id. Does nothing once the fragment is detached from its activity.
     */
    private void showEraseAllDialog() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
        builder.setTitle(R.string.Erase_all_annotations)
                .setMessage(R.string.This_will_erase_annotations_made_by_all_participants_)
                .setPositiveButton(R.string.ERASE_ALL, this,
                        ApplicationDelegate.getColor(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);
        AlertDialogFragment dialog = builder.create();
        super.showDialog(dialog, "erase_all_dialog");
    }

    /**
     * Lists the control candidates in a popup anchored to the controller group. Each menu item id
     * is the candidate's index in the list fetched here, which lets the click handler look the
     * roster up by id in the same captured list. Your own entry gets the localized "you" wording,
     * and the current controller, matched by participant id, gets a check-mark prefix, so a user
     * who holds control sees their own entry with both.
     */
    private void showControllerMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), presenterGroup);
        Menu menu = popupMenu.getMenu();

        final List<SessionRoster> candidates = presenter.getControllerCandidates();
        SessionRoster controller = presenter.getController();
        final int size = candidates.size();
        for (int i = 0; i < size; i++) {
            SessionRoster candidate = candidates.get(i);

            boolean self = candidate.isMyself();
            String name = UserNameUtil.getActorFullName(candidate);
            if (self) {
                name = getString(R.string.x_You, name);
            }

            if (candidate.getParticipantId().equals(controller.getParticipantId())) {
                name = "✓ " + name;
            }
            menu.add(Menu.NONE, i, Menu.NONE, name);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                presenter.assignControl(candidates.get(item.getItemId()));
                return true;
            }
        });
        // The group's click handler rotates the dropdown arrow to 180, so any dismissal, by
        // picking an item or tapping outside, turns it back.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                presenterDropdown.setRotation(0);
            }
        });
        popupMenu.show();
    }

    /**
     * Keeps pen and arrow mutually exclusive: tapping the selected tool clears it, and tapping the
     * other moves the highlight. For example, with pen selected, tapping arrow un-highlights pen,
     * highlights arrow and stores arrow.
     */
    private void toggleSelectedTool(@NonNull ImageView toolView) {
        if (selectedToolView == toolView) {
            applyToolHighlight(selectedToolView, false);
            selectedToolView = null;
        } else {
            if (selectedToolView != null) {
                applyToolHighlight(selectedToolView, false);
            }
            applyToolHighlight(toolView, true);
            selectedToolView = toolView;
        }
    }

    /**
     * A highlighted tool gets a white icon on a branding-coloured background, and an unhighlighted
     * one gets the reverse, a branding-coloured icon on white. The two states differ only in which
     * filter goes to the image and which goes to the background.
     */
    private static void applyToolHighlight(@NonNull ImageView toolView, boolean highlight) {
        OrgBranding branding = OrgBranding.getInstance();
        ColorFilter brandingColorFilter = branding.getBrandingColorFilter();
        if (highlight) {
            setToolColorFilters(toolView, selectedColorFilter, brandingColorFilter);
        } else {
            setToolColorFilters(toolView, brandingColorFilter, selectedColorFilter);
        }
    }

    /**
     * The view must have a background drawable, because its filter is set without a null check.
     */
    private static void setToolColorFilters(@NonNull ImageView toolView, @NonNull ColorFilter imageCF, @NonNull ColorFilter backCF) {
        toolView.setColorFilter(imageCF);
        Drawable background = toolView.getBackground();
        background.setColorFilter(backCF);
    }

    @Override
    public void onClickPositive(AlertDialogFragment alertDialogFragment)
    {
        // Only the erase-all dialog's tag triggers an action; any other positive click gets the
        // base handling alone.
        super.onClickPositive(alertDialogFragment);
        if ("erase_all_dialog".equals(alertDialogFragment.getTag())) {
            // 3: erase all annotations
            presenter.selectTool(3);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the presenter here rather than with the view lets it survive view recreation;
        // it is released only in onDestroy.
        presenter = new CoBrowsePresenter(this);
        presenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_cobrowse, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter's content view must be detached here because the same view object is added
        // again on the next onViewCreated, and a view that still has a parent cannot be added to
        // another.
        contentGroup.removeAllViews();
        presenter.onViewDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        contentGroup = view.findViewById(R.id.cobrowse_content_group);
        penButton = view.findViewById(R.id.cobrowse_ctrl_pen);
        arrowButton = view.findViewById(R.id.cobrowse_ctrl_arrow);
        eraserButton = view.findViewById(R.id.cobrowse_ctrl_eraser);
        presenterGroup = view.findViewById(R.id.cobrowse_presenter_presenter_group);
        presenterName = view.findViewById(R.id.cobrowse_presenter_presenter_name);
        presenterDropdown = view.findViewById(R.id.cobrowse_presenter_dropdown);
        viewerPresenterGroup = view.findViewById(R.id.cobrowse_viewer_presenter_group);
        viewerPresenterName = view.findViewById(R.id.cobrowse_viewer_presenter_name);

        View contentView = presenter.getContentView();
        // Fallback for when the presenter has no content view: a WebView that loads every link
        // itself instead of handing navigation to another app.
        if (contentView == null) {
            final WebView webView = new WebView(getContext());
            contentView = webView;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    webView.loadUrl(url);
                    return true;
                }
            });
            webView.loadUrl("https://www.bing.com");
        }

        // Clearing first makes the container hold only the one content view, filling it.
        contentGroup.removeAllViews();
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        contentGroup.addView(contentView, params);

        // Pushes the content down by the status bar height as measured at this point.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)contentGroup.getLayoutParams();
        layoutParams.topMargin = getStatusBarHeight();
        contentGroup.setLayoutParams(layoutParams);

        // tool ids: 0 none, 1 pen, 2 pointer
        applyToolHighlight(penButton, false);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is picked before toggling, because toggling changes selectedToolView. If
                // pen is already selected the presenter gets 0, otherwise 1, matching the
                // highlight the toggle then shows.
                presenter.selectTool(selectedToolView == penButton ? 0 : 1);
                toggleSelectedTool(penButton);
            }
        });

        applyToolHighlight(arrowButton, false);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same order as the pen: 0 if arrow is already selected, otherwise 2.
                presenter.selectTool(selectedToolView == arrowButton ? 0 : 2);
                toggleSelectedTool(arrowButton);
            }
        });

        applyToolHighlight(eraserButton, false);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eraser is not a toggled tool; it leaves the current selection alone and only
                // opens the confirmation.
                showEraseAllDialog();
            }
        });

        presenterGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControllerMenu();
                // Rotates the arrow to show the menu is open; the menu's dismiss listener turns it
                // back.
                presenterDropdown.setRotation(180);
            }
        });

        // Called last, so every field and listener is in place before the presenter starts driving
        // the view, for example by calling updateControllerView.
        presenter.onViewCreate(this);
    }

    /**
     * Updates view for controller permission.
     */
    @Override public void updateControllerView()
    {
        // Users with the presenter role see the clickable group that opens the control menu;
        // everyone else sees only the read-only label. If the controller is you, the name is
        // replaced with the localized "You".
        SessionRoster controller = presenter.getController();
        String name = controller.isMyself() ?
                getString(R.string.You) :
                UserNameUtil.getActorFullName(controller);
        if (presenter.isPresenter()) {
            presenterGroup.setVisibility(View.VISIBLE);
            viewerPresenterGroup.setVisibility(View.GONE);
            presenterName.setText(name);
        } else {
            presenterGroup.setVisibility(View.GONE);
            viewerPresenterGroup.setVisibility(View.VISIBLE);
            viewerPresenterName.setText(name);
        }

    }
}
