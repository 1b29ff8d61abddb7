/*
 * Resolves an organization's branding colors, color filters, a check-mark drawable and localized
 * product wording for the UI, served from one lazily created singleton. Every color getter follows
 * the same pattern: it reads an org tag through the branding interactor (skipped when offline
 * branding is enabled or before initializeWithISDK has created the interactor), parses it, and
 * falls back to a resource default. For the Meet colors and nav colors, a navigation color from
 * the SDK appearance manager takes precedence over the tag. Wording maps are filled from locally
 * stored JSON in initialize, refreshed from tags and written back to local storage, and then
 * substituted into "{{...}}" placeholders by getBrandingString. Callers must run initialize before
 * the getters, because every default field stays 0 or null until then.
 */
package com.belrazo.binder.ui.branding;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.ColorUtils;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.model.Appearance;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable, unsynchronized state shared by all callers through getInstance; only the instance
 * creation is guarded by a lock.
 */
public class OrgBranding {
    private static final String LOG_TAG = "OrgBranding";
    private static OrgBranding instance;

    /**
     * Public key under which getBrandingColor persists the resolved branding color as a decimal
     * int string.
     */
    public static final String PREF_KEY_BRANDING_COLOR = "PREF_KEY_BRANDING_COLOR";

    /**
     * Local-storage keys for the four per-locale wording maps, each stored as a JSON object of
     * locale to text.
     */
    private static final String PREF_KEY_WORDING_BINDER = "PREF_KEY_WORDING_BINDER";
    private static final String PREF_KEY_WORDING_BINDERS = "PREF_KEY_WORDING_BINDERS";
    private static final String PREF_KEY_WORDING_MEET = "PREF_KEY_WORDING_MEET";
    private static final String PREF_KEY_WORDING_MEETING = "PREF_KEY_WORDING_MEETING";

    /**
     * Tag names looked up through the branding interactor; the four W_ tags hold JSON objects
     * keyed by locale, and the B_ tags hold color strings for parseColorOrDefault.
     */
    private static final String BRANDING_COLOR = "B_Branding_Color";
    private static final String BRANDING_FG = "B_Branding_FgColor";
    private static final String FAVORITE_COLOR = "B_Favorite_Color";
    private static final String INCOMING_MSG_BG_COLOR = "B_Incomming_Msg_BgColor";
    private static final String OUTGOING_MSG_BG_COLOR = "B_Outgoing_Msg_BgColor";
    private static final String BINDER_WORDING = "W_Binder";
    private static final String BINDERS_WORDING = "W_Binders";
    private static final String MEET_WORDING = "W_Meet";
    private static final String MEETING_WORDING = "W_Meeting";

    /**
     * Seeds the four wording maps from local storage so that branded wording is available before
     * any tag has been fetched; initialize calls it after loadDefaultWording.
     */
    private void loadLocalWording() {
        readLocalWording(PREF_KEY_WORDING_BINDER, binderWording);
        readLocalWording(PREF_KEY_WORDING_BINDERS, bindersWording);
        readLocalWording(PREF_KEY_WORDING_MEET, meetWording);
        readLocalWording(PREF_KEY_WORDING_MEETING, meetingWording);
    }

