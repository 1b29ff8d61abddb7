// Stand-in for the emojicon library (io.github.rockerhieu), which no registry serves here: emoji
// as Unicode text, drawn by the platform font.
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.text.Spannable;

public final class EmojiconHandler {
    private EmojiconHandler() {
    }

    /** Emoji stay as text for the platform font to draw, so the text is left as it is. */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int emojiAlignment,
                                 int textSize, boolean useSystemDefault) {
    }
}
