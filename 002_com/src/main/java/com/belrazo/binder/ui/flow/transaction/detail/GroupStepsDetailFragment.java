/*
 * Shows the detail screen for one grouped step of a transaction: its index, name, required and
 * total counts, a progress or status indicator, and the list of member steps. from packs the
 * transaction ids and order numbers into a Bundle. onCreate rebuilds the transaction from those
 * ids and hands it to GroupStepsDetailPresenter, which drives the screen through the
 * GroupStepsDetailContract.View callbacks once onViewCreated has bound the widgets. The progress
 * and label methods switch between the running progress bar and the status group by changing which
 * views are visible.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.common.framework.R;

import java.util.Collection;

public class GroupStepsDetailFragment extends MXFragment implements GroupStepsDetailContract.View {

    private GroupStepsDetailContract.Presenter presenter;
    private GroupStepsAdapter adapter;

    private TextView badgeView;
    private TextView titleView;
    private TextView subtitleView;

    private MXGroupStepsProgressView progressView;
    private View statusGroup;
    private MXGroupStepsProgressView emptyProgressView;
    private TextView statusView;
    private TextView yoursView;


    /**
     * The keys must match those read in onCreate; only ids are stored, so onCreate reloads the
     * transaction through BinderTransaction.fromBinder.
     */
    public static Bundle from(@NonNull BinderTransaction transaction, int orderNumber,
                              int currentStepOrderNumber) {
        Bundle args = new Bundle();
        args.putString("object_id", transaction.getObjectId());
        args.putString("item_id", transaction.getId());

        args.putInt("order_number", orderNumber);
        args.putInt("current_order_number", currentStepOrderNumber);

        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing ids default to empty strings and missing order numbers to -1, and these are
            // passed to the presenter as they are.
            String binderId = args.getString("object_id", "");
            String transId = args.getString("item_id", "");

            BinderTransaction mepItem = BinderTransaction.fromBinder(binderId, transId);

            int orderNumber = args.getInt("order_number", -1);
            int currentStepOrderNumber = args.getInt("current_order_number", -1);

            presenter = new GroupStepsDetailPresenter(mepItem, orderNumber, currentStepOrderNumber);

        }

        // The adapter is created once per fragment instance, so the same adapter is reattached
        // whenever the view is rebuilt.
        adapter = new GroupStepsAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_transaction_group_steps, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the layout's toolbar the activity's action bar; the cast assumes the host is an
        // AppCompatActivity.
        AppCompatActivity provider = (AppCompatActivity) getActivity();
        if (provider != null) {
            //noinspection ConstantConditions
            provider.setSupportActionBar(view.findViewById(R.id.trans_group_step_toolbar));

            ActionBar actionBar = provider.getSupportActionBar();
            //noinspection ConstantConditions
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                // Lets onOptionsItemSelected receive the up (home) item.
                setHasOptionsMenu(true);
            }
        }

        badgeView = view.findViewById(R.id.trans_group_step_badge);
        titleView = view.findViewById(R.id.trans_group_step_title);
        subtitleView = view.findViewById(R.id.trans_group_step_subtitle);

        progressView = view.findViewById(R.id.trans_group_step_progress);
        statusGroup = view.findViewById(R.id.trans_group_step_status_group);
        emptyProgressView = view.findViewById(R.id.trans_group_step_progress_empty);
        statusView = view.findViewById(R.id.trans_group_step_status);
        yoursView = view.findViewById(R.id.trans_group_step_yours);

        // The label is styled once here; the show methods only toggle its visibility.
        showYourStepLabel();

        RecyclerView list = view.findViewById(R.id.trans_group_step_list);
        //noinspection ConstantConditions
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        // The presenter is attached last, after every view field and the adapter are set, because
        // its callbacks write to them.
        presenter.onViewCreate(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow acts like Back; without an activity the call falls through to super.
        if (android.R.id.home == itemId) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the presenter so it stops calling into views that no longer exist.
        presenter.onViewDestroy();
    }


    @Override
    public void showIndexAndName(int stepIndex, String groupName, int requiredCount, int totalCount) {
        // stepIndex is shown as passed, and the subtitle format receives the total before the
        // required count.
        badgeView.setText(ApplicationDelegate.getString(R.string.STEP_X, stepIndex));
        titleView.setText(groupName);

        subtitleView.setText(ApplicationDelegate.getString(R.string.x_Total_x_Required, totalCount, requiredCount));
    }

    @Override
    public void showStartedProgress(int countOfProgress, int groupTotal) {
        // A started group uses the main progress view, hiding the status group and the your-step
        // label.
        statusGroup.setVisibility(View.GONE);
        yoursView.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(countOfProgress, groupTotal);
        progressView.setState(200);
    }

    @Override
    public void showNotStartedProgress(int groupTotal, boolean completed) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        emptyProgressView.setVisibility(View.VISIBLE);
        // A group that has not started shows an empty bar, 0 of groupTotal; the your-step label is
        // shown only when completed is true.
        emptyProgressView.setProgress(0, groupTotal);
        emptyProgressView.setState(300);

        statusView.setVisibility(View.GONE);
        yoursView.setVisibility(completed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showFinishedProgress(int groupTotal, boolean myself) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        emptyProgressView.setVisibility(View.VISIBLE);
        // A finished group shows a full bar, groupTotal of groupTotal; statusView is not touched
        // here, so it keeps whatever visibility an earlier call gave it.
        emptyProgressView.setProgress(groupTotal, groupTotal);
        emptyProgressView.setState(100);
        yoursView.setVisibility(myself ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showDeclinedLabel(boolean myself) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        // Declined and canceled replace the bar with a colored text label and differ only in
        // string and color.
        emptyProgressView.setVisibility(View.GONE);
        showStatusLabel(R.string.DECLINED, R.color.mxRed);

        yoursView.setVisibility(myself ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCanceledLabel(boolean myself) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        emptyProgressView.setVisibility(View.GONE);
        showStatusLabel(R.string.CANCELED, R.color.mxGrey40);

        yoursView.setVisibility(myself ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSteps(Collection<BinderTransaction.Step> steps) {
        // Hands the steps to the adapter, which renders the list.
        adapter.setSteps(steps);
    }

    @Override
    public void close() {
        Activity activity = getActivity();
        // Checks isFinishing so that repeated close calls do not finish the activity twice.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Colors the text and the background shape with the same color; the background must be a
     * GradientDrawable or the cast fails, and alpha 0x19 out of 255 keeps the fill faint.
     */
    private void showStatusLabel(@StringRes int strId, @ColorRes int colorId) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(strId);
        int color = ApplicationDelegate.getColor(colorId);
        statusView.setTextColor(color);
        GradientDrawable gradient = (GradientDrawable) statusView.getBackground();
        //noinspection ConstantConditions
        gradient.setColor(color);
        gradient.setAlpha(0x19);
    }

    /**
     * Uses the same styling as showStatusLabel, with a fixed dark-yellow color and the your-step
     * text.
     */
    private void showYourStepLabel() {
        int color = ApplicationDelegate.getColor(R.color.mxDarkYellow);
        yoursView.setText(R.string.YOUR_STEP);
        yoursView.setTextColor(color);
        GradientDrawable gradient = (GradientDrawable) yoursView.getBackground();
        //noinspection ConstantConditions
        gradient.setColor(color);
        gradient.setAlpha(0x19);
    }

}
