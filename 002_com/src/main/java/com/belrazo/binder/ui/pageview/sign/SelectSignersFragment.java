/*
 * Runs a signer-picking screen. Text typed in the search field filters a candidate list, and
 * tapping a candidate adds it to a selected list that can be swiped to remove rows and, when
 * ordering is on, long-pressed and dragged to reorder. onCreate builds a BinderObject from the
 * arguments and initializes the presenter. onViewCreated wires the views, then hands the presenter
 * the signature file and this view, and the presenter later fills the candidates through setUsers.
 * Both adapters are kept in step when a signer is removed. Continue sends the selected list, in
 * its current order, to the presenter, and createSignerSuccess closes the screen with RESULT_OK.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenu;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuCreator;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuItem;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

public class SelectSignersFragment extends MXFragment implements SelectSignerView, SimpleBarConfigurationFactory,
        TextWatcher, View.OnFocusChangeListener, View.OnClickListener, SelectSignerFilterAdapter.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, MXStackActivity.MxTouchListener {


    private TextView listTitle;
    private BrandingTextInputEditText signerInput;
    private SelectSignerFilterAdapter filterAdapter;
    private SelectedSignerAdapter selectedAdapter;
    private RecyclerView filterRecyclerView;
    private DragableRecyclerView signerRecyclerView;

    private TextView orderSwitchTitle;
    private SwitchCompat orderSwitch;

    private BrandingBgButton continueButton;

    private String binderId;
    private SignatureFile signatureFile;
    private BinderObject binderObject;
    private SelectSignerPresenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, otherwise this line throws a NullPointerException.
        binderId = getArguments().getString("binder_id");
        BinderFileVO binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        // With no BinderFileVO argument, signatureFile stays null and that null is what the
        // presenter receives in onViewCreated.
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }

        // The presenter gets a BinderObject that carries only the binder id taken from the
        // arguments.
        binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        presenter = new SelectSignerPresenterImpl();
        presenter.initialize(binderObject);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself; mRootView is the field the init methods search.
        mRootView = inflater.inflate(R.layout.select_signers_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MXStackActivity) getActivity()).registerMxTouchListener(this);
        initFilterList();
        initSignerList();
        initOrderSwitch();
        continueButton = mRootView.findViewById(R.id.select_signer_continue);
        continueButton.setOnClickListener(this);
        // Continue starts disabled and is enabled only once a signer is picked in onItemClick.
        continueButton.setEnabled(false);

        // The signature file is set before onViewCreate, and every adapter already exists at that
        // point, so setUsers can safely use filterAdapter.
        presenter.setSignatureFile(signatureFile);
        presenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isTablet) {
        // The bar shows only a Cancel button on the left and the Select Signers title, whatever
        // the tablet flag.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.setTitle(R.string.Select_Signers);
            }
        };
    }

    private void initFilterList() {
        signerInput = mRootView.findViewById(R.id.select_signer_input);
        signerInput.setOnFocusChangeListener(this);
        signerInput.addTextChangedListener(this);
        filterRecyclerView = mRootView.findViewById(R.id.filter_recyclerview);
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        filterAdapter = new SelectSignerFilterAdapter();
        filterAdapter.setOnItemClickListener(this);
        filterRecyclerView.setAdapter(filterAdapter);

    }

    private void initOrderSwitch() {
        listTitle = mRootView.findViewById(R.id.signer_list_title);
        orderSwitchTitle = mRootView.findViewById(R.id.signer_order_switch_title);
        orderSwitch = mRootView.findViewById(R.id.select_signer_switch);
        orderSwitch.setOnCheckedChangeListener(this);
    }

    private void initSignerList() {
        signerRecyclerView = mRootView.findViewById(R.id.select_signers);
        signerRecyclerView.setLayoutManager(new LinearLayoutManager(ApplicationDelegate.getContext()));
        // The swipe menu holds exactly one item, so the Remove action is menu index 0, which
        // onMenuItemClick checks for.
        signerRecyclerView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem removeItem = new SwipeMenuItem(ApplicationDelegate.getContext());
                removeItem.setBackground(R.color.item_remove_bg);
                removeItem.setWidth(ApplicationDelegate.getDimen(R.dimen.dimen_82));
                removeItem.setTitle(ApplicationDelegate.getString(R.string.Remove));
                removeItem.setTitleSize(18);
                removeItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(removeItem);
            }
        });
        signerRecyclerView.setSwipeEnable(true);
        // Drag starts enabled to match the adapter's canReorder default of true; onCheckedChanged
        // later switches both together.
        signerRecyclerView.setLongPressDragEnabled(true);
        selectedAdapter = new SelectedSignerAdapter();
        signerRecyclerView.setAdapter(selectedAdapter);
        signerRecyclerView.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int i) {
                if (viewHolder != null) {
                    View itemView = viewHolder.itemView;
                    itemView.setBackgroundResource(R.drawable.select_signer_drag_bg);
                }
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, int srcPos, RecyclerView.ViewHolder targetHolder, int targetPos, int x, int y) {
                // Each move is applied and shown at once, so the dragged row's position follows
                // the drag, back to its own slot too.
                selectedAdapter.swapData(srcPos, targetPos);
                selectedAdapter.notifyItemMoved(srcPos, targetPos);
            }

            @Override
            public boolean onDragScaleable() {
                return false;
            }

            @Override
            public void onDragCompleted(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The moves were applied during the drag. The whole range is rebound because every
                // row's order number (position + 1) may have shifted.
                selectedAdapter.notifyItemRangeChanged(0, selectedAdapter.getItemCount());
                if (viewHolder != null) {
                    View itemView = viewHolder.itemView;
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        signerRecyclerView.setOnSwipedMenuItemClickListener(new DragableRecyclerView.OnSwipedMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, SwipeMenu menu, int menuItemPosition) {
                // Index 0 is the only swipe item, the Remove action.
                if (menuItemPosition == 0) {
                    if (selectedAdapter != null) {
                        // The user is read before removeSigner so the filter adapter can still be
                        // told which object is leaving.
                        UserObject userObject = selectedAdapter.getUserObjects().get(position);
                        if (filterAdapter != null) {
                            // When the removed row is the current user, the filter adapter's added
                            // flag is also cleared.
                            if (userObject.isMyself())
                                filterAdapter.setAdded(false);
                            filterAdapter.removeSelectSignee(userObject);
                        }

                        selectedAdapter.removeSigner(position);

                        // An empty list returns the screen to its first state, with the list title
                        // and order switch hidden and Continue disabled.
                        if (selectedAdapter.getUserObjects().size() == 0) {
                            setSignerControlsVisible(false);
                        }
                    }
                }

            }
        });


    }

    /**
     * INVISIBLE rather than GONE keeps the views' layout space, so the rows below do not shift
     * when the first signer is added or the last one removed.
     */
    private void setSignerControlsVisible(boolean visible) {
        if (listTitle != null) {
            listTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (orderSwitchTitle != null) {
            orderSwitchTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (orderSwitch != null) {
            orderSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (continueButton != null) {
            continueButton.setEnabled(visible);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int befor, int count) {
        // Typing brings the candidate list back after it was hidden by losing focus or by a pick.
        if (filterRecyclerView != null && filterRecyclerView.getVisibility() == View.GONE) {
            filterRecyclerView.setVisibility(View.VISIBLE);
        }
        if (filterAdapter != null) {
            // Android's Filter runs the filtering on a worker thread and publishes the results on
            // the UI thread, so the list updates shortly after each keystroke.
            filterAdapter.getFilter().filter(s);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.select_signer_input) {
            if (hasFocus) {
                // On gaining focus, the list is shown and re-filtered with whatever text is
                // already in the field.
                filterRecyclerView.setVisibility(View.VISIBLE);
                if (signerInput != null) {
                    String filter = signerInput.getText().toString();
                    if (filterAdapter != null)
                        filterAdapter.getFilter().filter(filter);
                }
            } else {
                filterRecyclerView.setVisibility(View.GONE);
                // The keyboard is hidden 100 ms later, through a Handler bound to the main looper
                // of the thread handling the focus change.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UIDevice.hideSoftKeyboard(getActivity());
                    }
                }, 100);
            }
        }
    }


    @Override
    public void setUsers(List<UserObject> users) {
        // Called by the presenter with the candidate users; it relies on initFilterList having
        // run, which onViewCreated guarantees.
        filterAdapter.setUserObjects(users);
    }

    @Override
    public void onClick(View v) {
        // btn_left_text asks for confirmation before leaving, and select_signer_continue submits
        // the current list.
        if (v.getId() == R.id.btn_left_text) {
            confirmLeave();
        } else if (v.getId() == R.id.select_signer_continue) {
            if (presenter != null) {
                // The list is passed in its current order, so the drag order is the order the
                // presenter receives.
                presenter.createSignees(selectedAdapter.getUserObjects());
            }
        }
    }

    private void confirmLeave() {
        String confirm = ApplicationDelegate.getString(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost);
        // Leave closes the screen without setting a result, and Stay does nothing.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(),
                ApplicationDelegate.getString(R.string.Cancel_Signature),
                confirm,
                R.string.Leave,
                R.string.Stay,
                new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        UIDevice.destroyAdaptiveUI(getActivity());
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    @Override
    public void onItemClick(UserObject userObject, int pos) {
        // The search is reset even when the picked user is already in the list, because the
        // adapter ignores duplicates without reporting them.
        setSignerControlsVisible(true);
        resetSearch();
        UIDevice.hideSoftKeyboard(getActivity());
        if (selectedAdapter != null) {
            selectedAdapter.addUserObject(userObject);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (selectedAdapter != null) {
            // The full refresh makes every bound row re-read canReorder, which shows or hides both
            // its drag handle and its order number.
            selectedAdapter.setCanReorder(isChecked);
            selectedAdapter.notifyDataSetChanged();
        }
        if (signerRecyclerView != null) {
            // Drag by long press is allowed only while ordered signing is on.
            signerRecyclerView.setLongPressDragEnabled(isChecked);
        }
        if (presenter != null) {
            presenter.setSignByOrder(isChecked);
        }
    }


    private void resetSearch() {
        if (signerInput != null) {
            // Clearing the text fires onTextChanged, which makes the list visible again, and
            // clearFocus on a focused field fires onFocusChange(false). The explicit hide below
            // therefore runs last and wins.
            signerInput.setText("");
            signerInput.clearFocus();
        }

        if (filterRecyclerView != null) {
            filterRecyclerView.setVisibility(View.GONE);
        }
    }

    /* Reset state when touch outside.
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The keyboard is hidden on every touch event, before any position check.
        UIDevice.hideSoftKeyboard(getActivity());
        if (filterRecyclerView != null && filterRecyclerView.getVisibility() == View.VISIBLE) {
            int filterPos[] = new int[2];
            filterRecyclerView.getLocationOnScreen(filterPos);
            // Only an ACTION_DOWN outside the list's bounds counts. For example, with the list at
            // y=200 and 600 px tall, a touch at y=900 is past 800 and so is outside.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (event.getX() < filterPos[0]
                    || event.getX() > filterPos[0] + filterRecyclerView.getWidth()
                    || event.getY() < filterPos[1]
                    || event.getY() > filterPos[1] + filterRecyclerView.getHeight())) {
                if (signerInput != null) {
                    int signerPos[] = new int[2];
                    signerInput.getLocationOnScreen(signerPos);
                    if (event.getX() >= signerPos[0]
                            && event.getX() <= signerPos[0] + signerInput.getWidth()
                            && event.getY() >= signerPos[1]
                            && event.getY() <= signerPos[1] + signerInput.getHeight()) {
                        // A touch on the search field keeps the search open so the user can keep
                        // typing.
                        return false;
                    }
                }

                // The search is reset only when the keyboard is not reported as showing.
                if (!UIDevice.isSoftShowing(getActivity())) {
                    resetSearch();
                }

            }
        }
        // The event is never consumed, so other touch handling still receives it.
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MXStackActivity) getActivity()).unRegisterMxTouchListener(this);
    }


    @Override
    public void createSignerSuccess() {
        // The result carries no data; RESULT_OK alone tells the caller the signers were created.
        getActivity().setResult(Activity.RESULT_OK, null);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void createSignerError() {

    }

    @Override
    public void setOrderResult(boolean isInOrder) {

    }
}
