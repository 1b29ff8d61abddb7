/*
 * Hosts the page view for content shared in a live meeting, and sends action-panel events to
 * whichever annotation backend is active. The file-presenting tool provider is preferred, then the
 * screen-share annotator, and the global undo manager is the undo/redo fallback. onViewCreated
 * inflates the action panel, wires tap handling on the page container, measures margins,
 * optionally attaches the shared video view, and finally calls refreshAnnotationToolbar. The
 * annotating and annotationToolsShown flags are shared by the panel callbacks, the tap handler and
 * the video-frame placement code. The event listener, action-panel helper and attach flag should
 * be set before the view is created, because onViewCreated reads all three.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.mxvideo.IAVProvider.E_AVVideoWindowMode;
import com.belrazo.binder.ui.meet.video.main.MXMainScreenView;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;
import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider.MxAnnotationType;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.screenshare.IMxScreenShareAnnotator;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Live share document page view fragment.
 */
public abstract class AbsLiveSharingFragment extends MXFragment {
    private static final String TAG = AbsLiveSharingFragment.class.getSimpleName();

    /**
     * Width in pixels of the annotation icon bitmap, shared by every instance and measured only
     * once; zero means it has not been measured yet.
     */
    private static int annotationIconSize;
    /**
     * Supplies the current page and receives annotation lifecycle callbacks; may be null, so every
     * use is guarded.
     */
    private OnLiveSharingEventListener eventListener;

    /**
     * Null until onViewCreated inflates the stub, which is why the public setters check it before
     * use.
     */
    private LiveSharingActionPanel actionPanel;
    private ActionPanelHelper actionPanelHelper;
    private LiveMeetFragmentContainer fragmentContainer;
    private ProgressBar progressBar;

    /**
     * Pixel margin from a dimension resource, loaded in onViewCreated and used in every
     * video-frame margin calculation.
     */
    private int buttonMargin;

    /**
     * Frame that receives the shared video screen view as its child while the meeting is in
     * presenting mode.
     */
    private MXVideoFrame videoFrame;

    /**
     * When true, onViewCreated attaches the video view right away through checkVideoPresentMode.
     */
    private boolean needAttachVideoWindow = false;
    /**
     * Mirrors the panel's latest onAnnotationToolsShow report and selects raised or normal
     * video-frame margins.
     */
    private boolean annotationToolsShown;
    /**
     * True from onAnnotationStarted until onAnnotationStopped or refreshAnnotationToolbar; while
     * set, taps on the page do not toggle the panel.
     */
    private boolean annotating;

    /**
     * External tap listener; it is told about each tap-up before the panel visibility logic runs.
     */
    private LiveMeetFragmentContainer.onMotionEventListener motionEventListener;

    private void setupActionPanel(View view) {
        inflateActionPanel(view);
    }

    /**
     * inflate and init Action Panel
     */
    private void inflateActionPanel(View view) {
        // A ViewStub can be inflated once; afterwards it is replaced in the hierarchy, so this
        // lookup works only on the first call for a given view.
        ViewStub actionPanelStub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        actionPanelStub.setLayoutResource(R.layout.live_sharing_action_panel);
        actionPanel = (LiveSharingActionPanel) actionPanelStub.inflate().findViewById(R.id.MX_PageDetail_ActionPanel);
        // Defaults and the listener are applied as soon as the panel exists, so its visibility is
        // decided before any user interaction.
        initActionPanelDefaults();
    }

    /**
     * Returns false when there is no listener or no current page; otherwise the page itself
     * decides through BinderPageUtil.
     */
    private boolean canAnnotate() {
        if (eventListener != null) {
            BinderPage binderPage = eventListener.getCurrentPage();
            if (binderPage == null) {
                return false;
            }

            return BinderPageUtil.isAnnotationAvailable(binderPage);
        }

        return false;
    }

    /**
     * Same guards as canAnnotate, but asks whether the laser pointer is allowed on the current
     * page.
     */
    private boolean canUseLaserPointer() {
        if (eventListener != null) {
            BinderPage binderPage = eventListener.getCurrentPage();
            if (binderPage == null) {
                return false;
            }

            return BinderPageUtil.isLaserAvailable(binderPage);
        }

        return false;
    }

