package com.belrazo.binder.ui.contacts;

/**
 * Picks the person to start a direct message with: the contact list opened with
 * "start_direct_message", where a tap opens StartChatFragment for that person.
 */
public class DirectMessageFragment extends ContactsFragment {
}
