/*
 * A mutable width and height pair, both zero by default, with a field-by-field comparison and an
 * emptiness check.
 */
package com.belrazo.meetsdk.screenshare;

public class Size {
    public long width = 0;
    public long height = 0;

    public Size(){
        width = 0;
        height = 0;
    }

    public  Size(long width, long height){
        this.width = width;
        this.height = height;
    }

    public boolean equals(Size another){
        if ((this.width == another.width) && (this.height == another.height)) {
            return true;
        }
        return false;
    }

    /**
     * Empty unless both sides are positive, so (1280, 0) and (-1, 720) are empty while (1, 1) is
     * not.
     */
    public boolean isEmpty(){
        if (this.width > 0 && this.height > 0) {
            return false;
        }
        return true;
    }

    public Size(Size size){
        this.width = size.width;
        this.height = size.height;
    }

    public String toString(){
        return "(" + this.width  + ":" + this.height + ")";
    }
};