    /**
     * Downloads the page's vector file asynchronously, reads it into a string and opens the web
     * editor with that text; download errors are only logged.
     */
    private void editWebPage(final BinderPage binderPage) {
        if (binderPage == null) {
            return;
        }
        String pageName = binderPage.getOriginalDocumentName();
        // A null original name skips editing entirely, as do names ending in .eml or .html.
        if (pageName != null && !pageName.endsWith(".eml") && !pageName.endsWith(".html")) {
            binderPage.downloadVectorPath(new EntityBase.OnDownloadListener() {

                @Override
                public void onError(String id, int errorCode, String errorMessage) {
                    Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
                }

                @Override
                public void onComplete(String id, String result) {
                    Log.i(TAG, "downloadVectorPath(), result={}", result);

                    // Read the content as a string
                    final String content = readWebContent(result);
                    // content is null when the download reports an empty path, and the editor is
                    // opened with that null.
                    openWebEditor(binderPage, content);
                }

                @Override
                public void onProgressUpdate(String id, long totalSize, long currentSize) {
                }
            });
        }
    }

    /**
     * Reads the downloaded web content file as a string.
     */
    private String readWebContent(String vectorPath) {
        // Concatenates the UTF-8 file line by line; readLine strips terminators, so a file holding
        // "a\nb" yields "ab". On an IOException the text read so far is returned.
        if (StringUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();

        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        } finally {
            // The finally block closes the reader on every path, including when opening or reading
            // fails partway.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return (builder.toString());
    }

    /**
     * Takes the editor lock on the page first; only after the lock succeeds is the editor opened,
     * otherwise a conflict dialog is shown. The vectorPath argument carries the file text from
     * readWebContent.
     */
    private void openWebEditor(final BinderPage page, final String vectorPath) {
        LiveMeetManager.getInst().lockWebEditor(page, true, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setItemId(page.getId());
                pageVO.setObjectId(page.getObjectId());
                Fragment fragment = AbsLiveSharingFragment.this;
                // When this fragment is nested, the editor is started from the parent so that the
                // parent receives the result for request code 302.
                if (getParentFragment() != null) {
                    fragment = getParentFragment();
                }
                WEditorFragment.editWebNote(getActivity(), fragment, 302,
                        BinderPageUtil.getPageName(page), vectorPath, pageVO);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                AlertDialogFragment.Builder builder =
                        new AlertDialogFragment.Builder(getActivity());
                builder.setMessage(ApplicationDelegate.getString(R.string.Another_user_is_editing_this_note))
                        .setPositiveButton(R.string.OK, AbsLiveSharingFragment.this);
                showDialog(builder.create(), "dlg_tag_note_editing_conflict");
            }
        });
    }


    /**
     * Anchors the video frame bottom-right above the icon row; with buttonMargin 16 and an icon 48
     * wide this gives right 16 and bottom 16*2+48 = 80.
     */
    private void resetVideoFrameMargins() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.setMargins(0, 0, buttonMargin, buttonMargin * 2 + annotationIconSize);
        videoFrame.setLayoutParams(lp);
    }

    /**
     * Used while the annotation tools are shown: with the same numbers, right = 16*2+48 = 80 and
     * bottom = 16*3+48 = 96, so the frame clears the tool tray.
     */
    private void raiseVideoFrameMargins() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.setMargins(0, 0, buttonMargin * 2 + annotationIconSize, buttonMargin * 3 + annotationIconSize);
        videoFrame.setLayoutParams(lp);
    }

    /**
     * Restores the same bottom-right placement as resetVideoFrameMargins once annotation stops.
     */
    private void applyVideoFrameMargins() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.setMargins(0, 0, buttonMargin, buttonMargin * 2 + annotationIconSize);
        videoFrame.setLayoutParams(lp);
    }

    /**
     * Null when no file is being presented; a non-null result makes file presenting take priority
     * in most panel callbacks.
     */
    private AnnotationToolProvider getAnnotationToolProvider() {
        MxFilePresentingProvider filePresentingProvider = LiveMeetManager.getInst().getFilePresentingProvider();
        return filePresentingProvider == null ? null : filePresentingProvider.getToolProvider();
    }

    /**
     * Null when no screen share is active; used as the backend when there is no file tool
     * provider.
     */
    private IMxScreenShareAnnotator getScreenShareAnnotator() {
        MxScreenShareProvider screenShareProvider = LiveMeetManager.getInst().getScreenShareProvider();
        return screenShareProvider == null ? null : screenShareProvider.getAnnotator();
    }

    /**
     * Installed on the panel by initActionPanelDefaults; each callback picks its backend at call
     * time, so it follows whichever sharing mode is current.
     */
    private final LiveSharingActionPanel.OnMeetActionPanelEventListener actionPanelListener = new LiveSharingActionPanel.OnMeetActionPanelEventListener() {
        @Override
        public void onToolSelectedClicked(View view) {
            Log.d(TAG, "onToolSelectedClicked");
        }

        @Override
        public void onColorSelectButtonClicked(View view) {
            Log.d(TAG, "onColorSelectButtonClicked");
        }

        // The file tool provider takes the picked color when present. Only in the screen-share
        // case are the panel's pen, highlight and arrow defaults also set to that one color.
        @Override
        public void onColorPicked(int color) {
            Log.d(TAG, "onColorPicked");
            final AnnotationToolProvider toolProvider = getAnnotationToolProvider();
            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (toolProvider != null) {
                toolProvider.setPenColor(color);
            } else if (annotator != null) {
                annotator.setColor(color);
                actionPanel.setDefaultArrowColor(color);
                actionPanel.setDefaultHighlightColor(color);
                actionPanel.setDefaultPenColor(color);
            }
        }

        @Override
        public void onStrokeSizeWindowClosed() {
            Log.d(TAG, "onStrokeSizeWindowClosed");
        }

        // Unlike color handling, the screen-share annotator is checked first here; without it the
        // global UndoRedoManager undoes.
        @Override
        public void onUndoButtonClicked(View view) {
            Log.d(TAG, "onUndoButtonClicked");
            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (annotator != null) {
                annotator.undo();
            } else {
                UndoRedoManager.getInstance().undo();
            }
        }

        @Override
        public void onRedoButtonClicked(View view) {
            Log.d(TAG, "onRedoButtonClicked");
            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (annotator != null) {
                annotator.redo();
            } else {
                UndoRedoManager.getInstance().redo();
            }
        }

        // Only current is applied, and it goes to both backends when both exist, not just to the
        // preferred one.
        @Override
        public void onStrokeSizeChanged(int value, int current) {
            Log.d(TAG, "onStrokeSizeChanged");
            if (LiveMeetManager.getInst().getFilePresentingProvider() != null) {
                LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider().setPenSize(current);
            }

            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (annotator != null) {
                annotator.setStrokeWidth(current);
            }
        }

        // Sets the flag before notifying, so the listener sees annotating already true. Margins
        // follow the current tool tray visibility, and a screen-share annotator is started if
        // present.
        @Override
        public void onAnnotationStarted(int buttonId) {
            Log.d(TAG, "onAnnotationStarted");
            annotating = true;
            if (eventListener != null) {
                eventListener.onAnnotationStarted();
            }

            if (!annotationToolsShown) {
                resetVideoFrameMargins();
            } else {
                raiseVideoFrameMargins();
            }

            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (annotator != null) {
                annotator.start();
            }
        }

        @Override
        public void onAnnotationClicked() {
            Log.d(TAG, "onAnnotationClicked");
        }

        // File presenting is stopped by setting its tool type to None; only without it is the
        // screen-share annotator stopped. Margins are restored in either case.
        @Override
        public void onAnnotationStopped() {
            Log.d(TAG, "onAnnotationStopped");
            annotating = false;
            if (eventListener != null) {
                eventListener.onAnnotationEnded();
            }
            AnnotationToolProvider toolProvider = getAnnotationToolProvider();
            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (toolProvider != null) {
                toolProvider.setToolType(AnnotationToolProvider.AnnotationToolType.None);
            } else if (annotator != null) {
                annotator.stop();
            }
            applyVideoFrameMargins();
        }

        // Asks for confirmation first; the current page is deleted only on confirm and only while
        // a file-presenting provider exists.
        @Override
        public void onDeleteButtonClicked(View view) {
            Log.d(TAG, "onDeleteButtonClicked");

            /* Show Do You Want To Delete the current Page */
            MXAlertDialog.showConfirmDialog(
                    getContext(),
                    null,
                    getString(R.string.Do_you_want_to_delete_the_file),
                    R.string.Delete,
                    new MXAlertDialog.OnConfirmDialogListener() {
                        @Override
                        public void onConfirmed() {
                            if (LiveMeetManager.getInst().getFilePresentingProvider() != null) {
                                LiveMeetManager.getInst().getFilePresentingProvider().deleteCurrentPage(new ApiCallback<Boolean>() {
                                    @Override
                                    public void onCompleted(Boolean rtn) {
                                    }

                                    @Override
                                    public void onFailed(SessionError error) {
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
        }

        @Override
        public void onDoneButtonClicked(View view) {
            Log.d(TAG, "onDoneButtonClicked");
        }

        // Always records visibility, but moves the video frame only during annotation; otherwise
        // checkVideoPresentMode applies the stored value later.
        @Override
        public void onAnnotationToolsShow(boolean shown) {
            annotationToolsShown = shown;
            if (annotating) {
                if (!annotationToolsShown) {
                    resetVideoFrameMargins();
                } else {
                    raiseVideoFrameMargins();
                }
            }
        }

        // Hands the listener's current page to editWebPage, which ignores a null page.
        @Override
        public void onWebPageEditStarted() {
            Log.d(TAG, "onWebPageEditStarted");
            if (eventListener != null) {
                BinderPage binderPage = eventListener.getCurrentPage();
                editWebPage(binderPage);
            }
        }

        // True only when a listener and current page exist and the page type code equals 20.
        @Override
        public boolean isWebNotePage() {
            Log.d(TAG, "isWebNotePage");
            if (eventListener != null) {
                BinderPage binderPage = eventListener.getCurrentPage();
                return binderPage != null && binderPage.getType() == 20;
            }

            return false;
        }

        // True only when a listener and current page exist and the page type code equals 60.
        @Override
        public boolean isUrlPage() {
            Log.d(TAG, "isUrlPage");
            if (eventListener != null) {
                BinderPage binderPage = eventListener.getCurrentPage();
                return binderPage != null && binderPage.getType() == 60;
            }
            return false;
        }

        // The snap action itself belongs to the listener; nothing happens without one.
        @Override
        public void onSnapButtonClicked(View view) {
            Log.d(TAG, "onSnapButtonClicked");

            if (eventListener != null) {
                eventListener.onSnapClick();
            }
        }

        // Looks up the button's draw style in the panel's map and converts it to the SDK
        // annotation type; for example a Rect style becomes RoundRect. An unmapped id or null
        // style stays None. The type goes to the file tool provider when present, otherwise to the
        // screen-share annotator. The listener is then notified and the panel switches to its
        // annotation tray.
        @Override
        public void onAnnotationToolSelected(int buttonId) {
            Log.d(TAG, "onAnnotationToolSelected id=" + buttonId);
            ShapeDrawStyle shapeDrawStyle = actionPanel.mAnnotationBtnIdShapeDrawStyleMap.get(buttonId);
            MxAnnotationType annotationType = MxAnnotationType.None;
            if (shapeDrawStyle == ShapeDrawStyle.Points) {
                annotationType = MxAnnotationType.Handwriting;
            } else if (shapeDrawStyle == ShapeDrawStyle.Highlight) {
                annotationType = MxAnnotationType.Highlight;
            } else if (shapeDrawStyle == ShapeDrawStyle.Line) {
                annotationType = MxAnnotationType.Line;
            } else if (shapeDrawStyle == ShapeDrawStyle.Rect) {
                annotationType = MxAnnotationType.RoundRect;
            } else if (shapeDrawStyle == ShapeDrawStyle.ArrowLine) {
                annotationType = MxAnnotationType.Arrow;
            } else if (shapeDrawStyle == ShapeDrawStyle.Eraser) {
                annotationType = MxAnnotationType.Eraser;
            } else if (shapeDrawStyle == ShapeDrawStyle.LaserPointer) {
                annotationType = MxAnnotationType.LaserPointer;
            } else if (shapeDrawStyle == ShapeDrawStyle.Ellipse) {
                annotationType = MxAnnotationType.Ellipse;
            } else if (shapeDrawStyle == ShapeDrawStyle.Select) {
                annotationType = MxAnnotationType.Select;
            } else if (shapeDrawStyle == ShapeDrawStyle.Text) {
                annotationType = MxAnnotationType.Text;
            } else if (shapeDrawStyle == ShapeDrawStyle.Image) {
                annotationType = MxAnnotationType.Image;
            } else if (shapeDrawStyle == ShapeDrawStyle.Signature) {
                annotationType = MxAnnotationType.Signature;
            } else if (shapeDrawStyle == ShapeDrawStyle.AudioBubble) {
                annotationType = MxAnnotationType.AudioBubble;
            } else if (shapeDrawStyle == ShapeDrawStyle.VoiceTag) {
                annotationType = MxAnnotationType.VoiceTag;
            } else if (shapeDrawStyle == ShapeDrawStyle.UserPointer) {
                annotationType = MxAnnotationType.UserPointer;
            }

            // The cast assumes the file provider's tool provider is an MxAnnotationToolProvider.
            final MxAnnotationToolProvider toolProvider = (MxAnnotationToolProvider) getAnnotationToolProvider();
            final IMxScreenShareAnnotator annotator = getScreenShareAnnotator();
            if (toolProvider != null) {
                toolProvider.setAnnotationType(annotationType);
            } else if (annotator != null) {
                annotator.setType(annotationType);
            }

            if (eventListener != null) {
                eventListener.onAnnotationToolSelected();
            }

            if (actionPanel != null) {
                actionPanel.switchToAnnotationTray();
            }
        }

        // Only the file-presenting tool provider is switched here; the screen-share annotator is
        // not touched. Turning the pointer on reports a tool selection, and turning it off reports
        // annotation end.
        @Override
        public void onLaserPointerClicked(View view, boolean actived) {
            Log.d(TAG, "onLaserPointerClicked");
            if (actived) {
                AnnotationToolProvider.AnnotationToolType toolType = AnnotationToolProvider.AnnotationToolType.LaserPointer;
                if (LiveMeetManager.getInst().getFilePresentingProvider() != null) {
                    LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider().setToolType(toolType);
                }

                if (eventListener != null) {
                    eventListener.onAnnotationToolSelected();
                }
            } else {
                AnnotationToolProvider.AnnotationToolType toolType = AnnotationToolProvider.AnnotationToolType.None;
                if (LiveMeetManager.getInst().getFilePresentingProvider() != null) {
                    LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider().setToolType(toolType);
                }

                if (eventListener != null) {
                    eventListener.onAnnotationEnded();
                }
            }
        }

        @Override
        public void onMoreButtonClicked(View v) {
            Log.d(TAG, "onMoreButtonClicked");

            Bundle args = new Bundle();
            // The session controller is looked up by meeting id under the "MeetSessionController"
            // key and may be absent, in which case the bundle carries no config.
            MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
            if (controller != null && controller.getMeetSessionConfig() != null) {
                args.putInt("extra_annotation_config", controller.getMeetSessionConfig().getAnnotationToolsConfig());
            }

            // ToolsFragment is shown through UIDevice.showAdaptiveUI, with the stack activity as
            // the target.
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ToolsFragment.class.getName(), args);
        }
    };

    /**
     * Checks whether annotation on a screen share from a web client should be used.
     *
     * @return true if DS annotation is enabled for user; otherwise return false.
     */
    private static boolean shouldUseDsAnnotation() {

        if (!LiveMeetManager.getInst().isScreenSharingStarted()) {
            // No one is sharing
            return false;
        }

        if (LiveMeetManager.getInst().isPresenter()) {
            // When I am presenter, use current annotation flow to handle annotation
            return false;
        }

        // Even with sharing active and this user not presenting, DS annotation stays off unless a
        // presenter roster entry exists.
        SessionRoster presenter = LiveMeetManager.getInst().getPresenter();
        if (presenter == null) {
            return false;
        }
        if (SessionRoster.isWebClient(presenter.getParticipantId())) {
            // Presenter shares from a web client
            return true;
        }

        // Presenter is not on a web client, disable DS annotation
        Log.d(TAG, "Disable DS annotation: presenter(" + presenter + ") NOT using Web client.");
        return false;
    }

    /**
     * Applies palette defaults (pen COLORS[3], highlight and arrow COLORS[6]), installs the shared
     * listener and shows the More button. It runs at inflation and again on each non-DS refresh.
     */
    private void initActionPanelDefaults() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationDataMgr.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationDataMgr.COLORS[6]);
        actionPanel.setOnActionEventListener(actionPanelListener);
        actionPanel.setAnnotationMoreButtonVisibility(true);

        // Attendees never see the panel when participant annotation is turned off, whatever the
        // helper says.
        if ((!MXUIFeatureConfig.hasAnnotateOfParticipants() && LiveMeetManager.getInst().isAttendee()) ) {
            actionPanel.setVisibility(View.GONE);
        } else {

            if (actionPanelHelper != null) {
                // The helper can hide the panel, but hideRecordAlert returning true forces it
                // visible.
                actionPanel.setVisibility(actionPanelHelper.canShow() || actionPanel.hideRecordAlert() ? View.VISIBLE : View.GONE);
            } else {
               actionPanel.setVisibility(View.VISIBLE);
            }
        }

        // Resets the active tool set last, after the DS path may have replaced it through
        // setActiveTools.
        actionPanel.resetDefaultActiveTools();
    }

    /**
     * Configures the panel for screen-share annotation: yellow defaults, undo and redo enabled,
     * More hidden, and a fixed set of six tool entries marked active. Visibility and the listener
     * are left as set earlier.
     */
    private void initDsActionPanel() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(Color.YELLOW);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(Color.YELLOW);
        actionPanel.setDefaultArrowSize(1);
        actionPanel.setDefaultArrowColor(Color.YELLOW);

        setUndoEnabled(true);
        setRedoEnabled(true);

        actionPanel.setAnnotationMoreButtonVisibility(false);
        ArrayList<ToolEntry> tools = new ArrayList<>(8);
        tools.add(new ToolEntry(11, true));
        tools.add(new ToolEntry(4, true));
        tools.add(new ToolEntry(5, true));
        tools.add(new ToolEntry(3, true));
        tools.add(new ToolEntry(2, true));
        tools.add(new ToolEntry(0, true));
        actionPanel.setActiveTools(tools);
    }

    /**
     * Keeps the inflated root in the inherited mRootView field as well as returning it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "PageViewFragment onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_liveshare_view, container, false);
        return mRootView;
    }

    /**
     * Order matters: the panel is inflated before the tap listener and refreshAnnotationToolbar
     * use it, and buttonMargin and annotationIconSize are loaded before checkVideoPresentMode
     * computes margins.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionPanel(view);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        progressBar.setVisibility(View.GONE);

        fragmentContainer = (LiveMeetFragmentContainer) view.findViewById(R.id.fl_pager_holder);

        videoFrame = (MXVideoFrame) view.findViewById(R.id.video_container_presenting);

        fragmentContainer.setMotionEventListener(new LiveMeetFragmentContainer.onMotionEventListener() {
            @Override
            public void onClickUp() {
                // External listener first, so it sees every tap even while annotating.
                if (motionEventListener != null) {
                    motionEventListener.onClickUp();
                }

                if (annotating) {
                    return;
                }

                // Toggle the action panel on click
                if (actionPanel.getVisibility() == View.VISIBLE && !actionPanel.hideRecordAlert()) {
                    actionPanel.setVisibility(View.GONE);
                } else {
                    if(actionPanelHelper != null){
                        actionPanel.setVisibility(actionPanelHelper.canShow() || actionPanel.hideRecordAlert() ? View.VISIBLE : View.GONE);
                    }else {
                        actionPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Taps on the video frame are disabled here.
        videoFrame.disableClickListener();
        buttonMargin = ApplicationDelegate.getDimen(R.dimen.page_detail_button_margin);
        // Measured only when still zero; since the field is static, later instances reuse the
        // first measurement. The cast requires the drawable to be a BitmapDrawable.
        if (annotationIconSize == 0) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ApplicationDelegate.getDrawable(R.drawable.annotation_rect);
            annotationIconSize = bitmapDrawable.getBitmap().getWidth();
        }

        if (needAttachVideoWindow) {
            checkVideoPresentMode();
        }

        refreshAnnotationToolbar();
    }

    /**
     * Releases the shared video view's owner only when this frame actually holds a child, so the
     * view is not left owned by a frame being destroyed.
     */
    @Override
    public void onDestroyView() {
        if (videoFrame != null && videoFrame.getChildCount() != 0) {
            if (LiveMeetManager.getInst().getVideoScreenView() != null) {
                LiveMeetManager.getInst().getVideoScreenView().setOwnerView(null);
            }
        }
        super.onDestroyView();
    }

    /**
     * Does nothing before the frame exists or without a shared video view. When a video session is
     * joined it shows the frame, makes it the owner, switches to presenting mode and positions it
     * according to annotationToolsShown; otherwise it hides the frame.
     */
    public void checkVideoPresentMode() {
        if (videoFrame == null) {
            return;
        }

        MXMainScreenView videoScreenView = LiveMeetManager.getInst().getVideoScreenView();
        if (videoScreenView == null) {
            return;
        }

        if (LiveMeetManager.getInst().isVideoSessionJoined()) {
            videoFrame.setVisibility(View.VISIBLE);
            videoScreenView.setOwnerView(videoFrame);
            videoScreenView.setVideoWindowMode(E_AVVideoWindowMode.kAVVideoWindowModePresenting);
            if (annotationToolsShown) {
                raiseVideoFrameMargins();
            } else {
                resetVideoFrameMargins();
            }
        } else {
            videoFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the bottom margin and keeps the left, top and right margins and the gravity.
     */
    public void refreshVideoUIByBottomMargin(int bottomMargin) {
        if (videoFrame != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomMargin);
            videoFrame.setLayoutParams(lp);
        }
    }

    /**
     * Read only in onViewCreated; setting it afterwards has no effect until the view is recreated.
     */
    public void setNeedAttachVideoWindow(boolean needAttachVideoWindow) {
        this.needAttachVideoWindow = needAttachVideoWindow;
    }

    /**
     * Update undo button state.
     */
    public void setUndoEnabled(boolean canUndo) {
        // Ignored before the panel is inflated.
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(canUndo);
        }
    }

    /**
     * Update redo button state.
     */
    public void setRedoEnabled(boolean canRedo) {
        // Ignored before the panel is inflated.
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(canRedo);
        }
    }

    /**
     * Ends any running annotation and refreshes the annotation tool bar.
     */
    public void refreshAnnotationToolbar() {
        // Any running annotation is ended and reported before the panel is reconfigured, so the
        // listener never keeps a stale annotating state.
        if (annotating) {
            annotating = false;
            if (eventListener != null) {
                eventListener.onAnnotationEnded();
            }
        }
        if (actionPanel != null) {
            // While a screen share is running, the panel's own annotation mode is stopped.
            if (LiveMeetManager.getInst().isScreenSharingStarted()) {
                actionPanel.stopAnnotation();
            }

            // Snap shows only for non-presenters when clipping is enabled; delete shows only for
            // the presenter.
            boolean bShowSnap = !LiveMeetManager.getInst().isPresenter()
                    && MXUIFeatureConfig.hasClipMeetScreen();
            actionPanel.showPageDeleteButton(LiveMeetManager.getInst().isPresenter());
            actionPanel.showPageSnapButton(bShowSnap);

            // Looked up again on every refresh, so changes to the session config take effect here.
            MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
            if (controller != null && controller.getMeetSessionConfig() != null) {
                getActionPanel().updateAnnotationTools(controller.getMeetSessionConfig().getAnnotationToolsConfig());
            }

            boolean enable = false;
            boolean laserPointerEnabled = false;
            // The DS path needs both the feature flag and shouldUseDsAnnotation. It forces
            // annotation on with no laser pointer; otherwise defaults are restored and the current
            // page decides both values.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_ds_annotation) && shouldUseDsAnnotation()) {
                initDsActionPanel();
                enable = true;
                actionPanel.showPageAnnotationButtonEnabled(enable, laserPointerEnabled);
            } else {
                initActionPanelDefaults();
                enable = canAnnotate();
                laserPointerEnabled = canUseLaserPointer();
            }

            // The session config decides whether annotation is enabled
            if (controller != null && controller.getMeetSessionConfig() != null) {
                // When a session config exists it overrides the enabled value from either branch,
                // while the laser value is kept. For example, canAnnotate true but
                // isAnnotationEnabled false leaves the button disabled.
                enable = controller.getMeetSessionConfig().isAnnotationEnabled();
            }
            actionPanel.showPageAnnotationButtonEnabled(enable, laserPointerEnabled);
        }
    }

    /**
     * This and the following element operations dereference the file-presenting provider directly,
     * so they require an active file-presenting session. They also assume its tool provider is an
     * MxAnnotationToolProvider.
     */
    public void addImageAnnotation(String imgPath) {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.addImage(imgPath);
    }

    public void saveSignature() {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.saveSignature();
    }

    /**
     * Forwards the caller's bubble data to the tool provider unchanged.
     */
    public void saveAudioBubble(BubbleTagData bubbleTagData) {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.saveAudioBubble(bubbleTagData);
    }

    /**
     * Fills the caller's array with the tool provider's on-screen location.
     */
    public void getLocationOnScreen(int[] location) {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.getLocationOnScreen(location);
    }

    public void bringSelectedElementToFront() {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.bringSelectedElementToFront();
    }

    public void editSelectedElement() {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.editSelectedElement();
    }

    public void deleteSelectedElement() {
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.deleteSelectedElement();
    }

    public void doneSelectedElement(){
        MxAnnotationToolProvider annotationToolProvider = (MxAnnotationToolProvider) LiveMeetManager.getInst().getFilePresentingProvider().getToolProvider();
        annotationToolProvider.doneSelectedElement();
    }

    /**
     * set OnLiveSharingEventListener
     * @param listener OnLiveSharingEventListener
     */
    public void setOnLiveSharingEventListener(OnLiveSharingEventListener listener) {
        // Read at each event rather than cached, so replacing it or setting null takes effect
        // immediately.
        eventListener = listener;
    }

    /**
     * Stored here and forwarded by the container's tap handler set up in onViewCreated.
     */
    public void setMotionEventListener(LiveMeetFragmentContainer.onMotionEventListener motionEventListener) {
        this.motionEventListener = motionEventListener;
    }

    /**
     * get live sharing ActionPanel
     * @return ActionPanel
     */
    public LiveSharingActionPanel getActionPanel() {
        // Null before onViewCreated.
        return actionPanel;
    }

    /**
     * OnLiveSharingEventListener
     */
    public interface OnLiveSharingEventListener {
        /**
         * callback when snap button click
         */
        void onSnapClick();
        /**
         * callback when annotation start
         */
        void onAnnotationStarted();
        /**
         * callback when annotation end
         */
        void onAnnotationEnded();
        /**
         * callback when annotation tool select
         */
        void onAnnotationToolSelected();

        /**
         * callback to get current page
         * @return BinderPage
         */
        BinderPage getCurrentPage();
    }

    /**
     * Consulted whenever the panel is shown by default or re-shown on tap; false hides the panel
     * unless the record alert forces it visible.
     */
    public interface ActionPanelHelper{
       boolean canShow();
    }

    /**
     * Should be set before onViewCreated to affect the panel's initial visibility.
     */
    public void setActionPanelHelper(ActionPanelHelper actionPanelHelper) {
        this.actionPanelHelper = actionPanelHelper;
    }
}
