/*
 * A popup menu anchored to a chat view that shows a chosen set of actions and reports the picked
 * one to a listener. Callers OR the BTN_ flags into one mask and pass it to addButtons, which
 * tests the flags in a fixed order, applies access-rights, branding and download-manager checks to
 * some of them, and adds each passing item through addMenuItem. Each item's id is the flag value
 * itself. Call setTag before addButtons, because the favorite item is only added, and its label
 * only chosen, from the tag. On a click, onMenuItemClick passes the item id and the stored tag to
 * the listener.
 */
package com.belrazo.binder.ui.chat;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;

public class ChatPopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * Each flag is a distinct power of two so several can share one mask; for example BTN_SHARE |
     * BTN_DELETE = 5 adds Share and then Delete. The same value becomes the menu item id returned
     * to the listener.
     */
    public static final int BTN_SHARE = 1;
    public static final int BTN_COPY = 2;
    public static final int BTN_DELETE = 4;
    public static final int BTN_ANNOTATE = 8;
    public static final int BTN_COMMENT = 16;
    public static final int BTN_NOTE = 32;
    public static final int BTN_MEET = 64;
    public static final int BTN_TODO = 128;
    public static final int BTN_ROTATE = 256;
    public static final int BTN_DOWNLOAD = 512;
    public static final int BTN_EDIT = 1024;
    public static final int BTN_SAVE_TO_ALBUM = 2048;
    public static final int BTN_PIN = 1 << 12;
    public static final int BTN_FAVORITE = 1 << 13;
    public static final int BTN_PLAY = 1 << 14;
    public static final int BTN_COPY_ADDRESS = 1 << 15;

    /**
     * Passed back with every click, and read by addMenuItem to decide whether the favorite item
     * appears and how it is labelled.
     */
    private Object tag = null;
    private OnPopupButtonsListener listener = null;

    public interface OnPopupButtonsListener {
        void onButtonClick(int btnId, Object tag);
    }

    public ChatPopupMenu(View anchor) {
        super(anchor.getContext(), anchor);
        // Registering itself routes every item click through onMenuItemClick, which forwards it to
        // the listener set later.
        this.setOnMenuItemClickListener(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setListener(OnPopupButtonsListener listener) {
        this.listener = listener;
    }

    /**
     * Menu order follows the order of these checks, not the flag values: favorite, copy address
     * and share come first, and play comes last.
     */
    public void addButtons(int buttons) {
        if ((buttons & BTN_FAVORITE) != 0) {
            addMenuItem(BTN_FAVORITE);
        }
        if ((buttons & BTN_COPY_ADDRESS) != 0) {
            addMenuItem(BTN_COPY_ADDRESS);
        }
        if ((buttons & BTN_SHARE) != 0) {
            addMenuItem(BTN_SHARE);
        }
        // Without an ACL manager, copying is allowed; with one, Copy is offered only if internal
        // sharing is permitted.
        boolean canShare = true;
        if (null != MEPCoreManager.getInstance().getACLManager()) {
            canShare = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        if ((buttons & BTN_COPY) != 0 && canShare) {
            addMenuItem(BTN_COPY);
        }
        if ((buttons & BTN_SAVE_TO_ALBUM) != 0) {
            addMenuItem(BTN_SAVE_TO_ALBUM);
        }
        if ((buttons & BTN_TODO) != 0 && Branding.getInstance().hasTodo()) {
            addMenuItem(BTN_TODO);
        }
        // Download needs the flag, an enabled download manager, and either no ACL manager or one
        // that allows file downloads.
        boolean canDownload = true;
        if (null != MEPCoreManager.getInstance().getACLManager()) {
            canDownload = MEPCoreManager.getInstance().getACLManager().canDownloadFile();
        }
        if ((buttons & BTN_DOWNLOAD) != 0 && UIDevice.isDownloadManagerEnabled(ApplicationDelegate.getContext())
                && canDownload) {
            addMenuItem(BTN_DOWNLOAD);
        }
        if ((buttons & BTN_PIN) != 0) {
            addMenuItem(BTN_PIN);
        }
        if ((buttons & BTN_DELETE) != 0) {
            addMenuItem(BTN_DELETE);
        }
        if ((buttons & BTN_ANNOTATE) != 0) {
            addMenuItem(BTN_ANNOTATE);
        }
        if ((buttons & BTN_EDIT) != 0) {
            addMenuItem(BTN_EDIT);
        }

        if ((buttons & BTN_COMMENT) != 0) {
            addMenuItem(BTN_COMMENT);
        }
        if ((buttons & BTN_MEET) != 0) {
            addMenuItem(BTN_MEET);
        }
        if ((buttons & BTN_PLAY) != 0) {
            addMenuItem(BTN_PLAY);
        }
    }

    // Buttons without a case here (annotate, pin, note) add no menu item.
    private void addMenuItem(int btnId) {
        switch (btnId) {
        case BTN_SHARE:
            // Every item uses group 0 and order 0, so the items appear in the order addButtons
            // adds them.
            super.getMenu().add(0, BTN_SHARE, 0, R.string.Share);
            break;
        case BTN_COPY:
            super.getMenu().add(0, BTN_COPY, 0, R.string.Copy_to);
            break;
        case BTN_DOWNLOAD:
            super.getMenu().add(0, BTN_DOWNLOAD, 0, R.string.Download);
            break;
        case BTN_SAVE_TO_ALBUM:
            super.getMenu().add(0, BTN_SAVE_TO_ALBUM, 0, R.string.Save_to_Album);
            break;
        case BTN_DELETE:
            super.getMenu().add(0, BTN_DELETE, 0, R.string.Delete);
            break;
        case BTN_COMMENT:
            super.getMenu().add(0, BTN_COMMENT, 0, R.string.Comments);
            break;
        case BTN_MEET:
            super.getMenu().add(0, BTN_MEET, 0, R.string.Meet);
            break;
        case BTN_TODO:
            super.getMenu().add(0, BTN_TODO, 0, R.string.Add_a_To_Do);
            break;
        case BTN_ROTATE:
            super.getMenu().add(0, BTN_ROTATE, 0, R.string.Rotate);
            break;
        case BTN_EDIT:
            super.getMenu().add(0, BTN_EDIT, 0, R.string.Edit);
            break;
        case BTN_FAVORITE:
            // Nothing is added unless the tag is a DecoratedFeed. When it is, the label is
            // Unfavorite if the original feed is already a favorite, and Favorite otherwise.
            if (tag instanceof DecoratedFeed) {
                super.getMenu().add(0, BTN_FAVORITE, 0, ((DecoratedFeed) tag).getOriginalFeed().isFavorite() ?
                        R.string.Unfavorite : R.string.Favorite);
            }
            break;
        case BTN_PLAY:
            super.getMenu().add(0, BTN_PLAY, 0, R.string.Play);
            break;
        case BTN_COPY_ADDRESS:
            super.getMenu().add(0, BTN_COPY_ADDRESS, 0, R.string.copy_address);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (null != listener) {
            listener.onButtonClick(item.getItemId(), tag);
        }
        return true;
    }
}
