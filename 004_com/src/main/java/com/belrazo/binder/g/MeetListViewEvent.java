package com.belrazo.binder.g;

/**
 * The type Meet list view event.
 */
public class MeetListViewEvent extends Request {

    /**
     * Instantiates a new Meet list view event.
     *
     * @param code the code
     */
    public MeetListViewEvent(int code) {
        // Only the code is set; every other Request field keeps its default.
        super(code);
    }

}
