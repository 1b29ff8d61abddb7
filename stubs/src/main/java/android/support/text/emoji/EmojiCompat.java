// Stand-in for the support library's EmojiCompat (com.android.support:support-emoji 28.0.0), which
// no registry serves here: emoji are left to the platform font, so text passes through unchanged.
package android.support.text.emoji;

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    public abstract static class Config {
        protected Config() {
        }
    }

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        synchronized (EmojiCompat.class) {
            if (instance == null) {
                instance = new EmojiCompat();
            }
        }
        return instance;
    }
}
