/*
 * Declares the operations a page view calls on its host screen to show or hide menus, panels and
 * pickers, to report undo/redo and error state, and to query host settings such as signature
 * paths, bar heights and meeting mode. The host implements each method; the pickers for dates and
 * drop-down choices hand their results back through callback objects.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Date;
import java.util.List;

public interface IPageControl {
    /**
     * Shows the menu for the selection at rectF; isMultipleSelect tells a multi-selection.
     */
    void showSelectContextMenu(RectF rectF, ShapeDrawStyle shapeStyle, boolean isMultipleSelect);

    /**
     * Hides the menu opened by showSelectContextMenu.
     */
    void hideSelectContextMenu();

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void pickImage();

    void setShapeDrawTool(ShapeDrawStyle style);

    /**
     * Takes a boxed Integer, so callers may pass null for the shape tag.
     */
    void showStrokeSettingButton(Integer shapeTag, float rotation);

    void editSignature();
    
    String getSignaturePath();

    String getInitialsPath();

    void editInitials();

    void createAudioBubble(BubbleTagData data);

    void editAudioBubble(BubbleTagData data);

    void showBubblePlayIndicator(boolean shown, RectF rect);

    void showBubbleText(String text, float width, float height, Integer color, float scale, Integer bubbleColor, float bubbleScale, Typeface typeface);

    void showTextStyleSelectView(TextTagData textTagData, float x, float y);

    void hideTextStyleSelectView();

    /**
     * Pointers are keyed by userId, so several users can each have one at the same time;
     * onLaserPointerCleared removes the pointer for one user.
     */
    void onLaserPointerMoved(String userId, long x, long y);

    void onLaserPointerCleared(String userId);

    void showActionPanel();

    void hideActionPanel();

    void updateSigner();

    void showActionBarRightButton(boolean show);

    /**
     * Returns a RectF built from the given rect; the interface does not say whether it is a new
     * object or the same one.
     */
    RectF adjustRectF(RectF rect);

    void showNetworkError();

    void showGenericError();

    String formatDate(Date date);

    /**
     * Returns nothing directly; the chosen date goes back through the DateSelectCallback listener.
     */
    void selectDate(DateSelectCallback listener, String signer);

    /**
     * The current choice and the available choices are both passed as single Strings, and the
     * result comes back through PDFDropDownCallback.
     */
    void selectChoices(PDFDropDownCallback listener, String signer, String choice, String choices);

    boolean isAllElementSigned(String signer);

    void showPositionComment(BinderPositionComment comment);

    void addPositionComment(float x, float y);

    void onEnterPassword(BinderFile file);

    int getBrandingColor();

    void onDownloadRequested(String url, String userAgent,String contentDisposition,long contentLength,String mimetype,String refer);

    boolean isMeetInProgress();

    void notifyPageSetInvalid();

    boolean isAttachmentViewMode();

    void checkSigneeHasElement(BinderPageElement element);

    /**
     * Takes the selected element as a parameter and returns void.
     */
    void getSelectElement(SvgElement selectElement);

    float getSignBarHeight();

    float getToolBarHeight();

    void deleteSelectedElement();

    /**
     * Receives the whole list of page elements in one call.
     */
    void updateElements(List<BinderPageElement> elements);

    boolean isUsedInMeeting();


}
