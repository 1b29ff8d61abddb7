/*
 * A phone dialpad screen. Key presses play a DTMF tone from a shared ToneGenerator, insert the
 * character into the digits field and ask the presenter to search contacts, and the matches fill
 * the chooser list. The text-watcher callbacks keep the delete button, the dialpad visibility and
 * the country title in step with the digits; the title comes from parsing the digits with
 * libphonenumber. Results from the country and contact pickers arrive through onActivityResult and
 * rewrite the digits. startCall checks the audio permission, the prohibited-number pattern and the
 * meet preconditions before asking the presenter to make the call. The tone generator lives from
 * onStart to onStop, and the presenter lives from onCreate to onDestroy, attached to the view
 * between onCreateView and onDestroyView.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class DialpadFragment extends MXFragment implements TextWatcher,
        View.OnClickListener, View.OnKeyListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener,
        DialpadKeyButton.OnPressedListener, DialpadMvpView {
    private static final String TAG = DialpadFragment.class.getSimpleName();

    /**
     * Only stored by its setter; nothing in this class reads it.
     */
    private boolean mStartedFromNewIntent = false;
    /**
     * Checked and reset in onStop, so when it is set the digits are cleared once at the next stop.
     */
    private boolean mClearDigitsOnStop;
    /**
     * Receives the full digits text after every edit, from afterTextChanged.
     */
    private OnDialpadQueryChangedListener mDialpadQueryListener;
    private DialpadView mDialpadView;

    private EditText mDigits;
    private View mMinDialpadContainer;
    private View mDialpadContainer;
    private TextView mTitleView;
    // Instance state keys
    private static final String PREF_DIGITS_FILLED_BY_INTENT = "pref_digits_filled_by_intent";
    /**
     * Hidden while the digits are empty and disabled by updateDeleteButton; a click deletes one
     * character and a long click clears the field.
     */
    private View mDelete;
    private boolean mDigitsEditable;

    /** The DTMF tone volume relative to other sounds in the stream */
    private static final int TONE_RELATIVE_VOLUME = 80;

    /**
     * Created in onStart and released and nulled in onStop; null also after a failed creation, and
     * then playTone and stopTone log and skip; every access holds mToneGeneratorLock.
     */
    private ToneGenerator mToneGenerator;

    // tone lock
    private final Object mToneGeneratorLock = new Object();

    /** Set of dialpad keys that are currently being pressed */
    private final HashSet<View> mPressedDialpadKeys = new HashSet<>(12);
    /**
     * Shows contact search results; scrolling it collapses the dialpad to the minimized bar.
     */
    private ListView mDialpadChooser;

    // Whether DTMF tones are played on key press.
    private boolean mDTMFToneEnabled;
    /**
     * Written in beforeTextChanged and compared in onTextChanged to detect the empty/non-empty
     * transition.
     */
    private boolean mWasEmptyBeforeTextChange;
    /**
     * Saved and restored with the instance state, and reset to false whenever the digits become
     * empty.
     */
    private boolean mDigitsFilledByIntent;
    /**
     * When non-empty, any number that fully matches this pattern is refused by startCall and the
     * digits are cleared.
     */
    private String mProhibitedPhoneNumberRegexp;
    private String mLastNumberDialed = "";

    /**
     * Name and calling code of the country chosen in the picker; both are set together in
     * handleCountryResult and cleared together when the picker returns no data.
     */
    private String mCountryName;
    private String mCountryCode;
    /**
     * True only when onCreate got no saved state; onResume consumes it so onHiddenChanged(false)
     * runs once, on the first resume.
     */
    private boolean mFirstLaunch = false;

    private boolean mAnimate = false;

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Recorded before the edit so onTextChanged can tell whether the field crossed between
        // empty and non-empty.
        mWasEmptyBeforeTextChange = TextUtils.isEmpty(s);
    }

    public static Fragment newInstance() {
        return new DialpadFragment();
    }

    /**
     * On the empty/non-empty transition it refreshes the options menu. Emptying the field hides
     * the delete button, brings back the full dialpad if it was collapsed and empties the chooser
     * list.
     */
    public void onTextChanged(CharSequence input, int start, int before, int changeCount) {
        if (mWasEmptyBeforeTextChange != TextUtils.isEmpty(input)) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
                animateTransition(mWasEmptyBeforeTextChange);
            }
        }


        if(TextUtils.isEmpty(input.toString())){
            mDelete.setVisibility(View.INVISIBLE);
            // Visibility 0 is View.VISIBLE, so this reopens the dialpad only when it is GONE or
            // INVISIBLE.
            if (0 != mDialpadContainer.getVisibility()) {
                showDialpad();
            }
        }else {
            mDelete.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(input)) {
            mAdapter.clear();
        }
    }

    @Override
    public void afterTextChanged(Editable input) {
        if (isDigitsEmpty()) {
            mDigitsFilledByIntent = false;
            mDigits.setCursorVisible(false);
        }

        if (mDialpadQueryListener != null) {
            mDialpadQueryListener.onDialpadQueryChanged(mDigits.getText().toString());
        }

        updateDeleteButton();

        if(!TextUtils.isEmpty(input.toString())){
            try {
                // With an empty default region, parsing succeeds only for international input such
                // as "+44...", and any number without a leading '+' throws.
                Phonenumber.PhoneNumber num = PhoneNumberUtil.getInstance().parse(input.toString(),"");

                // Example: "+442071234567" gives region "GB", and the title shows that country's
                // display name in the default locale.
                String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(num);

                if(!TextUtils.isEmpty(region)){
                    Locale loc = new Locale("", region);
                    setCountryTitle(loc.getDisplayCountry());
                }

            }catch (NumberParseException e){
                // Fall back to treating "+<digits>" as a bare country calling code.
                if(input.toString().startsWith("+")){
                    try{
                        // Throws NumberFormatException on anything but plain digits after the '+',
                        // such as "+1 2", which resets the title.
                        int code = Integer.valueOf(input.toString().substring(1));

                        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code);
                        Locale loc = new Locale("", region);
                        setCountryTitle(loc.getDisplayCountry());
                    }catch (NumberFormatException nfe){
                        mTitleView.setText(R.string.UC_Select_Country);
                    }
                }else{
                    mTitleView.setText(R.string.UC_Select_Country);
                }
            }
        }else{
            mTitleView.setText(R.string.UC_Select_Country);
        }
    }



    /**
     * Falls back to the "select country" prompt when the name is null or empty.
     */
    private void setCountryTitle(String dispCountry){
        if(!TextUtils.isEmpty(dispCountry))
            mTitleView.setText(dispCountry);
        else
            mTitleView.setText(R.string.UC_Select_Country);

    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Restored state means the fragment is being recreated, not launched fresh.
        mFirstLaunch = (state == null);
        if (state != null) {
            mDigitsFilledByIntent = state.getBoolean(PREF_DIGITS_FILLED_BY_INTENT);
        }

        // The presenter is built here rather than in onCreateView so it survives view recreation;
        // onDestroy cleans it up.
        mPresenter = new DialpadPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
         // A grant for the audio-record request retries the call that startCall deferred; a denial
         // or an empty result leaves things as they are.
         switch (requestCode) {
             case AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION:
                 if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startCall();
                 }
                 return;
             }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Contact picker and country picker results are routed by request code, and only RESULT_OK
        // is acted on; other codes go to the superclass.
        if(requestCode == AppDefs.REQUEST_CODE_SELECT_CONTACT)  {
            if (resultCode == Activity.RESULT_OK) {
                onContactSelected(data);
            }
        }else if(requestCode == AppDefs.REQUEST_CODE_SELECT_COUNTRY)  {
            if (resultCode == Activity.RESULT_OK) {
                handleCountryResult(data);
            }
        }else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void navigateToCall(UserObject callee, String number) {
        // The adaptive UI hosting this dialpad is closed before the call screen opens.
        dismissAdaptiveUi();

        Bundle result = new Bundle();
        // The callee is optional; the number is always passed, under "call_peer_number".
        if (callee != null) {
            result.putParcelable("call_peer_user", new UserImpl(callee));
        }
        result.putString("call_peer_number", number);

        // Start the call screen
        Navigator.navigateToPBXCall(getContext(), null, result);
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    /**
     * A null Intent means the picker cleared the country: the number is reduced to its national
     * part and the stored country is dropped.
     */
    private void handleCountryResult(Intent data) {
        if(data != null){
            mCountryName = data.getStringExtra("country_name");
            String code = data.getStringExtra("country_code");

            //convert number.
            String oldNum = mDigits.getText().toString();
            if(!TextUtils.isEmpty(oldNum)) {
                try {
                    // With a null default region only '+'-prefixed numbers parse. Example: old
                    // "+447911123456" with code "33" becomes "+337911123456".
                    Phonenumber.PhoneNumber inum = PhoneNumberUtil.getInstance().parse(oldNum, null);
                    // The code extra must be a decimal string; Integer.valueOf throws
                    // NumberFormatException otherwise.
                    inum.setCountryCode(Integer.valueOf(code));
                    mDigits.setText(String.format("+%d%d", inum.getCountryCode(), inum.getNationalNumber()));
                } catch (NumberParseException e) {
                    NumberParseException.ErrorType et = e.getErrorType() ;
                    // Text that is not a number, or too short to hold a national part, is replaced
                    // by the bare code; other failures, such as a missing country code, prefix the
                    // code to the old text, so "0791..." with "33" becomes "+330791...".
                    if (et == NumberParseException.ErrorType.NOT_A_NUMBER || et == NumberParseException.ErrorType.TOO_SHORT_NSN) {
                        mDigits.setText(String.format("+%s", code));
                    } else {
                        mDigits.setText(String.format("+%s%s", code, oldNum));
                    }
                }
            }else
                mDigits.setText(String.format("+%s", code));

            // Puts the cursor at the end so typing continues after the rewritten number.
            mDigits.setSelection(mDigits.getText().length());
            mCountryCode = code;

        }else{
            mTitleView.setText(R.string.UC_Select_Country);
            String oldNum = mDigits.getText().toString();
            if(!TextUtils.isEmpty(oldNum)){
                try{
                    // Example: "+337911123456" becomes "7911123456"; anything that does not parse
                    // clears the field.
                    Phonenumber.PhoneNumber inum = PhoneNumberUtil.getInstance().parse(oldNum,"");
                    mDigits.setText(String.format("%d", inum.getNationalNumber()));
                    mDigits.setSelection(mDigits.getText().length());
                }catch (NumberParseException e){
                    mDigits.setText("");
                }
            }else{
                mDigits.setText("");
            }
            mCountryName = null;
            mCountryCode = null;
        }

        // This runs after setText has already fired afterTextChanged, so the picker's country name
        // wins over the name parsed from the digits.
        setCountryTitle(mCountryName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {
        View fragmentView = inflater.inflate(R.layout.dialpad_fragment, container, false);
        // Builds the hardware layer for the inflated view at once.
        fragmentView.buildLayer();

        mTitleView = (TextView)fragmentView.findViewById(R.id.tv_title);
        // Tapping the title opens the country picker; see onClick.
        mTitleView.setOnClickListener(this);
        setCountryTitle(mCountryName);

        Button leftBtnText = (Button) fragmentView.findViewById(R.id.btn_left_text);
        leftBtnText.setOnClickListener(this);

        // The title and left button follow the custom navigation foreground colour when the org
        // enables it, and the branding colour otherwise.
        if(OrgBranding.getInstance().isNavCustomizeEnabled()){
            mTitleView.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftBtnText.setTextColor(OrgBranding.getInstance().getNavFgColor());
        }else{
            mTitleView.setTextColor(OrgBranding.getInstance().getBrandingColor());
            leftBtnText.setTextColor(OrgBranding.getInstance().getBrandingColor());
        }

        mDialpadView = (DialpadView) fragmentView.findViewById(R.id.dialpad_view);

        mDigits = (EditText) fragmentView.findViewById(R.id.digits);
        // Must run before the listeners below are attached; it also hides the cursor until the
        // user taps the field.
        setDigitsEditable(true);

        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (am.isEnabled()) {
            // With accessibility enabled, the field is marked selected.
            mDigits.setSelected(true);
        }
        mDigits.setOnClickListener(this);
        mDigits.setOnKeyListener(this);

        mDigits.setOnLongClickListener(this);
        mDigits.addTextChangedListener(this);

        View oneButton = fragmentView.findViewById(R.id.one);
        // Key handlers are wired only when the layout contains the number keys.
        if (oneButton != null) {
            setupDialpadButtons(fragmentView);
        }


        mDelete = fragmentView.findViewById(R.id.deleteButton);
        if (mDelete != null) {
            mDelete.setOnClickListener(this);
            mDelete.setOnLongClickListener(this);
        }



        mDigits.setCursorVisible(false);

        mMinDialpadContainer = fragmentView.findViewById(R.id.min_dialpad_container);
        View btnRestoreDialpad = fragmentView.findViewById(R.id.btn_restore_dialpad);
        btnRestoreDialpad.setOnClickListener(this);

        mDialpadContainer = fragmentView.findViewById(R.id.dialpad_container);

        mDialpadChooser = (ListView) fragmentView.findViewById(R.id.dialpadChooser);

        // Any scroll away from idle collapses the full dialpad into the minimized bar so more
        // results are visible.
        mDialpadChooser.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideDialpad();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mAdapter = new DialpadChooserAdapter(getContext());
        mDialpadChooser.setAdapter(mAdapter);
        mDialpadChooser.setOnItemClickListener(this);

        FancyButton mFloatingActionButton = (FancyButton) fragmentView.findViewById(R.id.dialpad_floating_action_button);
        mFloatingActionButton.setOnClickListener(this);

        ImageButton contactsButton = (ImageButton) fragmentView.findViewById(R.id.contactsButton);
        contactsButton.setOnClickListener(this);

        final Bundle args = getArguments();
        // An optional "contact_number" argument pre-fills the digits through the same path as a
        // picked contact.
        if (null != args) {
            final String number = args.getString("contact_number");
            if (!TextUtils.isEmpty(number)) {
                setDigitsFromNumber(number,null);
            }
        }

        // Called last, once every view the presenter may touch exists.
        mPresenter.onViewCreate(this);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPresenter != null) {
            // Detaches the view from the presenter; the presenter itself lives on until onDestroy.
            mPresenter.onViewDestroy();
        }
    }

    public EditText getDigitsWidget() {
        return mDigits;
    }

    public void setStartedFromNewIntent(boolean value) {
        mStartedFromNewIntent = value;
    }

    public void clearCallRateInformation() {
        setCallRateInformation(null, null);
    }

    public void setCallRateInformation(String countryName, String displayRate) {
        mDialpadView.setCallRateInformation(countryName, displayRate);
    }

    /**
     * extractNetworkPortion keeps only dialable characters, so "(555) 123-4567" becomes
     * "5551234567". An empty result leaves the field as it is, and shortNumber is not read.
     */
    private void setDigitsFromNumber(String number,String shortNumber) {
        String parsed = PhoneNumberUtils.extractNetworkPortion(number);
        if (!TextUtils.isEmpty(parsed)) {
            Editable digitsText = mDigits.getText();
            // Replacing the Editable fires the text watcher; afterTextChanged is then called once
            // more directly with the new text.
            digitsText.replace(0, digitsText.length(), parsed);
            afterTextChanged(digitsText);
        }
    }

    private void setupDialpadButtons(View fragmentView) {
        // Set up the dialpad button press handlers

        int[] resIds = new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};

        for (int i = 0; i < resIds.length; i++) {
            DialpadKeyButton dialpadKey = (DialpadKeyButton) fragmentView.findViewById(resIds[i]);
            dialpadKey.setOnPressedListener(this);

            dialpadKey.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // KeyEvent.ACTION_DOWN and ACTION_UP have the same values (0 and 1) as
                    // MotionEvent's, so these match touch down and touch up.
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                        onPressed(v,true);
                    else if(event.getAction() == KeyEvent.ACTION_UP)
                        onPressed(v,false);
                    // Returning false leaves the event to the button, so its own press and
                    // long-click handling still run.
                    return false;
                }
            });
        }

        // Only 1 and 0 have long-press actions; see onLongClick.
        DialpadKeyButton one = (DialpadKeyButton) fragmentView.findViewById(R.id.one);
        one.setOnLongClickListener(this);
        DialpadKeyButton zero = (DialpadKeyButton) fragmentView.findViewById(R.id.zero);
        zero.setOnLongClickListener(this);
    }
    @Override
    public void onStart() {
        super.onStart();

        // Creating a ToneGenerator can be slow, so the time is measured and logged when it exceeds
        // 50 ms.
        long start = System.currentTimeMillis();

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
                            TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Exception caught while creating local tone generator: "
                            + e);
                    // A failed creation leaves the generator null; the dialpad still works without
                    // tones.
                    mToneGenerator = null;
                }
            }
        }
        long total = System.currentTimeMillis() - start;
        if (total > 50) {
            Log.i(TAG, "Time for ToneGenerator creation: " + total);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final ContentResolver contentResolver = getActivity().getContentResolver();
        // retrieve the DTMF tone play back setting.
        mDTMFToneEnabled = Settings.System.getInt(contentResolver,
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        updateDeleteButton();

        if (mFirstLaunch) {
            onHiddenChanged(false);
        }
        mFirstLaunch = false;
    }

    @Override
    public void onPause() {
        // Stops any tone still sounding from a held key before the fragment leaves the foreground.
        stopTone();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                // Releasing and nulling here lets onStart build a fresh generator the next time
                // the fragment starts.
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
        

        if(mClearDigitsOnStop){
            mClearDigitsOnStop = false;
            clearDigits();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PREF_DIGITS_FILLED_BY_INTENT, mDigitsFilledByIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }
    }

    /**
     * Plays the DTMF tone for the key, feeds the key to the digits field and refreshes the contact search.
     */
    private void handleDialKey(int keyCode) {
        // A view that is missing or shifted vertically means the digits field is not in place, so
        // the key is ignored, with no tone and no edit.
        if (getView() == null || getView().getTranslationY() != 0) {
            // digits edit text not available.
            return;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                // Duration -1 keeps the tone playing until stopTone, which onPressed calls when
                // the last held key is released.
                playTone(ToneGenerator.TONE_DTMF_0, -1);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1, -1);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2, -1);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3, -1);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4, -1);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5, -1);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6, -1);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7, -1);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8, -1);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9, -1);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S, -1);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P, -1);
                break;
            // Other key codes, such as DEL and PLUS, play no tone but still reach the digits field
            // below.
            default:
                break;
        }

        getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The synthetic key-down makes the EditText insert the character, or delete one for DEL,
        // at the cursor.
        mDigits.onKeyDown(keyCode, event);
        searchContacts();

        // Hide the cursor when it sits at the end of the digits.
        int start = mDigits.length();
        // The cursor is hidden only when it is collapsed at the end of the text, so an edit in the
        // middle keeps it visible.
        if (start == mDigits.getSelectionStart() && start == mDigits.getSelectionEnd()) {
            mDigits.setCursorVisible(false);
        }
    }

    /**
     * A non-empty query goes to the presenter, and each completed search replaces the chooser
     * list; an empty query only clears the list.
     */
    private void searchContacts() {
        Editable edit = mDigits.getText();
        if (!TextUtils.isEmpty(edit)) {
            if (mPresenter != null)
                mPresenter.search(edit.toString(), new Interactor.Callback<List<UserContactSearchItem>>() {
                    @Override
                    public void onCompleted(List<UserContactSearchItem> response) {
                        if (mAdapter != null) {
                            // Notifications are turned off so that clear and addAll cause one
                            // refresh, by the explicit notifyDataSetChanged, instead of one per
                            // change.
                            mAdapter.setNotifyOnChange(false);
                            mAdapter.clear();
                            if (response != null) {
                                mAdapter.addAll(response);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Errors are ignored, so the list keeps its previous results.
                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
        }else {
            if (mAdapter != null) {
                mAdapter.clear();
            }
        }
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int viewId = view.getId();
        // Enter in the digits field places the call and consumes the key; every other key is left
        // to the default handling.
        if ((viewId == R.id.digits) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            startCall();
            return true;
        }

        return false;
    }

    @Override
    public void onPressed(View view, boolean pressed) {
        if (pressed) {
            int viewId = view.getId();
            if (viewId == R.id.one) {
                handleDialKey(KeyEvent.KEYCODE_1);
            } else if (viewId == R.id.two) {
                handleDialKey(KeyEvent.KEYCODE_2);
            } else if (viewId == R.id.three) {
                handleDialKey(KeyEvent.KEYCODE_3);
            } else if (viewId == R.id.four) {
                handleDialKey(KeyEvent.KEYCODE_4);
            } else if (viewId == R.id.five) {
                handleDialKey(KeyEvent.KEYCODE_5);
            } else if (viewId == R.id.six) {
                handleDialKey(KeyEvent.KEYCODE_6);
            } else if (viewId == R.id.seven) {
                handleDialKey(KeyEvent.KEYCODE_7);
            } else if (viewId == R.id.eight) {
                handleDialKey(KeyEvent.KEYCODE_8);
            } else if (viewId == R.id.nine) {
                handleDialKey(KeyEvent.KEYCODE_9);
            } else if (viewId == R.id.zero) {
                handleDialKey(KeyEvent.KEYCODE_0);
            } else if (viewId == R.id.pound) {
                handleDialKey(KeyEvent.KEYCODE_POUND);
            } else if (viewId == R.id.star) {
                handleDialKey(KeyEvent.KEYCODE_STAR);
            } else {
                // The key is still added to the pressed set, so its release is tracked like any
                // other.
                Log.e(TAG, "Unexpected onTouch(ACTION_DOWN) event from: " + view);
            }
            mPressedDialpadKeys.add(view);
        } else {
            mPressedDialpadKeys.remove(view);
            if (mPressedDialpadKeys.isEmpty()) {
                stopTone();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialpad_floating_action_button) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            startCall();
        } else if (id == R.id.deleteButton) {
            handleDialKey(KeyEvent.KEYCODE_DEL);
        } else if (id == R.id.digits) {
            // The cursor is shown only when there is text to place it in.
            if (!isDigitsEmpty()) {
                mDigits.setCursorVisible(true);
            }
            if (0 != mDialpadContainer.getVisibility()) {
                showDialpad();
            }
        } else if (id ==R.id.contactsButton) {
            pickContact();
        } else if (id == R.id.btn_left_text) {
            dismissAdaptiveUi();
        } else if (id == R.id.tv_title) {
            showCountryPicker();
        } else if (id == R.id.btn_restore_dialpad) {
            showDialpad();
        } else {
            Log.e(TAG, "Unexpected onClick() event from: " + view);
            return;
        }
    }

    /**
     * The full dialpad and the minimized restore bar are shown one at a time; this and hideDialpad
     * always switch both together.
     */
    private void showDialpad(){
        if(null != mDialpadContainer)
            mDialpadContainer.setVisibility(View.VISIBLE);

        if(null != mMinDialpadContainer)
            mMinDialpadContainer.setVisibility(View.GONE);
    }

    private void hideDialpad(){
        if(null != mDialpadContainer)
            mDialpadContainer.setVisibility(View.GONE);

        if(null != mMinDialpadContainer)
            mMinDialpadContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the country list in a stack activity; the choice returns to onActivityResult under
     * REQUEST_CODE_SELECT_COUNTRY.
     */
    private void showCountryPicker(){
        Bundle ext = new Bundle();
        UIDevice.showAdaptiveUIForResult(getActivity(), this, AppDefs.REQUEST_CODE_SELECT_COUNTRY,
                MXStackActivity.class, SelectCountryFragment.class.getName(), ext);
    }

    private void dismissAdaptiveUi() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }


    @Override
    public boolean onLongClick(View view) {
        // The key press itself has already typed its character, so the long-press branches below
        // first remove it.
        Editable digits = mDigits.getText();
        int id = view.getId();
        if (id == R.id.deleteButton) {
            digits.clear();
            return true;
        } else if (id == R.id.one) {
            // Acts only when the field is empty or holds just the '1' that this press typed;
            // otherwise returns false and the press stays a normal '1'.
            if (!isDigitsEmpty() && !TextUtils.equals(mDigits.getText(), "1")) {
                return false;
            }
            deleteLastDigit();
            List<PhoneAccountHandle> subscriptionAccountHandles = new ArrayList<>();
            boolean hasUserSelectedDefault = false;
            // With an empty handle list this is false, so voicemail is called only when
            // isCallBlocked reports true.
            boolean needsAccountDisambiguation = subscriptionAccountHandles.size() > 1 && !hasUserSelectedDefault;
            if (needsAccountDisambiguation || isCallBlocked()) {
                callVoicemail();
            } else {
                if (getActivity() != null) {
                    boolean isAirplaneModeOn = Settings.System.getInt(getActivity().getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                }
            }
            return true;
        } else if (id == R.id.zero) {
            // Removes the '0' the press typed and inserts '+' through the same key path.
            deleteLastDigit();
            // Long-pressing 0 types a '+' instead.
            handleDialKey(KeyEvent.KEYCODE_PLUS);
            // KEYCODE_PLUS plays no tone, so the 0 tone started by the press is stopped here, and
            // the key is dropped from the pressed set.
            stopTone();
            mPressedDialpadKeys.remove(view);
            return true;
        } else if (id == R.id.digits) {
            // Shows the cursor but returns false, so the field's own long-click behaviour still
            // runs.
            mDigits.setCursorVisible(true);
            return false;
        }
        return false;
    }

    /**
     * Deletes the character just before the cursor: "123" with the cursor at 3 becomes "12". A
     * cursor at 0 deletes nothing.
     */
    private void deleteLastDigit() {
        int start = mDigits.getSelectionStart();
        if (start > 0) {
            mDigits.setSelection(start);
            mDigits.getText().delete(start - 1, start);
        }
    }

    public void callVoicemail() {}

    /**
     * Shows a title and a message by resource id with a single OK button that dismisses it; the
     * ids travel in the arguments, so they survive recreation.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private int titleResId;
        private int messageResId;

        /**
         * @param messageResId Resource id for the message to display.
         */
        public static ErrorDialogFragment newInstance(int messageResId) {
            // Title id 0 means no title.
            return newInstance(0, messageResId);
        }

        /**
         * @param titleResId Resource id for the title to display.
         * @param messageResId Resource id for the message to display.
         */
        public static ErrorDialogFragment newInstance(int titleResId, int messageResId) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt("argTitleResId", titleResId);
            args.putInt("argMessageResId", messageResId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            titleResId = getArguments().getInt("argTitleResId");
            messageResId = getArguments().getInt("argMessageResId");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            // A zero id leaves that part of the dialog out.
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }
            if (messageResId != 0) {
                builder.setMessage(messageResId);
            }
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }
            );
            return builder.create();
        }
    }

    private void startCall() {
        // When the permission helper returns false the call is deferred; a grant delivered to
        // onRequestPermissionsResult calls startCall again.
        if(!AndroidUtils.requestAudioRecordPermission(getActivity(), this, AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION)) {
            return;
        }

        // Empty digits place no call.
        if (!isDigitsEmpty()) {
            String restrictedNum = mDigits.getText().toString();
            //check the phone numer restricted or not
            if (restrictedNum != null && !TextUtils.isEmpty(mProhibitedPhoneNumberRegexp) && restrictedNum.matches(mProhibitedPhoneNumberRegexp)) {
                Log.i(TAG, "The phone number is prohibited explicitly by a rule.");
                if (getActivity() != null) {
                }
                clearDigits();
            } else {
                placeCall(restrictedNum);
            }
        }
    }

    private void placeCall(String number) {
        SessionError err;
        // Any non-null SessionError from the meet preconditions aborts the call without calling
        // the presenter.
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }

        // The presenter may be null after onDestroy, and then no call is made.
        if(null != mPresenter)
            mPresenter.makeCall(number,null);
    }

    private void clearDigits() {
        // Clearing the Editable fires the text watcher, which resets the title, the delete button
        // and the chooser.
        if (mDigits != null) {
            mDigits.getText().clear();
        }
    }

    public interface OnDialpadQueryChangedListener {
        void onDialpadQueryChanged(String query);
    }

    public interface HostInterface {
        boolean onDialpadSpacerTouchWithEmptyQuery();
    }

    /**
     * Plays the specified tone unless the ringer is silent or on vibrate.
     */
    private void playTone(int tone, int durationMs) {
        // if local tone playback is disabled, just return.
        if (!mDTMFToneEnabled) {
            return;
        }
        // Tones are also skipped in silent and vibrate ringer modes, on top of the DTMF setting
        // checked above.
        final AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start the new tone (will stop any playing tone)
            mToneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * Stop the tone if it is played.
     */
    private void stopTone() {
        // if local tone playback is disabled, just return.
        if (!mDTMFToneEnabled) {
            return;
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(TAG, "stopTone: mToneGenerator == null");
                return;
            }

            mToneGenerator.stopTone();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (mAdapter != null) {
            UserContactSearchItem item = mAdapter.getItem(position);
            if (item != null) {
                if (item.isPhoneNumMatched())
                    setDigitsFromNumber(item.getPhoneNum(), null);
                else if(item.isExtPhoneNumMatched())
                    setDigitsFromNumber(item.getExtPhoneNum(), null);
                else if (item.isWorkPhoneNumMatched())
                    setDigitsFromNumber(item.getWorkPhoneNum(), null);

                searchContacts();
            }
        }
    }

    public boolean isPhoneInUse() { return false; }
    public boolean onMenuItemClick(MenuItem item) { return false; }

    private void updateDeleteButton() {
        // Skipped while the fragment is detached from its activity.
        Activity activity = getActivity();
        if (activity == null) return;
        final boolean digitsNotEmpty = !isDigitsEmpty();
        // The button is disabled while the digits are empty.
        mDelete.setEnabled(digitsNotEmpty);
    }

    private void animateTransition(boolean state) {
    }

    private boolean isCallBlocked() {
        return false;
    }

    private boolean isDigitsEmpty() {
        // Needs mDigits, which exists only after onCreateView.
        return mDigits.length() == 0;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public void setAnimate(boolean value) {
        mAnimate = value;
    }

    public boolean getAnimate() {
        return mAnimate;
    }

    public void setYFraction(float yFraction) {
    }

    public int getDialpadHeight() {
        // Returns 0 before the view has been created.
        if (mDialpadView == null) {
            return 0;
        }
        return mDialpadView.getHeight();
    }

    public void process_quote_emergency_unquote(String number) {
    }

    private void setDigitsEditable(boolean enabled) {
        mDigits.setClickable(enabled);
        mDigits.setLongClickable(enabled);
        mDigits.setFocusableInTouchMode(enabled);
        // The cursor starts hidden even when the field is editable; it appears on click or long
        // click.
        mDigits.setCursorVisible(false);
        mDigitsEditable = enabled;
    }

    private void pickContact() {
        // The chosen contact comes back to onActivityResult under REQUEST_CODE_SELECT_CONTACT.
        Navigator.selectCallee(getContext(), this);
    }

    private void onContactSelected(Intent data) {
        if (data == null) {
            Log.w(TAG, "onSelectContact(), no data!");
            return;
        }
        // The number is read from the "selected_contact_number" extra; when it is missing or
        // empty, nothing changes.
        String number = data.getStringExtra("selected_contact_number");
        if (!TextUtils.isEmpty(number)) {
            setDigitsFromNumber(number, null);

            // The chooser is emptied because the number was picked directly and old search results
            // no longer apply.
            if(mAdapter != null)
                mAdapter.clear();
        }
    }

    /**
     * Created in onCreate and nulled in onDestroy; callers null-check it because it can be null
     * after destruction.
     */
    private DialpadPresenter mPresenter;
    /**
     * Created in onCreateView and backs mDialpadChooser.
     */
    private DialpadChooserAdapter mAdapter;

    /**
     * A plain RelativeLayout subclass with the three standard constructors, so it can be inflated
     * from XML.
     */
    public static class DialpadSlidingRelativeLayout extends RelativeLayout {
        public DialpadSlidingRelativeLayout(Context context) {
            super(context);
        }

        public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

}
