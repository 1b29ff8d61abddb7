/*
 * Edits an existing to-do in a form that the presenter fills through the view callbacks, such as
 * setTitle and setDueDate; on Done, saveTodo reads the edits back out of the widgets. Due date and
 * reminder are carried as Long millisecond tags on dueDateText and remindText, with null meaning
 * none. The pickers write these tags, and the pickers' custom button clears them. Attachment
 * changes reported by the attachments screen are held until save. onCreate builds the presenter
 * from the fragment arguments before onViewCreated binds the views and calls
 * presenter.onViewCreate.
 */
package com.belrazo.binder.ui.flow.todo;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.todo.detail.assignee.SelectAssigneeFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

/**
 * Acts as the presenter's view, as the click handler for every control, as the attachments change
 * listener and as the receiver of the date pickers' custom button.
 */
public class TodoFlowEditorFragment
        extends MvpFragment<TodoFlowEditorPresenterImpl>
        implements TodoFlowEditorView,
        TodoAttachmentsFragment.AttachmentsChangeListener,
        View.OnClickListener,
        SimpleBarConfigurationFactory,
        TodoDatePickerDialog.OnCustomButtonListener {

    /**
     * The dialog tags below are used both to show the pickers and to look them up again in
     * onViewCreated; onCustomButtonClick also uses them to tell which picker fired.
     */
    public static final String TAG = TodoFlowEditorFragment.class.getSimpleName();
    public static final String REMIND_DATE_PICKER_DLG = "REMIND_DATE_PICKER";
    public static final String REMIND_TIME_PICKER_DLG = "REMIND_TIME_PICKER_DLG";
    public static final String DUE_DATE_PICKER_DLG = "DUE_DATE_PICKER_DLG";

    private AutoMentionedTextView titleText;
    private EditText descriptionText;
    private RelativeLayout dueDateLayout;
    private TextView dueDateText;

    private BrandingSwitch prioritySwitch;
    private View assignLayout;
    private TextView assigneeText;

    /**
     * This field has package access because ReminderTimeSetListener reads it. Its tag holds the
     * reminder as a Long in milliseconds, or null.
     */
    TextView remindText;
    private RelativeLayout remindLayout;

    private RelativeLayout attachmentsLayout;
    private TextView attachmentsCountText;

    private View copyToView;
    private View moveView;
    private View deleteView;
    /**
     * These lists are handed over whole by onTodoAttachmentsChanged and applied by saveTodo; they
     * stay null until the first change is reported.
     */
    private List<EntityBase> attachmentsToAdd;
    private List<EntityBase> attachmentsToRemove;

    /**
     * This adapter is taken from the target fragment in onCreate; it supplies mention suggestions
     * to the title field and the user list that getMentionedUserIds matches against.
     */
    private MentionedPeopleAdapter mentionedPeopleAdapter;

    /**
     * Passing 0 takes the non-positive branch of setRemindOn, which empties both the text and the
     * tag, so a later save sends 0.
     */
    private void clearRemindOn() {
        setRemindOn(0);
    }

    private void clearDueDate() {
        setDueDate(0);
    }

    /**
     * The to-do is deleted only when the dialog is confirmed. The presenter is checked again at
     * that moment, and cancelling does nothing.
     */
    private void showDeleteConfirm() {
        Log.i(TAG, "clickOnDelete");
        final String title = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item);
        MXAlertDialog.OnConfirmDialogListener listener = new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                if (mPresenter != null) {
                    mPresenter.delete();
                }
            }

            @Override
            public void onCancelled() {
            }
        };
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null, title,
                R.string.Delete, listener);
    }

    /**
     * Move and copy share one presenter call, and the flag tells them apart: true means move,
     * false means copy.
     */
    private void moveTodo() {
        Log.i(TAG, "clickOnMove");
        if (mPresenter != null) {
            mPresenter.copyOrMoveTo(true);
        }
    }

    private void copyTodo() {
        Log.i(TAG, "clickOnCopyTo");
        if (mPresenter != null) {
            mPresenter.copyOrMoveTo(false);
        }
    }

    /**
     * Request code 100 is the one onActivityResult handles to take the chosen assignee. The
     * to-do's id, object id and binder id are passed so the picker can find it.
     */
    private void openAssigneePicker() {
        Log.i(TAG, "clickOnAssignee");
        BinderTodo todo = getTodo();
        if (todo == null) {
            Log.w(TAG, "clickOnAssignee: no to-do object!");
            return;
        }

        Bundle args = new Bundle();
        args.putString("todo_id", todo.getId());
        args.putString("todo_object_id", todo.getObjectId());
        args.putString("binder_id", todo.getBinderId());
        UIDevice.showAdaptiveUIForResult(getActivity(),
                TodoFlowEditorFragment.this,
                100,
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectAssigneeFragment.class.getName(),
                args);
    }

    /**
     * The save only runs when the presenter reports write access; otherwise an alert naming the
     * binder is shown and the screen stays open. Title with mention ids, priority, due date,
     * reminder, assignee and attachment changes are sent in that order, and then the screen
     * closes. A missing date tag is sent as 0; for example, after the custom button clears the
     * reminder, saveRemindOn receives 0.
     */
    private void saveTodo() {
        Log.i(TAG, "clickOnDone");
        if (mPresenter != null) {
            if (mPresenter.canWrite()) {
                if (mPresenter != null) {
                    String todoName = titleText.getText().toString();
                    mPresenter.save(todoName, getMentionedUserIds(todoName), descriptionText.getText().toString());
                    mPresenter.savePriority(prioritySwitch.isChecked());
                    // The tag is always a Long or null, since setDueDate and the picker only store
                    // a Long there, so the cast unboxes it.
                    mPresenter.saveDueDate(dueDateText.getTag() != null ? (long) dueDateText.getTag() : 0);
                    mPresenter.saveRemindOn(remindText.getTag() != null ? (long) remindText.getTag() : 0);
                    if (assigneeText != null) {
                        // The assignee tag may be null, for example after the picker returned no
                        // data.
                        mPresenter.saveAssignee((UserObject) assigneeText.getTag());
                    }

                    if (attachmentsToAdd != null && !attachmentsToAdd.isEmpty()) {
                        mPresenter.addAttachments(attachmentsToAdd);
                        // The lists are emptied once handed over, so a repeated save does not send
                        // the same changes again.
                        attachmentsToAdd.clear();
                    }
                    if (attachmentsToRemove != null && !attachmentsToRemove.isEmpty()) {
                        mPresenter.removeAttachments(attachmentsToRemove);
                        attachmentsToRemove.clear();
                    }
                }
                onClose();
            } else {
                MXAlertDialog.showAlert(getActivity(), getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, mPresenter.getBinderName()), null);
            }
        }
    }

    /**
     * Nothing opens when there is no to-do yet. This fragment is set as the target with request
     * code 256, and a BinderTodoVO copy of the to-do goes in, wrapped by Parceler under
     * arg_base_object.
     */
    private void openAttachments() {
        Log.i(TAG, "clickOnAttachments");
        BinderTodo todo = getTodo();
        if (todo == null) {
            return;
        }

        TodoAttachmentsFragment fragment = new TodoAttachmentsFragment();
        fragment.setTargetFragment(this, 256);
        Bundle args = new Bundle();
        BinderTodoVO baseObject = new BinderTodoVO();
        baseObject.copyFrom(todo);
        args.putParcelable("arg_base_object", Parcels.wrap(baseObject));
        UIDevice.pushFragment(getActivity(), fragment, args, true, TodoAttachmentsFragment.TAG);
    }

    /**
     * Builds a bare entity holding only the object id and item id, which the presenter is
     * initialised with. The type code picks the class: 10 gives BinderComment, 20 BinderPage, 70
     * BinderFile and 40 BinderTodo. The method returns null when there are no arguments or no
     * wrapped object.
     */
    private EntityBase createBaseObject() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        EntityBase baseObj = null;
        EntityVO vo = (EntityVO) Parcels.unwrap(getArguments().getParcelable("arg_base_object"));
        int type = getArguments().getInt("arg_base_object_type");
        if (vo != null) {
            if (type == 10) {
                baseObj = new BinderComment();
            } else if (type == 20) {
                baseObj = new BinderPage();
            } else if (type == 70) {
                baseObj = new BinderFile();
            } else if (type == 40) {
                baseObj = new BinderTodo();
            }

            baseObj.setObjectId(vo.getObjectId());
            baseObj.setId(vo.getItemId());
        }
        return baseObj;
    }

    /**
     * Returns null until onCreate has created the presenter, and whenever the presenter has no
     * to-do.
     */
    private BinderTodo getTodo() {
        return mPresenter != null ? mPresenter.getTodo() : null;
    }

    /**
     * The target fragment must be an AbsFlowDetailsFragment, because of the cast. The presenter is
     * created here, before any view exists, so getTodo can work in onViewCreated.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AbsFlowDetailsFragment flowDetailsFragment = (AbsFlowDetailsFragment) getTargetFragment();
        mentionedPeopleAdapter = flowDetailsFragment.getMentionedPeopleAdapter();

        mPresenter = new TodoFlowEditorPresenterImpl();
        mPresenter.initialize(createBaseObject());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false; the fragment manager adds it to the
        // container itself.
        return inflater.inflate(R.layout.fragment_todo_flow_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = (AutoMentionedTextView) view.findViewById(R.id.et_todo_title);
        titleText.setAdapter(mentionedPeopleAdapter);
        // Each filter pass forwards the typed text to the adapter as its constraint, so the
        // suggestions follow what the user types after a mention.
        titleText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence text) {
                if (mentionedPeopleAdapter != null) {
                    mentionedPeopleAdapter.setConstraint(text.toString());
                }
            }
        });

        descriptionText = (EditText) view.findViewById(R.id.et_todo_des);
        dueDateLayout = (RelativeLayout) view.findViewById(R.id.layout_due_date);
        dueDateLayout.setOnClickListener(this);
        dueDateLayout.setVisibility(View.VISIBLE);
        dueDateLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), dueDateLayout);
                popupMenu.getMenu().add(R.string.Remove);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return true;
                    }

                });
                popupMenu.show();
                return true;
            }
        });
        dueDateLayout.setLongClickable(false);
        dueDateText = (TextView) view.findViewById(R.id.tv_due_date);


        prioritySwitch = (BrandingSwitch) view.findViewById(R.id.swt_priority);
        prioritySwitch.setOnClickListener(this);


        assignLayout = view.findViewById(R.id.layout_assign);
        assignLayout.setOnClickListener(this);
        assigneeText = (TextView) view.findViewById(R.id.tv_assignee);
        // The tag starts as the current assignee, so saving without opening the picker sends the
        // existing assignee back unchanged.
        BinderTodo todo = getTodo();
        if (todo != null) {
            assigneeText.setTag(todo.getAssignee());
        } else {
            assigneeText.setTag(null);
        }


        remindLayout = (RelativeLayout) view.findViewById(R.id.layout_remind_me);
        remindLayout.setOnClickListener(this);
        remindText = (TextView) view.findViewById(R.id.tv_remind_me);

        attachmentsLayout = (RelativeLayout) view.findViewById(R.id.layout_attachment);
        attachmentsLayout.setOnClickListener(this);
        attachmentsCountText = (TextView) view.findViewById(R.id.tv_attachments_count);

        copyToView = view.findViewById(R.id.tv_copy_to);
        copyToView.setOnClickListener(this);

        moveView = view.findViewById(R.id.tv_move);
        moveView.setOnClickListener(this);

        deleteView = view.findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(this);

        // Date pickers still on screen, for example after the activity is recreated, are found by
        // their tags and pointed at this fragment again, so their custom button reaches
        // onCustomButtonClick.
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getFragmentManager();
            if (fm != null) {
                TodoDatePickerDialog dpd = (TodoDatePickerDialog) fm.findFragmentByTag(REMIND_DATE_PICKER_DLG);
                if (dpd != null) {
                    dpd.setOnCustomButtonListener(this);
                }
                dpd = (TodoDatePickerDialog) fm.findFragmentByTag(DUE_DATE_PICKER_DLG);
                if (dpd != null) {
                    dpd.setOnCustomButtonListener(this);
                }
            }
        }
        // This comes last so that the presenter's calls to setTitle, setDueDate and the other
        // setters find their views already bound.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UIDevice.hideSoftKeyboard(getActivity());
    }

    /**
     * The tag tells which picker's custom button was pressed; a tag that matches neither picker is
     * ignored.
     */
    @Override
    public void onCustomButtonClick(String tag, View button) {
        if (REMIND_DATE_PICKER_DLG.equals(tag)) {
            clearRemindOn();
        } else if (DUE_DATE_PICKER_DLG.equals(tag)) {
            clearDueDate();
        }
    }

    /**
     * The right and left text buttons act as Done and Cancel; ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            saveTodo();
        } else if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.layout_due_date == id) {
            taskDueDateClicked();
        } else if (R.id.layout_remind_me == id) {
            taskReminderClicked();
        } else if (R.id.layout_attachment == id) {
            openAttachments();
        } else if (id == R.id.layout_assign) {
            openAssigneePicker();
        } else if (id == R.id.tv_copy_to) {
            copyTodo();
        } else if (id == R.id.tv_move) {
            moveTodo();
        } else if (id == R.id.tv_delete) {
            showDeleteConfirm();
        }
    }

    /**
     * The count is only updated when a full list is given. The add and remove lists replace any
     * earlier ones rather than being merged with them.
     */
    @Override
    public void onTodoAttachmentsChanged(List<EntityBase> objects, List<EntityBase> adds, List<EntityBase> removes) {
        if (objects != null) {
            setTotalAttachmentCount(objects.size());
        }
        attachmentsToAdd = adds;
        attachmentsToRemove = removes;
    }

    /**
     * Code 100 comes from openAssigneePicker. An OK result with a BinderMemberVO or a TeamMemberVO
     * is converted, stored as the assignee tag and passed to the presenter; other value types are
     * ignored. OK with no data clears both the tag and the shown name, and other request codes go
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Object obj = Parcels.unwrap(data.getParcelableExtra("vo"));
                        if (obj instanceof BinderMemberVO) {
                            BinderMember member = ((BinderMemberVO) obj).toBinderMember();
                            if (assigneeText != null) {
                                assigneeText.setTag(member);
                            }
                            if (mPresenter != null) {
                                mPresenter.selectAssignee(member);
                            }
                        } else if (obj instanceof TeamMemberVO) {
                            TeamMember member = ((TeamMemberVO) obj).toTeamMember();
                            if (assigneeText != null) {
                                assigneeText.setTag(member);
                            }
                            if (mPresenter != null) {
                                mPresenter.selectAssignee(member);
                            }
                        }
                    } else {
                        if (assigneeText != null) {
                            assigneeText.setTag(null);
                        }
                        setAssigneeName("");
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The bar shows Cancel and Done with 10 dp of padding, converted to pixels, and an "Edit"
     * title built from the To-Do string.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean landscapeMode) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.showRightButtonAsNormal(R.string.Done);
                actionBarView.setRightImageButtonPadding(UIDevice.dip2px(getContext(), 10));
                actionBarView.setTitle(getString(R.string.Edit_x, getString(R.string.To_Do_)));
            }
        };
    }

    @Override
    public void setTitle(String title) {
        Log.i(TAG, "setTitle: title={}", title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    public void setDescription(String des) {
        if (descriptionText != null) {
            descriptionText.setText(des);
        }
    }

    @Override
    public void setDueDate(long due) {
        if (dueDateText != null) {
            if (due > 0) {
                String stringDate = AndroidUtils.formatDueDate(due);
                dueDateText.setText(stringDate);
                dueDateText.setTag(due);
            } else {
                dueDateText.setText("");
                dueDateText.setTag(null);
            }
        }
    }

    @Override
    public void setMarked(boolean marked) {
        if (prioritySwitch != null) {
            prioritySwitch.setChecked(marked);
        }
    }

    @Override
    public void setAssigneeName(String name) {
        Log.i(TAG, "setAssigneeName: name={}", name);
        if (assigneeText != null) {
            assigneeText.setText(name);
        }
    }

    @Override
    public void setRemindOn(long time) {
        if (remindText != null) {
            if (time > 0) {
                String stringDate = AndroidUtils.formatRemindDate(time);
                remindText.setText(stringDate);
                remindText.setTag(time);
            } else {
                remindText.setText("");
                remindText.setTag(null);
            }
        }
    }

    @Override
    public void setTotalAttachmentCount(int count) {
        Log.i(TAG, "setTotalAttachmentCount: count={}", count);
        if (attachmentsCountText != null) {
            attachmentsCountText.setText(String.valueOf(count));
        }
    }

    @Override
    public void showCopySuccessMessage() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void selectTargetBinder(boolean isMove) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !isMove);
        BinderTodo todo = getTodo();
        if (todo != null) {
            args.putString("sourceBoardId", todo.getBinderId());
        }
        UIDevice.showAdaptiveUI(this.getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ForwardBinderFragment.class, args);
    }

    @Override
    public void showMoveSuccessMessage() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void closeView() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void enableEditing(boolean enable) {
        if (titleText != null) {
            titleText.setEnabled(enable);
        }
        if (descriptionText != null) {
            descriptionText.setEnabled(enable);
        }
        if (prioritySwitch != null) {
            prioritySwitch.setEnabled(enable);
        }
        if (dueDateLayout != null) {
            dueDateLayout.setEnabled(enable);
        }
        if (assignLayout != null) {
            assignLayout.setEnabled(enable);
        }
        if (remindLayout != null) {
            remindLayout.setEnabled(enable);
        }
        if (attachmentsLayout != null) {
            attachmentsLayout.setEnabled(enable);
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean canWrite, boolean isManager) {
        enableEditing(canWrite && isManager);
        if (moveView != null) {
            moveView.setVisibility(isManager ? View.VISIBLE : View.GONE);
        }
        if (deleteView != null) {
            deleteView.setVisibility(isManager ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Closes the editor by popping this fragment from the activity's back stack.
     */
    protected void onClose() {
        UIDevice.popFragment(getActivity());
    }

    /**
     * When task due date is clicked, show a DatePicker that allows no date before today.<br>
     * The finally selected date will be displayed into {@link #dueDateText}
     */
    public void taskDueDateClicked() {
        // The picker opens on the date held in the tag if there is one, otherwise on the to-do's
        // due date, otherwise on today. The custom button is requested only when that date is
        // positive, so there is something to clear. For example, with no tag and a due date of 0,
        // the picker opens on today without the button.
        TodoDatePickerDialog dpd = new TodoDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        BinderTodo todo = getTodo();
        if (todo != null) {
            long dueDate = todo.getDueDate();
            if (dueDateText != null && dueDateText.getTag() != null) {
                dueDate = (long) dueDateText.getTag();
            }
            if (dueDate > 0) {
                calendar.setTimeInMillis(dueDate);
                Bundle args = new Bundle();
                args.putBoolean("showCustomButton", true);
                dpd.setArguments(args);
            }
        }
        dpd.setOnCustomButtonListener(this);
        dpd.initialize(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day change here; the time of day stays as the
                        // calendar held it, either the current time or the earlier due date's
                        // time.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        if (dueDateText != null) {
                            long milis = calendar.getTimeInMillis();
                            dueDateText.setTag(milis);
                            setDueDate(milis);
                        }
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // This holds the current moment, so the picker refuses any day before today.
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(new Date());
        dpd.setMinDate(yesterday);
        dpd.show(getActivity().getFragmentManager(), DUE_DATE_PICKER_DLG);
    }

    /**
     * When reminder date is clicked, show a DatePicker that allows no date before today, followed by a TimePicker.<br>
     * The finally selected date will be displayed into {@link #remindText}
     */
    public void taskReminderClicked() {
        // Follows the same flow as taskDueDateClicked, but the calendar goes to
        // ReminderDateSetListener. The date picker and then the time picker both change that one
        // calendar object, so the time step builds on the chosen day.
        TodoDatePickerDialog dpd = new TodoDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        BinderTodo todo = getTodo();
        if (todo != null) {
            long remindOn = todo.getReminderTime();
            if (remindText != null && remindText.getTag() != null) {
                remindOn = (long) remindText.getTag();
            }
            if (remindOn > 0) {
                calendar.setTimeInMillis(remindOn);
                Bundle args = new Bundle();
                args.putBoolean("showCustomButton", true);
                dpd.setArguments(args);
            }
        }
        dpd.setOnCustomButtonListener(this);
        dpd.initialize(
                new ReminderDateSetListener(this, calendar),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(new Date());
        dpd.setMinDate(yesterday);
        dpd.show(getActivity().getFragmentManager(), REMIND_DATE_PICKER_DLG);
    }

    /**
     * Matches the mentions found in the content against the adapter's full list of people and
     * returns the ids of those mentioned.
     */
    public List<String> getMentionedUserIds(String content) {
        return MentionedPeopleUtil.getMentionedUserIds(content, mentionedPeopleAdapter.getOriginalValues());
    }
}
