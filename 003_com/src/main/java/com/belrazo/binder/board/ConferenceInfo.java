/*
 * Plain mutable holder for one conference's flags, title, id, url and its Board, with no behavior
 * or checks.
 */
package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.Board;

public class ConferenceInfo {
    public boolean audioEnabled;
    public boolean videoEnabled;
    public boolean recording;
    public boolean locked;
    public boolean started;
    public boolean autoStartScreenShare;
    public String title;
    public String id;
    public String url;
    public Board board;
}
