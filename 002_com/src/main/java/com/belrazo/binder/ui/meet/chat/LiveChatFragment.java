/*
 * Shows the live meeting chat as a list backed by LiveChatAdapter, plus a text box with a send
 * button, and routes all chat traffic through a LiveChatPresenterImpl. The presenter is created
 * and registered in onCreate. It receives this fragment as its view at the end of onViewCreated,
 * loses it in onDestroyView and is cleaned up in onDestroy. Incoming changes arrive through the
 * LiveChatView methods, which add, remove or refresh adapter items. Outgoing text flows from the
 * input through sendComment to presenter.sendMessage.
 */
package com.belrazo.binder.ui.meet.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.ChatMessage;

import java.util.List;

public class LiveChatFragment extends MXListFragment implements LiveChatView, View.OnClickListener, View.OnLongClickListener {

    /*************************************************************************************
     *  Member Variables
     *************************************************************************************/
    private LiveChatPresenter presenter;
    private LiveChatAdapter adapter;
    /**
     * Set in onViewCreated; sendComment reads the typed text from it and clears it.
     */
    private EditText commentInput;
    
    /*************************************************************************************
     *  Public Interface
     *************************************************************************************/
    public interface OnLiveChatEventListener {
        void onChatWindowClosed(View view);
    }
    
    public void setOnLiveChatEventListener(OnLiveChatEventListener listener) {

    }

    /*************************************************************************************
     *  Private Methods
     *************************************************************************************/
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) menuInfo);
            MxChatMessage item = (MxChatMessage) getListView().getItemAtPosition(info.position);
            if (item == null) {
                return;
            }
        }
    };

    /**
     * Shared by the send button and the keyboard's send action. The keyboard is hidden before the
     * empty check, so it closes even when nothing is sent. Only a null or zero-length text is
     * rejected, so text made of spaces alone passes here, although the send button is hidden for
     * it.
     */
    private void sendComment(View view) {
        // 先隐藏软键盘

        AndroidUtils.hideSoftKeyboard(view.getContext(), view);

        // 检测发送内容

        Editable editable = commentInput.getText();
        if (editable == null || editable.length() == 0) {
            return;
        }

        // 发送评论信息
        if (presenter != null) {
            presenter.sendMessage(editable.toString());
        }
        // The input is cleared whether or not a presenter was there to take the text.
        commentInput.setText("");
    }
    
    /*************************************************************************************
     *  Fragment Overrides
     *************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize registers the presenter on the meet event bus. Its view is attached only
        // later in onViewCreated, so events arriving before then are not passed on.
        presenter = new LiveChatPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        AndroidUtils.hideSoftKeyboard(getActivity(), getView());
        // cleanup unregisters the presenter from the bus. Nulling the field makes the later null
        // checks skip it.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_chat, container, false/* do not attach to container*/);
        // The root view is kept in the base class field mRootView as well as being returned.
        mRootView = rootView;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        MXListFragment baseFragment = this;
        ListView listView = baseFragment.getListView();
        // A null divider leaves no separator line between chat bubbles.
        listView.setDivider(null);
        // The adapter exists only from here on. The LiveChatView callbacks that can arrive later
        // check it for null, except setListItems.
        adapter = new LiveChatAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(contextMenuListener);

        // 添加评论发送事件响应

        final ImageButton sendButton = (ImageButton) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        commentInput = (EditText) view.findViewById(R.id.et_comments);
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is shown only when the trimmed text is non-empty: typing "  " hides
                // it, while " a" shows it.
                boolean contentSet = (s != null && s.toString().trim().length() > 0);
                if (sendButton != null) {
                    sendButton.setVisibility(contentSet ? View.VISIBLE : View.GONE);
                }
            }
        });

        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards send the action with a null event. For hardware keys only the
                // key-up counts, so one press sends once. Returning false lets the editor's
                // default handling run as well.
                if ((actionId == EditorInfo.IME_ACTION_SEND) && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
                    // sendButton is passed only as the view used to hide the keyboard.
                    sendComment(sendButton);
                }
                return false;
            }
        });

        // Must stay after the adapter is assigned. onViewCreate calls setListItems at once, and
        // setListItems uses the adapter without a null check.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Once the view is detached, the presenter drops chat events until a new view is
            // created.
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void setListItems(List<ChatMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            // Change notifications are paused so the whole batch triggers one notifyDataSetChanged
            // below. A null or empty list adds nothing and sends no notification.
            adapter.setNotifyOnChange(false);
            for (Object message : messages) {
                // Each ChatMessage is cast to MxChatMessage, so the provider's messages must be of
                // that type or the cast throws.
                adapter.add((MxChatMessage)message);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsAdded(List<ChatMessage> messages) {
        if (adapter != null && messages != null) {
            for (Object message : messages) {
                adapter.add((MxChatMessage)message);
            }
        }
    }

    @Override
    public void notifyItemUpdated(List<ChatMessage> messages) {
        // The list argument is not used. Every visible row is rebound, which picks up changed
        // fields of messages already in the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void notifyItemRemoved(List<ChatMessage> messages) {
        if (adapter != null  && messages != null) {
            for (Object message : messages) {
                adapter.remove((MxChatMessage)message);
            }
        }
    }
    
    /*************************************************************************************
     *  Self Events, OnClickListener Implementation
     *************************************************************************************/
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the send button is handled; any other view routed to this listener does nothing.
        if (id == R.id.btn_send) {
            // 发送评论
            sendComment(v);
        }
    }
    
    /*************************************************************************************
     *  Self Events, OnLongClickListener Implementation
     *************************************************************************************/
    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long press as consumed.
        return true;/*do nothing*/
    }

    /*************************************************************************************
     *  OnContextItemSelected Implementation
     *************************************************************************************/
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());

        MxChatMessage chat = null;
        // A null menu info or a position with no item throws here. The exception is printed and
        // chat stays null, so the method returns false.
        try {
            chat = (MxChatMessage) getListView().getItemAtPosition(info.position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (chat == null) {
            return false;
        }

        // The action is chosen by the item's order, not its id. Order 0 copies the message text;
        // any other order does nothing here.
        int menuItemId = item.getOrder();
        switch (menuItemId) {

            case 0: {
                // copy message text to the clipboard
                ClipboardUtil.copyToClipboard(getContext(), chat.getMessage());
            }
            break;

            default:
                break;

        }

        // After the copy, the base class still receives the item, and its result is returned.
        return super.onContextItemSelected(item);
    }
}
