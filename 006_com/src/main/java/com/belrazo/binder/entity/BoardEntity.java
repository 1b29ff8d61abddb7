package com.belrazo.binder.entity;

/**
 * A Board Entity
 * <p>Package: com.belrazo.binder.sdk.entity
 */

public class BoardEntity extends SequencedEntity {
    private static final String TAG = BoardEntity.class.getSimpleName();

    /**
     * The board ID
     *
     * @return The board ID
     */
    public final String getBoardId() {
        // Null when no SDK is attached, as getStringProperty returns.
        return super.getStringProperty("board_id");
    }
}