    /**
     * Merges a stored JSON object of locale to text into the given map without clearing it, so
     * entries already in the map survive and matching locales are overwritten.
     */
    private void readLocalWording(String key, Map<String, String> wording) {
        if (wording == null) {
            return;
        }
        // An empty or missing stored value leaves the map untouched.
        String json = ApplicationDelegate.getInstance().readOrgBrandingFromLocal(key);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String locale = iter.next();
                    String broadName = obj.getString(locale);
                    wording.put(locale, broadName);
                }

            } catch (JSONException e) {
                // On malformed JSON the map keeps whatever entries were added before the failure,
                // and only a log line records it.
                Log.e(LOG_TAG, "readWording error for key {}", key, e);
            }
        }
    }

    /**
     * Selects which of the two SDK appearances (chat or meet) and which nav color (background or
     * foreground) resolveAppearanceColor reads.
     */
    private enum NavColorType {
        CHAT_NAV_BG,
        CHAT_NAV_FG,
        MEET_NAV_BG,
        MEET_NAV_FG
    }

    /**
     * Double-checked creation, so concurrent first calls build a single instance; the constructor
     * reads resources, so an application context must already be available.
     */
    public static OrgBranding getInstance() {
        if (instance == null) {
            synchronized (OrgBranding.class) {
                if (instance == null) {
                    instance = new OrgBranding();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a nav color from the SDK appearance manager, or Color.WHITE when there is no client
     * delegate. Color.WHITE is the int -1, which is the value every caller tests against, so a
     * missing delegate reads as "not customized", and an appearance color of opaque white is
     * treated the same way.
     */
    private int resolveAppearanceColor(NavColorType colorType) {
        int color = Color.WHITE;
        // Both appearances are fetched before the switch even though only one is used; each caller
        // invokes this method twice, once to test and once to read the value.
        ChatClientDelegate delegate = ChatClient.getClientDelegate();
        if (delegate != null) {
            AppearanceManager manager = delegate.getAppearanceManager();
            Appearance chatAppearance = manager.getChatAppearance();
            Appearance meetAppearance = manager.getMeetAppearance();
            switch (colorType) {

                case CHAT_NAV_BG: {
                    return chatAppearance.getNavBackgroundColor();
                }
                case CHAT_NAV_FG: {
                    return chatAppearance.getNavForegroundColor();
                }
                case MEET_NAV_BG: {
                    return meetAppearance.getNavBackgroundColor();
                }
                case MEET_NAV_FG: {
                    return meetAppearance.getNavForegroundColor();
                }
            }
        }

        return color;
    }

    /**
     * Created only by initializeWithISDK; while it is null every tag lookup is skipped and the
     * getters return defaults or previously stored values.
     */
    private BrandingInteractor brandingInteractor;
    /**
     * Feature flags read in initialize; offline branding disables all tag lookups, and
     * navCustomizeFlag decides nav customization when tags cannot be read.
     */
    private boolean offlineBrandingFlag;
    private boolean navCustomizeFlag;
    /**
     * Resource defaults, all filled in initialize; before that call they are 0, which is
     * transparent black.
     */
    private int brandingColorDefault;
    private int brandingForegroundDefault;
    private int meetColorDefault;
    private int meetForegroundDefault;
    private int favoriteColorDefault;
    private int navBgColorDefault;
    private int meetNavBgColorDefault;
    private int navFgColorDefault;
    private int meetNavFgColorDefault;
    /**
     * Last resolved values; each getter uses its own field as the fallback when a tag fails to
     * parse, so a bad tag keeps the previous good color rather than reverting to the default.
     */
    private int brandingColor;
    private int brandingForegroundColor;
    private int meetColor;
    private int meetForegroundColor;
    private int favoriteColor;
    private int errorColor;
    private int navBgColor;
    private int meetNavBgColor;
    private int navFgColor;
    private int meetNavFgColor;
    /**
     * Initialized from resources at construction, unlike the other colors, and only ever replaced
     * by a parsed tag, never reset back to the resource.
     */
    private int incomingMsgBgColor = ApplicationDelegate.getColor(R.color.mx_chat_feed_from_bg);
    private int outgoingMsgBgColor = ApplicationDelegate.getColor(R.color.mx_chat_feed_to_bg);

    private String binderWordingDefault;
    private String bindersWordingDefault;
    private String meetWordingDefault;
    private String meetingWordingDefault;
    /**
     * Raw tag strings last parsed into each wording map; comparing against them lets the load
     * methods skip reparsing an unchanged tag.
     */
    private String binderTagValue;
    private String bindersTagValue;
    private String meetTagValue;
    private String meetingTagValue;

    /**
     * Per-locale wording maps keyed by the locale strings found in the tag or stored JSON.
     */
    private Map<String, String> binderWording = new HashMap<>();
    private Map<String, String> bindersWording = new HashMap<>();
    private Map<String, String> meetWording = new HashMap<>();
    private Map<String, String> meetingWording = new HashMap<>();

    /**
     * Current language used by the resolve*Wording methods; set by loadDefaultWording or
     * setLanguage.
     */
    private String language;
    private String appName;
    /**
     * Set by cleanup to force the next load to reparse tags even when they are unchanged; cleared
     * by getBrandingString after it reloads.
     */
    private boolean wordingDirty;

    /**
     * Colors behind the cached filters and selected drawable. They start at 0 and the matching
     * filter starts null, so a getter that resolves to exactly 0 on its first call returns null.
     */
    private int brandingColorCache;
    private int brandingForegroundCache;
    private int lightBrandingColorCache;
    private int favoriteColorCache;
    private int meetColorCache;
    private int meetForegroundCache;
    private int navFgColorCache;
    private int selectedColorCache;

    private ColorFilter defaultColorFilter;
    private ColorFilter lightDefaultColorFilter;
    private ColorFilter disabledColorFilter;
    private ColorFilter brandingForegroundColorFilter;
    private ColorFilter brandingColorFilter;
    private ColorFilter lightBrandingColorFilter;
    private ColorFilter favoriteColorFilter;
    private ColorFilter meetColorFilter;
    private ColorFilter meetForegroundColorFilter;
    private ColorFilter navFgColorFilter;
    private Drawable selectedDrawable;

    /**
     * The disabled and default-grey filters depend only on resources, so they are built once here
     * and never rebuilt.
     */
    private OrgBranding() {
        // LightingColorFilter multiplies RGB by the first color and adds the second; with zero RGB
        // in the multiplier, every pixel's RGB becomes the add color while its alpha is kept,
        // which tints an icon to one flat color.
        disabledColorFilter = new LightingColorFilter(0xFF000000,
                ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.mx_disable_grey_08));
        defaultColorFilter = new LightingColorFilter(0xFF000000, getDefaultColor());
        lightDefaultColorFilter = new LightingColorFilter(0xFF000000, getLightDefaultColor());
    }

    /**
     * Must run before any getter or getBrandingString, since it fills every default and the
     * wording maps; calling it again rereads the flags and merges local wording again.
     */
    public void initialize() {
        offlineBrandingFlag = Flaggr.getInstance().isEnabled(R.bool.enable_offline_branding);
        navCustomizeFlag = Flaggr.getInstance().isEnabled(R.bool.enable_navbar_customize);
        brandingColorDefault = ApplicationDelegate.getColor(R.color.mxColorPrimary);
        brandingForegroundDefault = ApplicationDelegate.getColor(R.color.mxWhite);
        meetColorDefault = ApplicationDelegate.getColor(R.color.mxColorPrimary);
        meetForegroundDefault = ApplicationDelegate.getColor(R.color.mxWhite);
        favoriteColorDefault = ApplicationDelegate.getColor(R.color.mxColorFavorite);
        navBgColorDefault = ApplicationDelegate.getColor(R.color.mxColorPrimary);
        navFgColorDefault = ApplicationDelegate.getColor(R.color.mxWhite);
        meetNavBgColorDefault = ApplicationDelegate.getColor(R.color.mxColorPrimary);
        meetNavFgColorDefault = ApplicationDelegate.getColor(R.color.mxWhite);
        loadDefaultWording();
        loadLocalWording();
    }

    /**
     * Enables tag lookups; the first loadAllWording overlays any tag wording onto the maps seeded
     * from local storage and persists the result.
     */
    public void initializeWithISDK() {
        brandingInteractor = new BrandingInteractorImpl();
        loadAllWording();
    }

    /**
     * Takes strings through getOrigString, whereas setLanguage reads them from a caller-supplied
     * context so that defaults follow a changed locale.
     */
    public void loadDefaultWording() {
        appName = ApplicationDelegate.getApplicationName();
        language = ApplicationDelegate.getLanguage();
        binderWordingDefault = ApplicationDelegate.getOrigString(R.string._Binder_);
        bindersWordingDefault = ApplicationDelegate.getOrigString(R.string._Binders_);
        meetWordingDefault = ApplicationDelegate.getOrigString(R.string._Meet_);
        meetingWordingDefault = ApplicationDelegate.getOrigString(R.string._Meeting_);
    }

    /**
     * Changes only the language and the four default words; the wording maps are untouched, so a
     * branded entry for the new language is used if one was loaded.
     */
    public void setLanguage(String language, Context context) {
        this.language = language;
        binderWordingDefault = context.getString(R.string._Binder_);
        bindersWordingDefault = context.getString(R.string._Binders_);
        meetWordingDefault = context.getString(R.string._Meet_);
        meetingWordingDefault = context.getString(R.string._Meeting_);
    }

    /**
     * Tag color wins when it is present and parses; an empty tag yields the resource default, and
     * a tag that fails to parse keeps the previous brandingColor.
     */
    public int getBrandingColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
            Log.d(LOG_TAG, "getBrandingColor(), tag value: {}", tagValue);
        }

        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingColorDefault
                : parseColorOrDefault(tagValue, brandingColor);

        // Persists only on change, so repeated calls with the same tag do not rewrite storage; the
        // first call always writes, because brandingColor starts at 0.
        if (colorValue != brandingColor) {
            brandingColor = colorValue;
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(PREF_KEY_BRANDING_COLOR, String.valueOf(brandingColor));
        }

        return brandingColor;
    }

    /**
     * Reads the branding color from a "tags" JSON object cached in the "mock_org_cache"
     * preferences, without touching the interactor, so it works before initializeWithISDK.
     * Missing, empty or malformed data, or an unparsable color, yields brandingColorDefault.
     */
    public int getCachedBrandingColor(Context appContext) {
        SharedPreferences preferences = appContext.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);

        String tagsStr = preferences.getString("tags", null);
        if (!TextUtils.isEmpty(tagsStr)) {
            try {
                JSONObject tagsJSON = new JSONObject(tagsStr);
                String colorValue = tagsJSON.optString(BRANDING_COLOR, "");
                if (!TextUtils.isEmpty(colorValue)) {
                    return parseColorOrDefault(colorValue, brandingColorDefault);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return brandingColorDefault;
    }

    /**
     * Unlike the main branding color, an empty tag keeps the current value instead of restoring
     * the default, so once a tag has been seen the color sticks until another tag replaces it.
     */
    public int getIncomingMsgBackgroundColor() {
        if(!offlineBrandingFlag && brandingInteractor != null) {
            String tagValue = brandingInteractor.getTagValue(INCOMING_MSG_BG_COLOR, "");
            if(!TextUtils.isEmpty(tagValue)){
                incomingMsgBgColor = parseColorOrDefault(tagValue, incomingMsgBgColor);
            }
        }
        return incomingMsgBgColor;
    }

    public int getOutgoingMsgBackgroundColor() {
        if(!offlineBrandingFlag && brandingInteractor != null) {
            String tagValue = brandingInteractor.getTagValue(OUTGOING_MSG_BG_COLOR, "");
            if(!TextUtils.isEmpty(tagValue)){
                outgoingMsgBgColor = parseColorOrDefault(tagValue, outgoingMsgBgColor);
            }
        }
        return outgoingMsgBgColor;
    }

    public ColorFilter getDefaultColorFilter() {
        return defaultColorFilter;
    }

    /**
     * Looked up from resources on every call rather than cached.
     */
    public int getDefaultColor() {
        return ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.mxGrey60);
    }

    public ColorFilter getLightDefaultColorFilter() {
        return lightDefaultColorFilter;
    }

    public int getLightDefaultColor() {
        return ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.mxGrey40);
    }

    public int getDisabledColor() {
        return ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.mx_disable_grey_08);
    }

    /**
     * Same resolution as getBrandingColor, using the foreground tag, but the result is not
     * persisted.
     */
    public int getBrandingForegroundColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
            Log.d(LOG_TAG, "getBrandingForegroundColor(), tag value: {}", tagValue);
        }

        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingForegroundDefault
                : parseColorOrDefault(tagValue, brandingForegroundColor);

        if (colorValue != brandingForegroundColor) {
            brandingForegroundColor = colorValue;
        }

        return brandingForegroundColor;
    }

    /**
     * Reads the main branding color tag, not a Meet-specific one; a Meet appearance nav background
     * other than -1 overrides the tag even when offline branding is on.
     */
    public int getMeetColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
            Log.d(LOG_TAG, "getMeetColor(), tag value: {}", tagValue);
        }

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.MEET_NAV_BG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetColor(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? meetColorDefault
                    : parseColorOrDefault(tagValue, meetColor);
        }

        if (colorValue != meetColor) {
            meetColor = colorValue;
        }

        return meetColor;
    }

    /**
     * Mirrors getMeetColor using the foreground tag and the Meet appearance nav foreground.
     */
    public int getMeetForegroundColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
            Log.d(LOG_TAG, "getMeetForegroundColor(), tag value: {}", tagValue);
        }

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.MEET_NAV_FG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetForegroundColor(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? meetForegroundDefault
                    : parseColorOrDefault(tagValue, meetForegroundColor);
        }

        if (colorValue != meetForegroundColor) {
            meetForegroundColor = colorValue;
        }

        return meetForegroundColor;
    }

    public int getFavoriteColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(FAVORITE_COLOR, "");
        }

        Log.d(LOG_TAG, "getFavoriteColor(), tag value: {}", tagValue);

        int colorValue = TextUtils.isEmpty(tagValue)
                ? favoriteColorDefault
                : parseColorOrDefault(tagValue, favoriteColor);

        if (colorValue != favoriteColor) {
            favoriteColor = colorValue;
        }

        return favoriteColor;
    }

    /**
     * A zero errorColor means "unset", so the danger color resource is returned without being
     * stored.
     */
    public int getErrorColor() {
        if (errorColor == 0) {
            return ApplicationDelegate.getColor(R.color.mxColorDanger);
        }
        return errorColor;
    }

    /**
     * Customization is on when any appearance nav color differs from -1; otherwise it follows
     * whether the branding tag is non-empty, or navCustomizeFlag when tags cannot be read (offline
     * or no interactor).
     */
    public boolean isNavCustomizeEnabled() {

        if (this.resolveAppearanceColor(NavColorType.CHAT_NAV_BG) != -1 ||
                this.resolveAppearanceColor(NavColorType.CHAT_NAV_FG) != -1 ||
                this.resolveAppearanceColor(NavColorType.MEET_NAV_BG) != -1 ||
                this.resolveAppearanceColor(NavColorType.MEET_NAV_FG) != -1) {
            return true;
        }

        if (!offlineBrandingFlag && brandingInteractor != null) {
            String tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
            Log.d(LOG_TAG, "Customize tag value: {}", tagValue);
            return !TextUtils.isEmpty(tagValue);
        } else {
            return navCustomizeFlag;
        }
    }

    /**
     * When customization is off, the nav bar uses the plain default. Otherwise the chat appearance
     * color wins, then the tag. The empty-tag branch is reached only when tags are unreadable and
     * navCustomizeFlag is true: getBrandingColor then returns brandingColorDefault and may persist
     * it.
     */
    public int getNavBgColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
        }

        Log.d(LOG_TAG, "getNavBgColor(), tag value: {}", tagValue);

        int colorValue;

        if (!isNavCustomizeEnabled()) {
            colorValue = navBgColorDefault;
        } else {
            if (this.resolveAppearanceColor(NavColorType.CHAT_NAV_BG) != -1) {
                colorValue = resolveAppearanceColor(NavColorType.CHAT_NAV_BG);
                Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", tagValue);
            } else {
                colorValue = TextUtils.isEmpty(tagValue)
                        ? getBrandingColor()
                        : parseColorOrDefault(tagValue, navBgColor);
            }
        }

        if (colorValue != navBgColor) {
            navBgColor = colorValue;
        }

        return navBgColor;
    }

    /**
     * Same decision order as getNavBgColor, using the foreground tag, the chat nav foreground
     * appearance and getBrandingForegroundColor as the fallback.
     */
    public int getNavFgColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
        }

        Log.d(LOG_TAG, "getNavFgColor(), tag value: {}", tagValue);

        int colorValue;

        if (!isNavCustomizeEnabled()) {
            colorValue = navFgColorDefault;
        } else {
            if (this.resolveAppearanceColor(NavColorType.CHAT_NAV_FG) != -1) {
                colorValue = resolveAppearanceColor(NavColorType.CHAT_NAV_FG);
                Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", tagValue);
            } else {
                colorValue = TextUtils.isEmpty(tagValue)
                        ? getBrandingForegroundColor()
                        : parseColorOrDefault(tagValue, navFgColor);
            }
        }

        if (colorValue != navFgColor) {
            navFgColor = colorValue;
        }

        return navFgColor;
    }

    /**
     * Unlike getNavBgColor this does not consult isNavCustomizeEnabled: appearance first, then the
     * branding tag, then the Meet nav default.
     */
    public int getMeetNavBgColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
            Log.d(LOG_TAG, "getMeetNavBgColor(), tag value: {}", tagValue);
        }

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.MEET_NAV_BG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetNavBgColor(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? meetNavBgColorDefault
                    : parseColorOrDefault(tagValue, meetNavBgColor);
        }

        if (colorValue != meetNavBgColor) {
            meetNavBgColor = colorValue;
        }

        return meetNavBgColor;
    }

    /**
     * Foreground counterpart of getMeetNavBgColor, with the same precedence.
     */
    public int getMeetNavFgColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
            Log.d(LOG_TAG, "getMeetNavFgColor(), tag value: {}", tagValue);
        }

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.MEET_NAV_FG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetNavFgColor(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? meetNavFgColorDefault
                    : parseColorOrDefault(tagValue, meetNavFgColor);
        }

        if (colorValue != meetNavFgColor) {
            meetNavFgColor = colorValue;
        }

        return meetNavFgColor;
    }

    /**
     * Rebuilds the LightingColorFilter only when the resolved color changes, so callers can share
     * the returned instance; a tag that fails to parse keeps the cached color and filter.
     */
    public ColorFilter getBrandingColorFilter() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
            Log.d(LOG_TAG, "getBrandingColorFilter(), tag value: {}", tagValue);
        }

        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingColorDefault
                : parseColorOrDefault(tagValue, brandingColorCache);

        if (colorValue != brandingColorCache) {
            brandingColorCache = colorValue;
            brandingColorFilter = new LightingColorFilter(0xFF000000, colorValue);
        }

        return brandingColorFilter;
    }

    /**
     * Foreground counterpart of getBrandingColorFilter with its own cache, independent of
     * brandingForegroundColor.
     */
    public ColorFilter getBrandingForegroundColorFilter() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
        }

        Log.d(LOG_TAG, "getBrandingForegroundColor(), tag value: {}", tagValue);
        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingForegroundDefault
                : parseColorOrDefault(tagValue, brandingForegroundCache);

        if (colorValue != brandingForegroundCache) {
            brandingForegroundCache = colorValue;
            brandingForegroundColorFilter = new LightingColorFilter(0xFF000000,
                    colorValue);
        }

        return brandingForegroundColorFilter;
    }

    /**
     * Recomputed on each call with no cache. An unparsable tag falls back to the resource default
     * rather than the previous color, and the result is passed through ColorUtils.lighter with
     * factor 0.7.
     */
    public int getLightBrandingColor() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
        }

        Log.d(LOG_TAG, "getLightBrandingColorFilter(), tag value: {}", tagValue);
        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingColorDefault
                : parseColorOrDefault(tagValue, brandingColorDefault);
        return ColorUtils.lighter(colorValue, 0.7f);
    }

    /**
     * The cache holds the unlightened color, and the filter holds its lightened version, so the
     * comparison is made before lightening.
     */
    public ColorFilter getLightBrandingColorFilter() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
        }

        Log.d(LOG_TAG, "getLightBrandingColorFilter(), tag value: {}", tagValue);
        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingColorDefault
                : parseColorOrDefault(tagValue, lightBrandingColorCache);

        if (colorValue != lightBrandingColorCache) {
            lightBrandingColorCache = colorValue;
            lightBrandingColorFilter = new LightingColorFilter(0xFF000000,
                    ColorUtils.lighter(colorValue, 0.7f));
        }

        return lightBrandingColorFilter;
    }

    public ColorFilter getDisabledColorFilter() {
        return disabledColorFilter;
    }

    /**
     * Same caching scheme as getBrandingColorFilter, driven by the favorite color tag.
     */
    public ColorFilter getFavoriteColorFilter() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(FAVORITE_COLOR, "");
        }

        Log.d(LOG_TAG, "getFavoriteColorFilter(), tag value: {}", tagValue);

        int colorValue = TextUtils.isEmpty(tagValue)
                ? favoriteColorDefault
                : parseColorOrDefault(tagValue, favoriteColorCache);

        if (colorValue != favoriteColorCache) {
            favoriteColorCache = colorValue;
            favoriteColorFilter = new LightingColorFilter(0xFF000000, colorValue);
        }

        return favoriteColorFilter;
    }

    /**
     * Color choice matches getMeetColor, but this method keeps its own meetColorCache, separate
     * from the meetColor field.
     */
    public ColorFilter getMeetColorFilter() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
            Log.d(LOG_TAG, "getMeetColorFilter(), tag value: {}", tagValue);
        }

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.MEET_NAV_BG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetColorFilter(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? meetColorDefault
                    : parseColorOrDefault(tagValue, meetColorCache);
        }

        if (colorValue != meetColorCache) {
            meetColorCache = colorValue;
            meetColorFilter = new LightingColorFilter(0xFF000000, colorValue);
        }

        return meetColorFilter;
    }

    /**
     * Filter counterpart of getMeetForegroundColor with its own cache.
     */
    public ColorFilter getMeetForegroundColorFilter() {
        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
            Log.d(LOG_TAG, "getMeetForegroundColorFilter(), tag value: {}", tagValue);
        }

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.MEET_NAV_FG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetForegroundColorFilter(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? meetForegroundDefault
                    : parseColorOrDefault(tagValue, meetForegroundCache);
        }

        if (colorValue != meetForegroundCache) {
            meetForegroundCache = colorValue;
            meetForegroundColorFilter = new LightingColorFilter(0xFF000000, colorValue);
        }

        return meetForegroundColorFilter;
    }

    /**
     * Without customization this returns the shared branding foreground filter itself, not a
     * filter built from navFgColorDefault; otherwise it resolves like getNavFgColor and caches in
     * navFgColorCache.
     */
    public ColorFilter getNavFgColorFilter() {

        if (!isNavCustomizeEnabled()) {
            return getBrandingForegroundColorFilter();
        }

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_FG, "");
        }

        Log.d(LOG_TAG, "getNavFgColor(), tag value: {}", tagValue);

        int colorValue;
        if (this.resolveAppearanceColor(NavColorType.CHAT_NAV_FG) != -1) {
            colorValue = resolveAppearanceColor(NavColorType.CHAT_NAV_FG);
            Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", tagValue);
        } else {
            colorValue = TextUtils.isEmpty(tagValue)
                    ? getBrandingForegroundColor()
                    : parseColorOrDefault(tagValue, navFgColorCache);
        }

        if (colorValue != navFgColorCache) {
            navFgColorCache = colorValue;
            navFgColorFilter = new LightingColorFilter(0xFF000000, colorValue);
        }

        return navFgColorFilter;
    }

    /**
     * Renders a selection badge in the branding color and redraws it only when that color changes.
     * On a density of 2.0, d becomes 1, giving an 88 by 88 px bitmap centred at 44 with radius 21
     * and stroke width 3.
     */
    public Drawable getSelectedDrawable() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BRANDING_COLOR, "");
        }

        Log.d(LOG_TAG, "getBrandingColor(), tag value: {}", tagValue);

        int colorValue = TextUtils.isEmpty(tagValue)
                ? brandingColorDefault
                : parseColorOrDefault(tagValue, selectedColorCache);

        if (colorValue != selectedColorCache) {
            selectedColorCache = colorValue;

            // Halving the density makes the 88-unit design coordinates mean 88 px at density 2.
            float density = UIDevice.getDensity(ApplicationDelegate.getContext()) / 2;
            int size = (int) (88.0f * density);

            Bitmap canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Starts fully transparent so that only the circle and check mark show.
            canvasBitmap.eraseColor(0);

            Canvas canvas = new Canvas(canvasBitmap);
            int center = (int) (44.0f * density);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            float outlineWidth = 3.0f * density;
            paint.setStrokeWidth(outlineWidth);
            paint.setColor(0xffffffff);
            float dw = (float) center;
            float dh = (float) center;
            float inRadius = 21.0f * density;
            // The white ring is stroked first, then the same circle is filled with the branding
            // color. The fill covers the inner half of the stroke, leaving a white rim 1.5 d wide
            // outside the colored disc.
            canvas.drawCircle(dw, dh, inRadius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorValue);
            canvas.drawCircle((float) center, (float) center, 21.0f * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outlineWidth);
            // The check mark is drawn last so it sits on top of the filled disc.
            paint.setColor(0xffffffff);
            // check mark strokes
            canvas.drawLine(34.0f * density, 42.0f * density, 44.0f * density, 53.0f * density, paint);
            canvas.drawLine(44.0f * density, 53.0f * density, 58.0f * density, 31.0f * density, paint);

            selectedDrawable = new BitmapDrawable(ApplicationDelegate.getContext().getResources(), canvasBitmap);
        }

        return selectedDrawable;
    }

    /**
     * Refreshes the map from the tag first, then looks up the caller's language rather than the
     * stored one; an empty or missing entry falls back to the R.string.Binder resource, not to
     * binderWordingDefault.
     */
    public String getBinderWording(String language) {
        loadBinderWording2();
        String wording = binderWording.get(language);
        if (TextUtils.isEmpty(wording)) {
            wording = ApplicationDelegate.getString(R.string.Binder);
        }
        return wording;
    }


    public String getBindersWording(String language) {
        loadBindersWording2();
        String wording = bindersWording.get(language);
        if (TextUtils.isEmpty(wording)) {
            wording = ApplicationDelegate.getString(R.string.Binders);
        }
        return wording;
    }

    public String getMeetWording(String language) {
        loadMeetWording2();
        String wording = meetWording.get(language);
        if (TextUtils.isEmpty(wording)) {
            wording = ApplicationDelegate.getString(R.string.Meet);
        }
        return wording;
    }

    /**
     * Uses the stored language and falls back to binderWordingDefault, which is null until
     * loadDefaultWording or setLanguage runs; getBrandingString relies on this.
     */
    private String resolveBinderWording() {
        String resolvedWording = null;

        if (binderWording.containsKey(language)) {
            resolvedWording = binderWording.get(language);
        }

        if (TextUtils.isEmpty(resolvedWording)) {
            resolvedWording = binderWordingDefault;
        }

        return resolvedWording;
    }

    private String resolveBindersWording() {
        String resolvedWording = null;

        if (bindersWording.containsKey(language)) {
            resolvedWording = bindersWording.get(language);
        }

        if (TextUtils.isEmpty(resolvedWording)) {
            resolvedWording = bindersWordingDefault;
        }

        return resolvedWording;
    }

    private String resolveMeetWording() {
        String resolvedWording = null;

        if (meetWording.containsKey(language)) {
            resolvedWording = meetWording.get(language);
        }

        if (TextUtils.isEmpty(resolvedWording)) {
            resolvedWording = meetWordingDefault;
        }

        return resolvedWording;
    }

    private String resolveMeetingWording() {
        String resolvedWording = null;

        if (meetingWording.containsKey(language)) {
            resolvedWording = meetingWording.get(language);
        }

        if (TextUtils.isEmpty(resolvedWording)) {
            resolvedWording = meetingWordingDefault;
        }

        return resolvedWording;
    }

    /**
     * The tag is reparsed only when it is non-empty and differs from the last parsed tag, or when
     * cleanup has marked wording dirty. An empty tag leaves the map as loaded from local storage.
     */
    private void loadBinderWording2() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BINDER_WORDING, "");
        }

        Log.d(LOG_TAG, "loadBinderWording(), tag value: {}", tagValue);

        if (!TextUtils.isEmpty(tagValue) && (!TextUtils.equals(tagValue, binderTagValue) || wordingDirty)) {
            //do not load if it's empty or not changed
            binderTagValue = tagValue;
            // The map is cleared before parsing, so locales missing from the new tag disappear. If
            // the JSON is malformed, the map stays empty but binderTagValue already records the
            // tag, so the same bad tag is not retried.
            binderWording.clear();
            try {
                JSONObject obj = new JSONObject(tagValue);
                Iterator<String> iter = obj.keys();
                if (iter != null) {
                    while (iter.hasNext()) {
                        String locale = iter.next();
                        String broadName = obj.optString(locale);
                        binderWording.put(locale, broadName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The map is written back to local storage on every call when it is non-empty, even if
        // nothing changed, so the next initialize can read it back through readLocalWording.
        if (!binderWording.isEmpty()) {
            JSONObject obj = new JSONObject(binderWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(PREF_KEY_WORDING_BINDER, obj.toString());
        }
    }

    /**
     * Same refresh and persist steps as loadBinderWording2, for the plural wording tag and map.
     */
    private void loadBindersWording2() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(BINDERS_WORDING, "");
        }

        Log.d(LOG_TAG, "loadBindersWording(), tag value: {}", tagValue);

        if (!TextUtils.isEmpty(tagValue) && (!TextUtils.equals(tagValue, bindersTagValue) || wordingDirty)) {
            //do not load if it's empty or not changed
            bindersTagValue = tagValue;
            bindersWording.clear();
            try {
                JSONObject obj = new JSONObject(tagValue);
                Iterator<String> iter = obj.keys();
                if (iter != null) {
                    while (iter.hasNext()) {
                        String locale = iter.next();
                        String broadName = obj.optString(locale);
                        bindersWording.put(locale, broadName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!bindersWording.isEmpty()) {
            JSONObject obj = new JSONObject(bindersWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(PREF_KEY_WORDING_BINDERS, obj.toString());
        }
    }

    /**
     * Same refresh and persist steps as loadBinderWording2, for the Meet wording tag and map.
     */
    private void loadMeetWording2() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(MEET_WORDING, "");
        }

        Log.d(LOG_TAG, "loadMeetWording(), tag value: {}", tagValue);

        if (!TextUtils.isEmpty(tagValue) && (!TextUtils.equals(tagValue, meetTagValue) || wordingDirty)) {
            //do not load if it's empty or not changed
            meetTagValue = tagValue;
            meetWording.clear();
            try {
                JSONObject obj = new JSONObject(tagValue);
                Iterator<String> iter = obj.keys();
                if (iter != null) {
                    while (iter.hasNext()) {
                        String locale = iter.next();
                        String broadName = obj.optString(locale);
                        meetWording.put(locale, broadName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!meetWording.isEmpty()) {
            JSONObject obj = new JSONObject(meetWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(PREF_KEY_WORDING_MEET, obj.toString());
        }
    }

    /**
     * Same refresh and persist steps as loadBinderWording2, for the Meeting wording tag and map.
     */
    private void loadMeetingWording2() {

        String tagValue = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            tagValue = brandingInteractor.getTagValue(MEETING_WORDING, "");
        }

        Log.d(LOG_TAG, "loadMeetingWording(), tag value: {}", tagValue);

        if (!TextUtils.isEmpty(tagValue) && (!TextUtils.equals(tagValue, meetingTagValue) || wordingDirty)) {
            //do not load if it's empty or not changed
            meetingTagValue = tagValue;
            meetingWording.clear();
            try {
                JSONObject obj = new JSONObject(tagValue);
                Iterator<String> iter = obj.keys();
                if (iter != null) {
                    while (iter.hasNext()) {
                        String locale = iter.next();
                        String broadName = obj.optString(locale);
                        meetingWording.put(locale, broadName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!meetingWording.isEmpty()) {
            JSONObject obj = new JSONObject(meetingWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(PREF_KEY_WORDING_MEETING, obj.toString());
        }
    }

    /**
     * Refreshes all four maps; the order does not matter, because each one touches only its own
     * tag, map and storage key.
     */
    private void loadAllWording() {
        loadBinderWording2();
        loadBindersWording2();
        loadMeetWording2();
        loadMeetingWording2();
    }

    // If color value is a 3-digit hex value, such as "#111",
    // it is expanded to a 6-digit hex value, such as "#111111",
    // then converted to a Color value
    private int parseColorOrDefault(String colorString, int defaultValue) {
        // Inputs that are not exactly four characters starting with "#", such as "#1a2b3c" or
        // named colors, go straight to Color.parseColor. For example, "#1a2" is expanded to
        // "#11aa22".
        try {
            if (!StringUtils.isEmpty(colorString) &&
                    colorString.startsWith("#") &&
                    colorString.length() == 4) {
                StringBuffer colorStringBuffer = new StringBuffer("#");
                colorStringBuffer.append(colorString.substring(1, 2));
                colorStringBuffer.append(colorString.substring(1, 2));
                colorStringBuffer.append(colorString.substring(2, 3));
                colorStringBuffer.append(colorString.substring(2, 3));
                colorStringBuffer.append(colorString.substring(3, 4));
                colorStringBuffer.append(colorString.substring(3, 4));
                return Color.parseColor(colorStringBuffer.toString());
            } else {
                return Color.parseColor(colorString);
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "parseColor: unknownColor {}", colorString, e);
        }
        return defaultValue;
    }

    /**
     * Strings without "{{" are returned unchanged, with no reload. For example, "Open {{Binder}}"
     * becomes "Open " followed by resolveBinderWording() for the stored language. The "{{Binder}}"
     * pattern cannot match inside "{{Binders}}", because the closing braces differ.
     */
    public String getBrandingString(String original) {
        String converted = original;
        if (original.indexOf("{{") > -1) {
            // After cleanup the maps are empty, so they are refilled from tags before
            // substitution. Clearing the flag afterwards lets later calls skip the reload.
            if (wordingDirty) {
                loadAllWording();
                wordingDirty = false;
            }
            // The replacement values must be non-null, because String.replace rejects null.
            // appName and the default words therefore need loadDefaultWording to have run, and the
            // resolve methods fall back to those defaults.
            converted = original
                    .replace("{{Binder}}", resolveBinderWording())
                    .replace("{{Binders}}", resolveBindersWording())
                    .replace("{{Meet}}", resolveMeetWording())
                    .replace("{{Meeting}}", resolveMeetingWording())
                    .replace("{{Belrazo}}", appName);
        }
        return converted;
    }

    /**
     * Keeps the interactor reference and only asks it to clean up. It sets wordingDirty so that
     * the next load reparses tags even when they match the last parsed value, because the maps
     * they would rebuild have just been cleared.
     */
    public void cleanup() {
        if (brandingInteractor != null) {
            brandingInteractor.cleanup();
        }

        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        wordingDirty = true;
    }
}
