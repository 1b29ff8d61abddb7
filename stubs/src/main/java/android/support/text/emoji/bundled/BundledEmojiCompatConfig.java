// Stand-in for the support library's EmojiCompat (com.android.support:support-emoji 28.0.0), which
// no registry serves here: emoji are left to the platform font, so text passes through unchanged.
package android.support.text.emoji.bundled;

import android.content.Context;
import android.support.text.emoji.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
    }
}
