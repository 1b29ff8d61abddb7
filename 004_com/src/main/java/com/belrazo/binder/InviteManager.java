/*
 * Holds one shared set of callbacks and click listeners for invite, contact and profile flows,
 * each replaced by its setter and read back by its getter. The contacts callback is built by
 * setRequestSource and, on selection, posts a board event with the chosen contacts and the request
 * source on the event bus.
 */
package com.belrazo.binder;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.InviteToMeetCallback;
import com.belrazo.binder.sdk.UserProfileCallback;

import java.util.List;

public class InviteManager
{
    /**
     * Created on the first call to getInstance and reused afterwards.
     */
    private static InviteManager instance = null;
    /**
     * Null until setRequestSource is called.
     */
    private ContactsCallback contactsCallback;
    private InviteToChatCallback chatCallback;
    private InviteToMeetCallback meetCallback;
    private UserProfileCallback profileCallback;
    private OnClickListener clickListener;

    public interface ContactsCallback
    {
        void onContactsSelected(List<String> contacts);
    }

    private ContactsCallback createContactsCallback( final String requestSource )
    {
        return new ContactsCallback()
        {
            @Override
            public void onContactsSelected( List<String> contacts )
            {
                // The event carries the source under "REQUEST_FROM" in its bundle and the contact
                // list as its value.
                BoardEvent event = new BoardEvent( 166 );
                Bundle bundle = new Bundle();
                bundle.putString( "REQUEST_FROM", requestSource );
                event.setBundle( bundle );
                event.setValue( contacts );
                EventBusHolder.getBus().post(event);
            }

        };
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static InviteManager getInstance()
    {
        if( instance == null )
        {
            synchronized( InviteManager.class )
            {
                if( instance == null )
                {
                    instance = new InviteManager();
                }
            }
        }

        return instance;
    }

    public InviteToChatCallback getChatCallback()
    {
        return chatCallback;
    }

    public void setChatCallback( InviteToChatCallback chatCallback )
    {
        this.chatCallback = chatCallback;
    }

    public InviteToMeetCallback getMeetCallback()
    {
        return meetCallback;
    }

    public void setMeetCallback( InviteToMeetCallback meetCallback )
    {
        this.meetCallback = meetCallback;
    }

    public OnClickListener getClickListener( )
    {
        return clickListener;
    }

    public void setClickListener( OnClickListener clickListener )
    {
        this.clickListener = clickListener;
    }

    /**
     * Does nothing when no click listener is set.
     */
    public void performClick( View view )
    {
        if( this.clickListener != null )
            this.clickListener.onClick( view );
    }

    public ContactsCallback getContactsCallback()
    {
        return contactsCallback;
    }

    /**
     * Each call replaces the contacts callback with a new one bound to the given source.
     */
    public void setRequestSource( String from )
    {
        this.contactsCallback = createContactsCallback( from );
    }

    public UserProfileCallback getProfileCallback() { return profileCallback; }

    public void setProfileCallback( UserProfileCallback callback) {
        this.profileCallback = callback;
    }

    private OnClickListener dismissListener = null;

    public void setDismissListener( OnClickListener listener )
    {
        dismissListener = listener;
    }

    public OnClickListener getDismissListener(){ return dismissListener; }
}
