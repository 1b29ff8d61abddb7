/*
 * Builds a popup menu from a bit mask of page actions and reports the chosen action to a listener.
 * Each action constant is a distinct power of two, so callers can OR several into one mask.
 * `addMenuItems` checks the mask in a fixed order (clip, share, to-do, rotate, forward, delete,
 * annotation, comments, meet, download) and appends one item per set bit. Each item's id is the
 * action's own flag value. The menu wires itself as its own click listener, so `setTarget` and
 * `setListener` must be called before the user picks an item for the action to reach anyone.
 */
package com.belrazo.binder.conversation;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.R;

public class PageActionMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    /**
     * Distinct powers of two so several can be combined in one mask; each value is also reused as
     * the menu item id handed back to the listener.
     */
    private static final int ACTION_SHARE = 1;
    private static final int ACTION_FORWARD = 2;
    private static final int ACTION_DELETE = 4;
    private static final int ACTION_ANNOTATION = 8;
    private static final int ACTION_COMMENTS = 16;
    private static final int ACTION_BELRAZO_CLIP = 32;
    private static final int ACTION_MEET = 64;
    private static final int ACTION_ADD_A_TODO = 128;
    private static final int ACTION_ROTATE = 256;
    private static final int ACTION_DOWNLOAD = 512;

    /**
     * Passed back unchanged with every selected action so the listener knows which object the menu
     * was opened for.
     */
    private Object target = null;
    private ActionListener listener = null;
    /**
     * Running position counter that is never reset, so a second `addMenuItems` call appends after
     * the items already added.
     */
    private int itemOrder = 0;

    public PageActionMenu(View anchor) {
        super(anchor.getContext(), anchor);
        setOnMenuItemClickListener(this);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The display order comes from the sequence of checks below, not from bit values. Example:
     * mask 1|4|32 = 37 adds Clip, Share, Delete with orders 1, 2, 3.
     */
    public void addMenuItems(int menuItems) {
        if ( (menuItems & ACTION_BELRAZO_CLIP) != 0 ) {
            appendItem(ACTION_BELRAZO_CLIP);
        }
        if ( (menuItems & ACTION_SHARE) != 0 ) {
            appendItem(ACTION_SHARE);
        }
        // The to-do item also needs the branding config's to-do flag, so a set bit alone is not
        // enough.
        if ( (menuItems & ACTION_ADD_A_TODO) != 0 && BrandingConfig.getInstance().isShowTodo()) {
            appendItem(ACTION_ADD_A_TODO);
        }
        if ( (menuItems & ACTION_ROTATE) != 0 ) {
            appendItem(ACTION_ROTATE);
        }

        if ( (menuItems & ACTION_FORWARD) != 0 ) {
            appendItem(ACTION_FORWARD);
         }
      
        if ( (menuItems & ACTION_DELETE) != 0 ) {
            appendItem(ACTION_DELETE);
         }
        if ( (menuItems & ACTION_ANNOTATION) != 0 ) {
            appendItem(ACTION_ANNOTATION);
         }
        if ( (menuItems & ACTION_COMMENTS) != 0 ) {
            appendItem(ACTION_COMMENTS);
         }
        if ( (menuItems & ACTION_MEET) != 0 ) {
            appendItem(ACTION_MEET);
         }

        if ((menuItems & ACTION_DOWNLOAD) != 0) {
            appendItem(ACTION_DOWNLOAD);
        }
    }

    /**
     * The counter advances only when a menu exists, so order numbers stay consecutive.
     */
    private void appendItem(int menuItem) {
        Menu menu = getMenu();
        if (menu != null) {
            addItemForType(menu, itemOrder, menuItem);
            itemOrder ++;
        }
    }

    /**
     * Order is `itemOrder + 1`, so the first item gets order 1; a value with no matching case adds
     * nothing.
     */
    private void addItemForType(Menu menu, int itemOrder, int menuItem) {
        switch (menuItem) {
        case ACTION_BELRAZO_CLIP:
            menu.add(Menu.NONE, ACTION_BELRAZO_CLIP, itemOrder + 1, R.string.Belrazo_Clip);
            break;
        case ACTION_SHARE:
            menu.add(Menu.NONE, ACTION_SHARE, itemOrder + 1, R.string.Share);
            break;
        case ACTION_ADD_A_TODO:
            menu.add(Menu.NONE, ACTION_ADD_A_TODO, itemOrder + 1, R.string.Add_a_To_Do);
            break;
        case ACTION_MEET:
            menu.add(Menu.NONE, ACTION_MEET, itemOrder + 1, R.string.Meet);
            break;
        case ACTION_FORWARD:
            menu.add(Menu.NONE, ACTION_FORWARD, itemOrder + 1, R.string.Forward);
            break;
        case ACTION_DELETE:
            menu.add(Menu.NONE, ACTION_DELETE, itemOrder + 1, R.string.Delete);
            break;
        case ACTION_ANNOTATION:
        	menu.add(Menu.NONE, ACTION_ANNOTATION, itemOrder + 1, R.string.Annotation);
            break;
        case ACTION_COMMENTS:
        	menu.add(Menu.NONE, ACTION_COMMENTS, itemOrder + 1, R.string.Comments);
        	break;
        case ACTION_ROTATE:
            menu.add(Menu.NONE, ACTION_ROTATE, itemOrder + 1, R.string.Rotate);
            break;
        case ACTION_DOWNLOAD:
            menu.add(Menu.NONE, ACTION_DOWNLOAD, itemOrder + 1, R.string.Download);
            break;
        default:
            break;
        }
    }

    /**
     * Always returns true, so the click counts as handled even when no listener is set.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (listener != null) {
            listener.onActionSelected(item.getItemId(), target);
        }
        return true;
    }

    public interface ActionListener {
        void onActionSelected(int action, Object target);
    }
}
