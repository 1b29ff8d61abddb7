// Stand-in for the emojicon library (io.github.rockerhieu), which no registry serves here: emoji
// as Unicode text, drawn by the platform font.
package io.github.rockerhieu.emojicon.emoji;

public final class People {
    public static final Emojicon[] DATA = Emojicon.getEmojicons(1);

    private People() {
    }
}
