/*
 * Lets links in a TextView respond to touch, and turns Meet links into a join flow instead of
 * their normal click action. onTouchEvent maps the touch point to a character offset and finds the
 * ClickableSpan there. On finger-up over a URLSpan that BinderUtil.isMeetLink accepts, it calls
 * handleMeetLink, which queries the meet, asks the user to confirm, joins through LiveMeetManager
 * and then opens the meet screen. Any other span gets its own onClick, and touches away from a
 * span go to Touch for scrolling.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link movement method that handles clicks on Meet links by joining the meet,
 * and passes other links to the span's own click handling.
 */
public class LocalLinkMovementMethod extends LinkMovementMethod {

    private static final Logger         LOG                = LoggerFactory.getLogger(ChatPresenterImpl.class);
    private static final String TAG = LocalLinkMovementMethod.class.getSimpleName();

    /**
     * Created on first use by getInstance. The class has no per-widget fields, so this one object
     * can serve every TextView.
     */
    private static  LocalLinkMovementMethod instance;


    public static LocalLinkMovementMethod getInstance() {
        if (instance==null) {
            instance = new LocalLinkMovementMethod();
        }
        return instance;
    }

    /**
     * Only finger-down and finger-up are checked against spans. A down over a link selects the
     * link's text so it shows as pressed, and an up over a link opens it.
     */
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Changes view coordinates into layout coordinates by removing padding and adding
            // scroll. For example, a touch at x=120 with 16 px left padding and scrollX 40 becomes
            // x=144 in the layout.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // getOffsetForHorizontal gives the character closest to x on that line. getSpans(off,
            // off) then returns the spans that cover that single offset.
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            // When spans overlap at the offset, only the first one returned is acted on.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    boolean handled = false;
                    // special handling of Meet link
                    if (link[0] instanceof URLSpan) {
                        String url = ((URLSpan) link[0]).getURL();
                        // When this matches, handled stays true and the span's own onClick is
                        // skipped, so a Meet link never opens as an ordinary URL.
                        if (BinderUtil.isMeetLink(url)) {
                            handled = true;
                            handleMeetLink(widget.getContext(), url);
                        }
                    }

                    if(!handled) {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Selecting the span's whole range shows the link as pressed until the finger
                    // is lifted.
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }

                return true;
            } else {
                // Clears any leftover link highlight. The event still goes to Touch for scrolling,
                // but the method returns false, which reports it as not consumed.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
        }

        // Move, cancel and other actions skip span lookup entirely and go straight to Touch.
        return Touch.onTouchEvent(widget, buffer, event);
    }

    /**
     * Starts a chain of callbacks (query, confirm dialog, join, navigate) and returns before any
     * of them run. context is used later for the progress HUD and for navigation.
     */
    private static void handleMeetLink(final Context context, String url) {
        if(context == null){
            LOG.warn(TAG, "clickOnMeetLink(), no context!");
            return;
        }

        if(!TextUtils.isEmpty(url)) {
            final Uri targetUri = Uri.parse(url);
            if(targetUri != null) {
                // The meet ID is the last segment of the URL path. For example, a path ending in
                // "/meet/123456" gives "123456".
                final String strMeetId = targetUri.getLastPathSegment();
                LOG.debug(TAG, "onTouchEvent(), strMeetId={}", strMeetId);
                if(!TextUtils.isEmpty(strMeetId)){
                    UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
                    // query the meet first
                    interactor.queryMeet(strMeetId, new Interactor.Callback<UserBinder>(){

                        @Override
                        public void onCompleted(UserBinder response) {
                            onQueried(response);
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }

                        public void onQueried(UserBinder response) {
                            // If this check fails, the user sees nothing and the result is only
                            // logged.
                            if (BinderUtil.canJoinMeet(response, false)) {
                                // The dialog is built on the application context, while the
                                // progress HUD and navigation use the context from the tapped
                                // widget.
                                MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(),
                                        ApplicationDelegate.getString(R.string.Join_Meet),
                                        ApplicationDelegate.getString(R.string.do_you_want_to_join_this_meet),
                                        R.string.Join,
                                        new MXAlertDialog.OnConfirmDialogListener() {
                                            @Override
                                            public void onConfirmed() {
                                                // The HUD is shown before the join starts, and each
                                                // of the three join callbacks below dismisses it.
                                                MXProgressHUD.show(context, ApplicationDelegate.getString(R.string.Joining));
                                                // join the live meet
                                                LiveMeetManager.getInst().joinMeet(strMeetId, new LiveMeetManager.OnMeetJoinCallback() {
                                                    @Override
                                                    public void onMeetJoined(final String meetId) {
                                                        LOG.info(TAG,"onMeetJoined(), meetId={}", meetId);
                                                        MXProgressHUD.dismiss();
                                                        // The meet ID is not passed on: navigation happens
                                                        // with a null second argument after the join
                                                        // succeeds.
                                                        Navigator.navigateToMeet(context, null);
                                                    }

                                                    @Override
                                                    public void onMeetJoinFailed(final int errCode, final String errMsg) {
                                                        LOG.warn(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                                                        MXProgressHUD.dismiss();
                                                        // A failed join swaps the HUD for an alert that asks
                                                        // the user to check the Meet ID.
                                                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                                                    }

                                                    @Override
                                                    public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {
                                                        // A personal room result only dismisses the HUD and
                                                        // does not navigate.
                                                        MXProgressHUD.dismiss();
                                                    }
                                                }, null);
                                            }

                                            @Override
                                            public void onCancelled() {

                                            }
                                        });
                            } else {
                                LOG.debug(TAG, "Can not join meet.");
                            }
                        }
                    });
                }
            }
        } else{
            // A null or empty URL stops the flow here, and nothing is queried.
            LOG.warn(TAG, "clickOnMeetLink(), url is empty!");
        }
    }
}
