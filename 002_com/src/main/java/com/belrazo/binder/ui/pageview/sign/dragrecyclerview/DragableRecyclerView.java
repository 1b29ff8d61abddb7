package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenu;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuCreator;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuItem;

import java.util.List;

/**
 * A RecyclerView whose rows can be reordered by a long press and drag, and swiped to the left to
 * show the buttons of a swipe menu beside the row.
 */
public class DragableRecyclerView extends RecyclerView {

    public interface OnItemDragListener {
        void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);

        /**
         * The dragged row is over the target row; x and y are the target row's position.
         */
        void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, int srcPos,
                     RecyclerView.ViewHolder targetHolder, int targetPos, int x, int y);

        /**
         * @return whether the dragged row is drawn raised
         */
        boolean onDragScaleable();

        void onDragCompleted(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    public interface OnSwipedMenuItemClickListener {
        void onMenuItemClick(int position, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, SwipeMenu menu,
                             int menuItemPosition);
    }

    private SwipeMenuCreator menuCreator;
    private OnItemDragListener onItemDragListener;
    private OnSwipedMenuItemClickListener onSwipedMenuItemClickListener;
    private boolean swipeEnable;
    private boolean longPressDragEnabled;

    public DragableRecyclerView(Context context) {
        super(context);
        init();
    }

    public DragableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        onItemDragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        onSwipedMenuItemClickListener = listener;
    }

    private void init() {
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int swipeFlags = swipeEnable && menuCreator != null ? ItemTouchHelper.LEFT : 0;
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return longPressDragEnabled;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                if (onItemDragListener != null) {
                    onItemDragListener.onMoved(recyclerView, viewHolder, viewHolder.getAdapterPosition(), target,
                            target.getAdapterPosition(), target.itemView.getLeft(), target.itemView.getTop());
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                getAdapter().notifyItemChanged(position);
                showSwipeMenu(viewHolder.itemView, position);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && onItemDragListener != null) {
                    onItemDragListener.onSelectedChanged(viewHolder, actionState);
                    if (onItemDragListener.onDragScaleable() && viewHolder != null) {
                        viewHolder.itemView.setScaleX(1.05f);
                        viewHolder.itemView.setScaleY(1.05f);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setScaleX(1f);
                viewHolder.itemView.setScaleY(1f);
                if (onItemDragListener != null) {
                    onItemDragListener.onDragCompleted(recyclerView, viewHolder);
                }
            }
        }).attachToRecyclerView(this);
    }

    /**
     * Shows the menu's buttons at the right end of the swiped row; a tap on one is reported with
     * the row's position and the button's index, and closes the menu.
     */
    @SuppressWarnings("unchecked")
    private void showSwipeMenu(View row, final int position) {
        final SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);
        List<SwipeMenuItem> items = menu.getMenuItems();
        if (items.isEmpty()) {
            return;
        }
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final PopupWindow popup = new PopupWindow(buttons, LayoutParams.WRAP_CONTENT, row.getHeight(), true);
        int width = 0;
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            if (item.getBackground() != 0) {
                button.setBackgroundResource(item.getBackground());
            }
            buttons.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            width += item.getWidth();
            final int menuItemPosition = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (onSwipedMenuItemClickListener != null) {
                        onSwipedMenuItemClickListener.onMenuItemClick(position,
                                (RecyclerView.Adapter<RecyclerView.ViewHolder>) getAdapter(), menu, menuItemPosition);
                    }
                }
            });
        }
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
    }
}
