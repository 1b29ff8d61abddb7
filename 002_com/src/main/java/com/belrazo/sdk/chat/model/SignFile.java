package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

import java.util.List;

/**
 * <p>The SignFile interface represents a file with signing info.</p>
 */
public interface SignFile extends File {
    /**
     * Codes are multiples of 10: PREPARING 10, IN_PROGRESS 20, FINISHED 30, FAILED 40.
     * valueOf(int) matches the code, not the ordinal, so valueOf(20) gives IN_PROGRESS and
     * valueOf(2) gives INVALID.
     */
    enum SignFileState {
        INVALID(0),
        PREPARING(1 * 10),
        IN_PROGRESS(2 * 10),
        FINISHED(3 * 10),
        FAILED(4 * 10);

        public static SignFileState valueOf(int val) {
            for (SignFileState state : SignFileState.values()) {
                if (state.value() == val) {
                    return state;
                }
            }
            // Any unknown code maps to INVALID rather than throwing.
            return INVALID;
        }

        public int value() {
            return code;
        }

        private final int code;

        SignFileState(int code) {
            this.code = code;
        }
    }

    /**
     * No explicit codes: valueOf(int) matches the ordinal. For example, 4 gives SIGNED. Reordering
     * or inserting constants changes the mapping.
     */
    enum FileSigneeState {
        INVALID,
        PENDING,
        SIGNING,
        DECLINED,
        SIGNED,
        CANCELED;

        public static FileSigneeState valueOf(int val) {
            for (FileSigneeState state : FileSigneeState.values()) {
                if (state.ordinal() == val) {
                    return state;
                }
            }
            // Out-of-range values, negatives included, map to INVALID.
            return INVALID;
        }
    }

    /**
     * Get the state, the state will tell if the file is waiting for signer's sign, or
     * is all finished, or if it's failed.
     *
     * @return
     */
    SignFileState getState();

    /**
     * Get current signee, or null if it's not waiting for any signee's sign
     *
     * @return
     */
    User getCurrentSignee();

    /**
     * Get all signees
     *
     * @return
     */
    List<User> getAllSignees();

    /**
     * Get state for different signee
     *
     * @param user
     * @return
     */
    FileSigneeState getStateForSignee(User user);

    /**
     * Update time for different signee
     *
     * @param user
     * @return
     */
    long getUpdatedTimeForSignee(User user);

    /**
     * Get owner
     *
     * @return
     */
    User getOwner();

    /**
     * If there's a signee declined the file when the SignFileState is failed. We can find
     * it in that signee's decline message.
     *
     * @return null if no information.
     */
    String getDeclineReason();

    /**
     * The decline time of this reason above. Same as getDeclineReason, make it 0 if no information
     *
     * @return 0 if no information.
     */
    long getDeclineTime();
}
