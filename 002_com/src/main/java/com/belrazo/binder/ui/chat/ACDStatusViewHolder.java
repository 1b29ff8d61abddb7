/*
 * Drives an ACD status banner. init binds the banner's views and click handlers, then starts a
 * readOfficeHourStatus poll every five seconds. Each updateACDStatus call then picks one transitTo
 * method, from the ChatPresenterImpl.b check, the connection-error flag or the binder's routing
 * status, to set icon, tint, message and button visibility. Clicks never change the banner
 * themselves: they pass a target routing status to the StatusListener, and the view changes only
 * on a later updateACDStatus call. init must run first, since the transit methods use the views it
 * assigns, and cleanup stops the poll.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.button.MaterialButton;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.util.Log;

public class ACDStatusViewHolder {
    private static final String TAG = "ACDStatusViewHolder";

    private ImageView statusIcon;
    private TextView statusMessage;
    private TextView statusContent;
    private BrandingMaterialButton primaryButton;
    private BrandingMaterialButton secondaryButton;
    private BrandingMaterialButton waitForAgentButton;
    private BrandingMaterialButton officeHoursButton;
    private MaterialButton cancelButton;
    private BinderObject binderObject;
    /**
     * Status from the previous update, used only in the debug log line; 0 until an update arrives
     * with a non-null binder.
     */
    private long lastRoutingStatus = 0;
    private Activity activity;
    private StatusListener listener;
    /**
     * Read only by transitToCloseTimeout. The closed branch of that method, transitToConnected,
     * transitToOpenTimeout and transitToOpened clear it. transitToClosed, transitToConnectionError
     * and transitToOfficeClosed leave it unchanged.
     */
    private boolean fromOpen; // true: transit from OPEN to CLOSED.
    /**
     * Construction time; a status-50 update less than 1000 ms later gets the same plain closed
     * layout as when fromOpen is set.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Runs on the main thread. Each message 100 fires one readOfficeHourStatus request and
     * re-posts itself 5000 ms later whatever the outcome. Polling therefore continues until
     * cleanup; results go into ApplicationDelegate's office status, and errors are dropped.
     */
    private Handler statusPollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                MEPCoreManager.getInstance().getGroupManager().readOfficeHourStatus(new Interactor.Callback<Integer>() {
                    @Override
                    public void onCompleted(Integer data) {
                        ApplicationDelegate.getInstance().getOfficeStatus().set(data);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
                super.sendEmptyMessageDelayed(100, 5000);
            }
        }
    };

    // Background alpha: 0.16 * 255
    public static final int ACD_STATUS_BACKGROUND_ALPHA = 41;

    /**
     * Implemented by the host; every button here reports a requested routing status through it
     * rather than altering the banner.
     */
    interface StatusListener {
        void updateACDStatus(long routingStatus);
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null && binderObject != null) {
                // Statuses 10 or 20 request 40, and 40 or 50 request 10. Any other status, such as
                // 0 or 12, still reaches the listener, with 0.
                long toStatus = 0;
                if (binderObject.getRoutingStatus() == 10 ||
                        binderObject.getRoutingStatus() == 20) {
                    toStatus = 40;
                } else if (binderObject.getRoutingStatus() == 40 ||
                        binderObject.getRoutingStatus() == 50) {
                    toStatus = 10;
                }

                listener.updateACDStatus(toStatus);
            }
        }
    };

    /**
     * Handles status 50. Example: fromOpen is false and the update comes 600 ms after
     * construction; diff 600 is below 1000, so the blue closed layout shows with no buttons. At
     * 3000 ms the red no-agents layout shows instead, with the wait and cancel buttons.
     */
    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        long now = System.currentTimeMillis();
        long diff = now - startTime;
        Drawable background = statusIcon.getBackground();
        if (fromOpen || diff < 1000) {
            statusContent.setVisibility(View.GONE);
            waitForAgentButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
            // With black as the multiply color, LightingColorFilter replaces every pixel's RGB
            // with the added color and keeps alpha, giving a flat tint.
            background.setColorFilter(new LightingColorFilter(Color.BLACK,
                    ApplicationDelegate.getColor(R.color.mxBlue)));
            statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            fromOpen = false;
        } else {
            statusContent.setVisibility(View.VISIBLE);
            waitForAgentButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_acd_status_error);
            statusIcon.clearColorFilter();
            background.setColorFilter(new LightingColorFilter(Color.BLACK,
                    ApplicationDelegate.getColor(R.color.mxRed)));
            statusMessage.setText(R.string.No_agents_currently_available);
            statusContent.setText(R.string.You_can_wait_for_an_agent_to_become_available_or_cancel_your_reques_and_try_again_later);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            primaryButton.setText(R.string.Try_again);
        }
    }

    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable background = statusIcon.getBackground();
        fromOpen = false;
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // Only state whose primary button reads END_CHAT; toggleListener maps its status 20 to a
        // request for 40.
        statusIcon.setImageResource(R.drawable.ic_acd_status_connectes);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK,
                ApplicationDelegate.getColor(R.color.mxGreen)));

        statusMessage.setText(R.string.You_are_connected_with_our_live_support);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.END_CHAT);
    }

    /**
     * Shows the cancel button, which requests 40, but hides the wait button and both toggle
     * buttons.
     */
    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable background = statusIcon.getBackground();
        fromOpen = false;
        statusContent.setVisibility(View.VISIBLE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK,
                ApplicationDelegate.getColor(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.An_agent_will_respond_when_one_is_available);
        statusContent.setText(R.string.Please_send_any_additional_details_you_think_will_help_the_agent_in_completing_your_request);
    }

    /**
     * The Cancel label sits on the toggle button, so status 10 here becomes a request for 40.
     */
    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable background = statusIcon.getBackground();
        fromOpen = false;
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK,
                ApplicationDelegate.getColor(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.Connecting_you_with_our_live_support);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.Cancel);
    }

    /**
     * Reached for statuses 0 and 40.
     */
    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");
        Drawable background = statusIcon.getBackground();
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
        background.setColorFilter(new LightingColorFilter(Color.BLACK,
                ApplicationDelegate.getColor(R.color.mxBlue)));
        statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
    }

    private void transitToConnectionError() {
        Drawable background = statusIcon.getBackground();
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_error);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK,
                ApplicationDelegate.getColor(R.color.mxRed)));
        statusMessage.setText(R.string.Unable_to_establish_a_connection);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.Try_again);
        // This replaces toggleListener on the primary button until a routing status update. Status 50
        // retries with 12, and every other status retries with 10.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && binderObject != null) {
                    if (binderObject.getRoutingStatus() == 50) {
                        listener.updateACDStatus(12);
                    } else {
                        listener.updateACDStatus(10);
                    }
                }
            }
        });
    }

    /**
     * Only place officeHoursButton is shown; updateACDStatus hides it again at the start of every
     * call. Its colors are applied anew on each entry.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        Drawable background = statusIcon.getBackground();
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        officeHoursButton.setEnabledColor(Color.parseColor("#28787880")); //#787880+alpha(0.157)
        officeHoursButton.setEnabledTextColor(OrgBranding.getInstance().getBrandingColor());
        officeHoursButton.reset();
        officeHoursButton.setText(R.string.View_Office_Hours);
        officeHoursButton.setVisibility(View.VISIBLE);
        statusMessage.setText(R.string.currently_closed_try_again);
        statusIcon.setImageResource(R.drawable.ic_office_hour_clock);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(Color.BLACK, Color.parseColor("#1f767680")));
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
    }

    public void setFromOpen(boolean aFromOpen) {
        this.fromOpen = aFromOpen;
    }

    /**
     * Removes the pending poll message; otherwise the handler re-posts every 5000 ms and keeps
     * this object referenced from the main looper.
     */
    public void cleanup() {
        statusPollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Call once before any update. It shows the parent, looks up the views by id and wires fixed
     * listeners: wait requests 12, cancel requests 40, and office hours opens OfficeHoursActivity.
     * It then schedules the first poll. A second call starts a second poll chain.
     */
    public void init(Activity activity, View parent, StatusListener listener) {
        this.activity = activity;
        this.listener = listener;
        parent.setVisibility(View.VISIBLE);
        statusIcon = (ImageView) parent.findViewById(R.id.acd_status_icon);
        statusMessage = (TextView) parent.findViewById(R.id.acd_status_msg);
        primaryButton = (BrandingMaterialButton) parent.findViewById(R.id.acd_status_button);
        secondaryButton = (BrandingMaterialButton) parent.findViewById(R.id.acd_status_button_2);
        statusContent = (TextView) parent.findViewById(R.id.acd_status_content);
        waitForAgentButton = (BrandingMaterialButton) parent.findViewById(R.id.button_wait_for_agent);
        waitForAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.updateACDStatus(12);
                }
            }
        });
        cancelButton = (MaterialButton) parent.findViewById(R.id.button_cancel);
        cancelButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.updateACDStatus(40);
                }
            }
        });
        // Both toggle buttons share one listener, so whichever one is showing behaves the same.
        primaryButton.setOnClickListener(toggleListener);
        secondaryButton.setOnClickListener(toggleListener);
        officeHoursButton = (BrandingMaterialButton) parent.findViewById(R.id.btn_view_office_hours);
        officeHoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ACDStatusViewHolder.this.activity != null) {
                    Intent intent = OfficeHoursActivity.getStartIntent(ACDStatusViewHolder.this.activity);
                    ACDStatusViewHolder.this.activity.startActivity(intent);
                }
            }
        });
        statusPollHandler.sendEmptyMessageDelayed(100, 5000);
    }

    /**
     * Re-renders the last bound binder as a non-error update. Does nothing before the first
     * update, or when ChatPresenterImpl.a returns true for it.
     */
    public void refreshACDStatus() {
        if (binderObject != null && !ChatPresenterImpl.a(binderObject)) {
            updateACDStatus(binderObject, false);
        }
    }

    /**
     * The ChatPresenterImpl.b check wins over the connection-error flag, which wins over the
     * status switch. Only the switch branch restores toggleListener, undoing the retry listener
     * that transitToConnectionError sets. Statuses outside 0, 10, 12, 20, 40 and 50 match no case
     * and leave the views as they were.
     */
    public void updateACDStatus(BinderObject binderObject, boolean isConnectionError) {
        Log.d(TAG, "routing status == " + binderObject.getRoutingStatus() + "  tmpStatus==" + lastRoutingStatus);
        this.binderObject = binderObject;
        officeHoursButton.setVisibility(View.GONE);
        if (ChatPresenterImpl.b(this.binderObject)) {
            Log.d(TAG, "updateACDStatus: office closed");
            transitToOfficeClosed();
        } else if (isConnectionError) {
            transitToConnectionError();
        } else {
            primaryButton.setOnClickListener(toggleListener);
            if (binderObject != null) {
                switch ((int) binderObject.getRoutingStatus()) {
                    case 0:
                    case 40:
                        transitToClosed();
                        break;
                    case 10:
                        transitToOpened();
                        break;
                    case 12:
                        transitToOpenTimeout();
                        break;
                    case 20:
                        transitToConnected();
                        break;
                    case 50:
                        transitToCloseTimeout();
                        break;
                }
            }
        }

        // Move the button below the message when the message text gets ellipsized
        statusMessage.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the new text is laid out. Example: a long message whose
                // last line is ellipsized moves the visible primary button's label onto the
                // secondary button below; a later message that fits swaps them back.
                if (primaryButton.getVisibility() == View.VISIBLE) {
                    if (!isTextFitting(statusMessage)) {
                        primaryButton.setVisibility(View.GONE);
                        secondaryButton.setText(primaryButton.getText());
                        secondaryButton.setVisibility(View.VISIBLE);
                    }
                } else if (secondaryButton.getVisibility() == View.VISIBLE) {
                    if (isTextFitting(statusMessage)) {
                        primaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        if (binderObject != null) {
            lastRoutingStatus = binderObject.getRoutingStatus();
        }

        // Applied after every branch, so the alpha set here replaces whatever alpha the drawable
        // had after the transition's tint.
        Drawable background = statusIcon.getBackground();
        background.setAlpha(ACD_STATUS_BACKGROUND_ALPHA);
        statusIcon.setBackground(background);
    }

    /**
     * Only the last line is checked. With no layout yet or zero lines the text counts as fitting;
     * it returns false only when the final line's ellipsis count is positive.
     */
    private boolean isTextFitting(TextView textView) {
        Layout layout = textView.getLayout();
        int lines = 0;
        if (layout != null) {
            lines = layout.getLineCount();
            if (lines > 0) {
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
