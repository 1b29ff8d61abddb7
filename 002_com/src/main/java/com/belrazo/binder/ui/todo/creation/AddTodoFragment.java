/*
 * Collects the fields of a new to-do (a name with @-mentions, a description, an importance flag, a
 * due date, an assignee and a reminder) and holds them in fields until Add is pressed, when they
 * go to the presenter's addTodo. onCreate unwraps the binder from the arguments and creates the
 * presenter, then onViewCreated binds the views and attaches the presenter. reloadBinderMembers
 * and reloadBots fill the mention adapter. Each row's icon is enabled only while its field has a
 * value. The assignee comes back from another screen under request code 100. The reminder date
 * picker hands off to a time picker through ReminderDateSetListener and ReminderTimeSetListener.
 */
package com.belrazo.binder.ui.todo.creation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.todo.TodoDatePickerDialog;
import com.belrazo.binder.ui.todo.detail.assignee.SelectAssigneeFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

public class AddTodoFragment extends MvpFragment<AddTodoPresenter> implements AddTodoView, TodoDatePickerDialog.OnCustomButtonListener, SimpleBarConfigurationFactory, View.OnClickListener {
    public final static String TAG = AddTodoFragment.class.getSimpleName();

    /**
     * Assigned only when the bar configuration runs, so it stays null until then.
     */
    protected ActionBarView mActionBarView;

    protected BrandingStateImageView mTodoIv;
    protected AutoMentionedTextView mTaskNameEd;

    protected BrandingStateImageView mDesIv;
    protected EditText mDesEd;

    protected View mPriorityLayout;
    protected BrandingStateImageView mPriorityIv;
    protected TextView mPriorityTv;

    protected View mDueDateLayout;
    protected BrandingStateImageView mDueDateIv;
    protected TextView mDueDateTv;

    protected View mAssigneeLayout;
    protected BrandingStateImageView mAssigneeIv;
    protected MXAvatarImageView mAssigneeAvatar;
    protected TextView mAssignedToTv;

    protected View mRemindLayout;
    protected BrandingStateImageView mRemindIv;
    protected TextView mRemindMeTv;

    /**
     * Flipped by each tap on the priority row.
     */
    private boolean important = false;
    /**
     * Null means unassigned. It is set only from the result of the assignee screen.
     */
    private UserObject assignee = null;
    /**
     * Epoch milliseconds. Zero means no due date has been set.
     */
    private long dueDate = 0;
    /**
     * Package-private so ReminderTimeSetListener can write it directly. Zero means no reminder.
     */
    long reminderDate = 0;
    private UserBinder binder;

    /**
     * Used both as the due date dialog's tag and as the button id checked in onCustomButtonClick.
     */
    public static final String FLOW_DUE_DATE_DLG = "FLOW_DUE_DATE_DLG";

    /**
     * Shared by the name field's mention dropdown and the mention-id lookup done on submit.
     */
    private MentionedPeopleAdapter mentionedPeopleAdapter;

    @Override
    public void reloadBinderMembers(List<BinderMember> binderMemberList) {
        // Adds the binder's members to the mention candidates.
        MentionedPeopleUtil.addBinderMembers(mentionedPeopleAdapter, binderMemberList);
    }

    @Override
    public void reloadBots(List<Bot> botList) {
        // Adds bots to the mention candidates as well.
        MentionedPeopleUtil.addBots(mentionedPeopleAdapter, botList);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a "UserBinderVO" parcel in the arguments, because binderVO is dereferenced
        // without a check.
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        binder = binderVO.toUserBinder();
        mentionedPeopleAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());

        // Created here, before onViewCreated, which calls mPresenter.onViewCreate and reads
        // canWrite from the text watcher.
        mPresenter = new AddTodoPresenterImpl();
        mPresenter.initialize(binder);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_todo, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mTodoIv = (BrandingStateImageView) rootView.findViewById(R.id.iv_todo_icon);
        mTaskNameEd = (AutoMentionedTextView) rootView.findViewById(R.id.tv_todo_title);

