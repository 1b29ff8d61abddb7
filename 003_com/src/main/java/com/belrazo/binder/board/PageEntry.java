/*
 * Sortable page record holding an id, a name, a score and an optional page message. compareTo
 * orders by score ascending, then by id ascending; name and page play no part. For example, score
 * 2.0 with id 9 sorts before score 3.0 with id 1, and equal scores fall back to comparing ids. A
 * null target counts as smaller.
 */
package com.belrazo.binder.board;

import com.belrazo.board.BoardProto;

class PageEntry {
    private long id;
    private String name;
    private float score;
    private BoardProto.Page p;

    public void set(long id, String name, float score) {
        setId(id);
        setName(name);
        setScore(score);
    }

	public void setPage(BoardProto.Page p) {
		this.p = p; 
	}
	
	public BoardProto.Page getPage() {
		return this.p;
	}
	
    public int compareTo(PageEntry target) {
        if (target == null) {
            return 1;
        }

        if (getScore() < target.getScore()) {
            return -1;
        } else if (getScore() > target.getScore()) {
            return 1;
        }

        if (getId() < target.getId()) {
            return -1;
        } else if (getId() > target.getId()) {
            return 1;
        }
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }


}
