// Stand-in for the emojicon library (io.github.rockerhieu), which no registry serves here: emoji
// as Unicode text, drawn by the platform font.
package io.github.rockerhieu.emojicon.emoji;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Emojicon implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    /** First and last code point of each emoji category, by type (1 people ... 5 symbols). */
    private static final int[][] RANGES = {
            {0x1F600, 0x1F64F},
            {0x1F400, 0x1F43F},
            {0x1F380, 0x1F3C4},
            {0x1F680, 0x1F6C5},
            {0x2600, 0x26FF},
    };

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    private static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }

    public static final Parcelable.Creator<Emojicon> CREATOR = new Parcelable.Creator<Emojicon>() {
        @Override
        public Emojicon createFromParcel(Parcel in) {
            return new Emojicon(in.readString());
        }

        @Override
        public Emojicon[] newArray(int size) {
            return new Emojicon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(emoji);
    }

    /** The emoji of a category (1 people, 2 nature, 3 objects, 4 places, 5 symbols); none for others. */
    public static Emojicon[] getEmojicons(int type) {
        if (type < 1 || type > RANGES.length) {
            return new Emojicon[0];
        }
        int first = RANGES[type - 1][0];
        Emojicon[] emojicons = new Emojicon[RANGES[type - 1][1] - first + 1];
        for (int i = 0; i < emojicons.length; i++) {
            emojicons[i] = fromCodePoint(first + i);
        }
        return emojicons;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }
}