        String strHint = getString(R.string.Add_Subject);
        ForegroundColorSpan fcsYellow = new ForegroundColorSpan(ApplicationDelegate.getColor(R.color.mxRed));
        SpannableStringBuilder ssbHint = new SpannableStringBuilder(strHint + "*");
        // The span covers only the appended asterisk, from strHint.length() to strHint.length() +
        // 1. For a 7-character hint that is [7, 8), so the required marker shows in mxRed.
        ssbHint.setSpan(fcsYellow, strHint.length(), strHint.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTaskNameEd.setHint(ssbHint);
        mTaskNameEd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a name made only of spaces counts as empty and keeps the icon and
                // the Add button disabled.
                String name = s.toString().trim();
                if (name.length() > 0) {
                    mTodoIv.setEnabled(true);
                } else {
                    mTodoIv.setEnabled(false);
                }
                // Add becomes enabled only when the name is non-empty and the presenter grants
                // write access.
                mActionBarView.setRightButtonTextEnable(name.length() > 0 && mPresenter.canWrite());
            }
        });
        mTaskNameEd.setAdapter(mentionedPeopleAdapter);
        mTaskNameEd.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence query) {
                if (mentionedPeopleAdapter != null) {
                    // The text typed after the mention trigger becomes the adapter's filter
                    // constraint.
                    mentionedPeopleAdapter.setConstraint(query.toString());
                }
            }
        });

        mDesIv = (BrandingStateImageView) rootView.findViewById(R.id.iv_des_icon);
        mDesEd = (EditText) rootView.findViewById(R.id.ed_todo_des);
        mDesEd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not trimmed, unlike the name, so spaces alone enable the description icon.
                String des = s.toString();
                if (des.length() > 0) {
                    mDesIv.setEnabled(true);
                } else {
                    mDesIv.setEnabled(false);
                }
            }
        });

        mPriorityLayout = rootView.findViewById(R.id.layout_priority);
        mPriorityLayout.setOnClickListener(this);
        mPriorityIv = (BrandingStateImageView) rootView.findViewById(R.id.iv_priority_icon);
        mPriorityTv = (TextView) rootView.findViewById(R.id.tv_priority);

        mDueDateLayout = rootView.findViewById(R.id.layout_due_date);
        mDueDateLayout.setOnClickListener(this);
        mDueDateIv = (BrandingStateImageView) rootView.findViewById(R.id.iv_due_date_icon);
        mDueDateTv = (TextView) rootView.findViewById(R.id.tv_due_date);

        mAssigneeLayout = rootView.findViewById(R.id.layout_assign);
        mAssigneeLayout.setOnClickListener(this);
        mAssigneeIv = (BrandingStateImageView) rootView.findViewById(R.id.iv_assignee_icon);
        mAssigneeAvatar = (MXAvatarImageView) rootView.findViewById(R.id.iv_assign_avatar);
        mAssignedToTv = (TextView) rootView.findViewById(R.id.tv_assign_name);

        mRemindLayout = rootView.findViewById(R.id.layout_remind_me);
        mRemindLayout.setOnClickListener(this);
        mRemindIv = (BrandingStateImageView) rootView.findViewById(R.id.iv_remind_icon);
        mRemindMeTv = (TextView) rootView.findViewById(R.id.tv_remind);

        // Every icon starts disabled and is enabled by its setter once the field holds a value.
        mTodoIv.setEnabled(false);
        mDesIv.setEnabled(false);
        mPriorityIv.setEnabled(false);
        mDueDateIv.setEnabled(false);
        mAssigneeIv.setEnabled(false);
        mRemindIv.setEnabled(false);

        // Called last, so that every view field is already bound when the presenter gets the view.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void updateViewsAfterRoleChange() {
        updateViews();
    }

    /**
     * Applies the same rule as the name watcher. It is skipped if the bar has not been configured
     * yet.
     */
    @Override
    public void updateViews() {
        if (mActionBarView != null) {
            String name = mTaskNameEd.getText().toString().trim();
            mActionBarView.setRightButtonTextEnable(name.length() > 0 && mPresenter.canWrite());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean sticky) {
        // The null checks let configure run before the presenter or the name field exist. In that
        // case Add stays disabled.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                mActionBarView = actionBarView;
                actionBarView.setTitle(getString(R.string.New_To_Do));
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.showRightButtonAsNormal(
                        R.string.Add);
                boolean hasPermission = false;
                if (mPresenter != null) {
                    hasPermission = mPresenter.canWrite();
                }

                boolean enableCreate = false;
                if (mTaskNameEd != null) {
                    enableCreate = mTaskNameEd.getText().toString().trim().length() > 0;
                }

                if (mActionBarView != null) {
                    mActionBarView.setRightButtonTextEnable(enableCreate && hasPermission);
                }
            }
        };
    }


    /**
     * Handles the four option rows and also the bar's left and right text buttons by id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            onClose();
        } else if (id == R.id.layout_priority) {
            // Toggled before onSetPriority so that it reads the new value.
            important = !important;
            onSetPriority();
        } else if (id == R.id.layout_assign) {
            onSetAssignee();
        } else if (id == R.id.layout_remind_me) {
            onSetReminderDate();
        } else if (id == R.id.layout_due_date) {
            onSetDueDate();
        } else if (id == R.id.btn_right_text) {
            String todoName = mTaskNameEd.getText().toString();
            String todoDes = mDesEd.getText().toString();
            // Only the empty string is rejected here. Whitespace-only names are already blocked
            // because the Add button is disabled for them.
            if (!TextUtils.isEmpty(todoName)) {
                mPresenter.addTodo(todoName, todoDes, important, dueDate, assignee, reminderDate,
                        MentionedPeopleUtil.getMentionedUserIds(todoName, mentionedPeopleAdapter.getOriginalValues()));
            }
        }
    }

    /**
     * Returns an empty string when no binder is set.
     */
    protected String getBinderId() {
        String binderId = "";
        if (binder != null) {
            binderId = binder.getBinderId();
        }
        return binderId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code passed in onSetAssignee. A cancelled result leaves the current
        // assignee unchanged.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The "vo" extra may hold a binder member or a team member. Any other type, or
                    // missing data, clears the assignee.
                    Object memberVo = Parcels.unwrap(data.getParcelableExtra("vo"));
                    if (memberVo instanceof BinderMemberVO) {
                        assignee = ((BinderMemberVO) memberVo).toBinderMember();
                    } else if (memberVo instanceof TeamMemberVO) {
                        assignee = ((TeamMemberVO) memberVo).toTeamMember();
                    } else {
                        assignee = null;
                    }
                } else {
                    assignee = null;
                }
                setAssignedTo();
            }
        }
    }

    /**
     * INVISIBLE keeps the icon's space so the avatar can take its place. A team member gets the
     * team avatar and team name, and anyone else gets a cached avatar with initials and the
     * "Assigned to" text.
     */
    protected void setAssignedTo() {
        if (assignee != null) {
            mAssigneeIv.setEnabled(true);
            mAssigneeIv.setVisibility(View.INVISIBLE);
            mAssigneeAvatar.setVisibility(View.VISIBLE);
            if (assignee instanceof BinderMember && ((BinderMember) assignee).isTeam()) {
                mAssigneeAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                mAssignedToTv.setText(((BinderMember) assignee).getTeamName());
            } else {
                String picpath = null;
                if (assignee != null) {
                    picpath = UserAvatarUtil.getCachedAvatar(assignee);
                }
                mAssigneeAvatar.setAvatarPicture(picpath, ContactInfo.getInitials(assignee));
                mAssignedToTv.setText(ApplicationDelegate.getString(R.string.Assigned_to_, assignee.getName()));
            }
        } else {
            mAssigneeIv.setEnabled(false);
            mAssigneeIv.setVisibility(View.VISIBLE);
            mAssignedToTv.setText("");
            mAssigneeAvatar.setAvatarPictureResource(0);
            mAssigneeAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Reflects the toggled flag: the icon is enabled and labelled Important, or disabled with
     * empty text.
     */
    private void onSetPriority() {
        if (important) {
            mPriorityIv.setEnabled(true);
            mPriorityTv.setText(getResources().getString(R.string.Important));
        } else {
            mPriorityIv.setEnabled(false);
            mPriorityTv.setText("");
        }
    }

    private void onSetAssignee() {
        Bundle args = new Bundle();
        args.putString("binder_id", getBinderId());
        // Opens SelectAssigneeFragment with the binder id. Its result arrives in onActivityResult
        // under the same code, 100.
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 100, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectAssigneeFragment.class.getName(), args);
    }

    /**
     * Handles the extra button a dialog shows only when its date is already set. It resets that
     * date to zero and refreshes the row.
     */
    @Override
    public void onCustomButtonClick(String btnId, View v) {
        if (FLOW_DUE_DATE_DLG.equals(btnId)) {
            dueDate = 0;
            setDueDate();
        } else if ("REMIND_DATE_PICKER".equals(btnId)) {
            reminderDate = 0;
            setRemindMe();
        }
    }

    /**
     * Preselects the existing reminder day, or today if there is none. The clear button appears
     * only when a reminder exists.
     */
    private void onSetReminderDate() {
        final TodoDatePickerDialog reminderDialog = new TodoDatePickerDialog();
        Calendar calendar = Calendar.getInstance();
        if (reminderDate > 0) {
            calendar.setTimeInMillis(reminderDate);
            Bundle argu = new Bundle();
            argu.putBoolean("showCustomButton", true);
            reminderDialog.setArguments(argu);
        }
        reminderDialog.setOnCustomButtonListener(this);
        // The calendar is shared with the date listener, which carries it on to the time picker.
        reminderDialog.initialize(
                new ReminderDateSetListener(this, calendar),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked.
        Calendar min = Calendar.getInstance();
        min.setTime(new Date());
        reminderDialog.setMinDate(min);
        reminderDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        reminderDialog.show(getActivity().getFragmentManager(), "REMIND_DATE_PICKER");
    }

    private void onSetDueDate() {
        showDueDatePicker();
    }

    /**
     * The calendar is final so the listener can write into it. Only the day changes, so the time
     * of day comes from when the dialog opened, or from the previous due date. Opening it at 15:20
     * with no due date and picking a day stores that day at 15:20.
     */
    private void showDueDatePicker() {
        Log.d(TAG, "onDueDateClicked");
        final TodoDatePickerDialog reminderDialog = new TodoDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        if (dueDate > 0) {
            calendar.setTimeInMillis(dueDate);
            Bundle argu = new Bundle();
            argu.putBoolean("showCustomButton", true);
            reminderDialog.setArguments(argu);
        }
        reminderDialog.setOnCustomButtonListener(this);
        reminderDialog.initialize(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        dueDate = calendar.getTimeInMillis();
                        setDueDate();
                    }
                },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        Calendar min = Calendar.getInstance();
        min.setTime(new Date());
        reminderDialog.setMinDate(min);
        reminderDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        // The tag equals FLOW_DUE_DATE_DLG, the same string onCustomButtonClick checks.
        reminderDialog.show(getActivity().getFragmentManager(), FLOW_DUE_DATE_DLG);
    }

    /**
     * A due date that is today or already passed is drawn in the danger colour, and later dates
     * use the normal text colour.
     */
    protected void setDueDate() {
        if (dueDate > 0) {
            mDueDateIv.setEnabled(true);
            mDueDateTv.setText(getString(R.string.due_x,
                    AndroidUtils.formatDueDate(dueDate)));
            if (DateUtils.isToday(dueDate) || DateFormatUtil.isPassed(dueDate)) {
                mDueDateTv.setTextColor(getResources().getColor(R.color.mxColorDanger));
            } else {
                mDueDateTv.setTextColor(getResources().getColor(R.color.flow_text_color_1));
            }
        } else {
            mDueDateIv.setEnabled(false);
            mDueDateTv.setText("");
        }
    }

    /**
     * Public so ReminderTimeSetListener can refresh the row after it stores a new reminder.
     */
    public void setRemindMe() {
        if (reminderDate != 0) {
            mRemindIv.setEnabled(true);
            mRemindMeTv.setText(getString(R.string.remind_me_on,
                    AndroidUtils.formatRemindDate(reminderDate)));
        } else {
            mRemindIv.setEnabled(false);
            mRemindMeTv.setText("");
        }
    }

    @Override
    public void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
