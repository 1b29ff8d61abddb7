/*
 * Lets the user enter a web address and start co-browsing in the current meeting. The start button
 * adds an https scheme when none is given and checks the address against the platform web-URL
 * pattern. It then asks LiveMeetManager to start, using a config built from the user's name, the
 * branding colour and the URL. Success closes the activity; failure maps the error code to an
 * inline URL error, an unavailability dialog or a general error dialog, and re-enables the form.
 * The fragment listens on the meeting event bus between onViewCreated and onDestroyView, so a
 * later event can replay an unavailability notice cached at failure time.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

public class StartCoBrowseFragment extends MXFragment {
    private static final String logTag = StartCoBrowseFragment.class.getSimpleName();

    public final static String EXTRA_URL = "url";

    private BrandingTextInputLayout urlGroup;
    private TextInputEditText urlInput;
    private Button startButton;
    private ProgressBar progressBar;

    /**
     * True while a start request is pending; text changes then leave the start button disabled.
     */
    private boolean loading = false;
    /**
     * cacheErrorTip holds shareErrorTip when an unavailability failure arrived while the manager
     * reported no conflicting share, and it is cleared once a dialog is shown.
     */
    private String shareErrorTip= "error_tip_cb_share";
    private String cacheErrorTip = "";

    /**
     * While loading, the button loses its label and is disabled under the spinner, so it cannot be
     * pressed twice. Afterwards it is enabled again only if the trimmed input is non-empty.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            startButton.setText("");
            startButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            startButton.setText(R.string.Start);
            startButton.setEnabled(!TextUtils.isEmpty(getEnteredUrl()));
        }
    }

    private void showUrlError() {
        urlGroup.setError(getString(R.string.Invalid_URL_or_page_doesnt_exist));
        urlGroup.setErrorEnabled(true);
    }

    /**
     * Picks the message from the first active conflict, checked in this order: file sharing,
     * screen sharing, co-browsing. If none is active yet, no dialog is shown and the tip is cached
     * so showCacheErrorTips can retry when event 531 arrives. For example, a failure that comes
     * before screen sharing is reported shows its dialog once that event triggers the retry.
     */
    private void showCoBrowseUnavailableDialog(){
        Log.d(logTag, "showUnavailableDialog");
        LiveMeetManager liveMeetManager = LiveMeetManager.getInst();
        String message;
        if(liveMeetManager.isFileSharingStarted()){
            message = getString(R.string.Unable_to_co_browse_while_sharing_files);
        } else if(liveMeetManager.isScreenSharingStarted()){
            message = getString(R.string.Unable_to_co_browse_while_screen_sharing);
        } else if(liveMeetManager.isCoBrowseStarted()){
            message = getString(R.string.There_is_already_co_browsing_in_progress);
        } else {
            cacheErrorTip = shareErrorTip;
            return;
        }
        cacheErrorTip = "";

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, this);
        AlertDialogFragment dialog = builder.create();

        super.showDialog(dialog, "start_co_browsing_warning_dlg");
    }

    private void showGeneralErrorDialog() {
        Log.d(logTag, "showGeneralErrorDialog");
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        AndroidUtils.showBrandingDialog(context,
                R.string.Something_went_wrong,
                R.string.We_were_unable_to_start_co_browsing_Please_try_again,
                R.string.Dismiss,
                null,
                0, null, false);
    }

    /**
     * Never returns null, and surrounding whitespace is dropped, so blank input counts as empty.
     */
    private String getEnteredUrl() {
        CharSequence cs = urlInput.getText();
        if (cs == null) {
            return "";
        } else {
            return cs.toString().trim();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_start_cobrowse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        MxMeetBusProvider.register(this);

        Toolbar toolbar = view.findViewById(R.id.start_cobrowse_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        urlGroup = view.findViewById(R.id.start_cobrowse_url_group);
        urlInput = view.findViewById(R.id.start_cobrowse_url);
        startButton = view.findViewById(R.id.start_cobrowse_start);

        progressBar = view.findViewById(R.id.start_cobrowse_progress);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // While a start is pending the button stays disabled, and any edit hides a shown
                // URL error.
                if (!loading) {
                    startButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
                urlGroup.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        final ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onFailed(SessionError error) {
                // The screen may be closed while the start is pending.
                if (getActivity() == null) {
                    return;
                }
                // Code 2051 shows the inline URL error, 2052 the unavailability dialog, and any
                // other code the general error dialog; loading ends in every case.
                int err = error.getErrorCode();
                switch (err) {
                    case 2051:
                        showUrlError();
                        break;

                    case 2052:
                        showCoBrowseUnavailableDialog();
                        break;

                    default:
                        showGeneralErrorDialog();
                        break;
                }
                setLoading(false);
            }
        };

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input without an http or https scheme gets https prepended before matching, so a
                // bare host name is accepted. Malformed text then fails the pattern check without
                // any request being sent.
                String url = getEnteredUrl();
                if (!url.startsWith("http://") &&
                    !url.startsWith("https://"))
                {
                    url = "https://" + url;
                }
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    setLoading(true);
                    OrgBranding branding = OrgBranding.getInstance();

                    // The name in the config comes from the local user's roster entry.
                    final SessionRoster roster = LiveMeetManager.getInst().getMyRoster();
                    LiveMeetManager.getInst().startCoBrowse(
                            CoBrowseProvider.Config.forStart(UserNameUtil.getActorFullName(roster), branding.getBrandingColor(), url),
                            callback);
                } else {
                    // Invalid URL format
                    showUrlError();
                }
            }
        });
    }

    public void showCacheErrorTips(){
        Log.d(logTag, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip);
        // Replays the dialog only when an earlier failure cached the share tip. The replay either
        // shows the dialog and clears the cache, or caches the tip again if there is still no
        // conflict.
        if(TextUtils.equals(cacheErrorTip, shareErrorTip)){
            showCoBrowseUnavailableDialog();
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent event) {
        int id = event.getId();
        Log.d(logTag, "StartCoBrowseFragment onSubscribeEvent = {}", id);
        switch (id) {
            // shows the cached share error tip, if any
            case 531:
                showCacheErrorTips();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onViewCreated, so the fragment gets no events while it has
        // no view.
        MxMeetBusProvider.unregister(this);
    }
}
