// Stand-in for the emojicon library (io.github.rockerhieu), which no registry serves here: emoji
// as Unicode text, drawn by the platform font.
package io.github.rockerhieu.emojicon;

import android.content.Context;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public interface EmojiconRecents {
    void addRecentEmoji(Context context, Emojicon emojicon);
}
