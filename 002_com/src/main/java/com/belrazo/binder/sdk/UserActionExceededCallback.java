package com.belrazo.binder.sdk;

/**
 * Told when the user goes past a limit of the plan (meet length and members, chat members, storage, file size, chat history).
 */
public interface UserActionExceededCallback {
    void onMeetExpired(String sessionKey, long maxDuration);

    void onMeetWillExpired(String sessionKey, long remainTime, long maxDuration);

    void onNumberOfMeetMemberExceeded(long maxNumber);

    void onNumberOfChatMemberExceeded();

    void onStorageExceeded();

    void onSizeOfFileExceeded(String fileName, long maxSize);

    void onChatHistoryExceeded(long endTime);
}
