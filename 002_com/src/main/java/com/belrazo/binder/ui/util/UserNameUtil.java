/*
 * Builds display names, initials and pinyin-based sort keys for users, binder members and session
 * roster entries. The name getters walk fixed fallback chains over first name, last name, full
 * name and email. Team members answer with their team name instead. Some getters end in the
 * lower-cased localized "member" string, while others end in "". The initials logic treats ASCII
 * letters, CJK ideographs (U+4E00–U+9FA5) and other characters differently. The pinyin helpers
 * share one static output format, configured in the static block.
 */
package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang3.StringUtils;

public class UserNameUtil {
    /**
     * Used with find(), so a single ideograph anywhere in the input counts as a match.
     */
    private static Pattern CHINESE_PATTERN = Pattern.compile("[\u4e00-\u9fa5]+");
    private static final String TAG = "UserNameUtil";

    private UserNameUtil() {
    }

    /**
     * get actor first name from user object.
     *
     * @param user user object to get name
     * @return The first name of the actor
     */
    public static String getActorFirstName(UserObject user) {
        // The order is: team name for a team member, then first name, last name, full name, email,
        // and finally the localized member word. Only the team branch can return an empty value.
        if (user == null) {
            return "";
        }
        //team case
        if (user instanceof BinderMember) {
            BinderMember member = (BinderMember) user;
            if (member.isTeam()) {
                return member.getTeamName();
            }
        }

        String fullname = user.getFirstName();
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getLastName();
        }
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getName();
        }
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getEmail();
        }
        if (StringUtils.isEmpty(fullname)) {
            // The fallback comes from a string resource, so it follows the current locale.
            fullname = ApplicationDelegate.getString(R.string.Member).toLowerCase();
        }

        return fullname;
    }

    /**
     * Prefers the full name over the first name. There is no team check here, so a BinderMember
     * passed with static type UserObject is named as a person, not as a team.
     */
    public static String getActorFullName(UserObject user) {
        if (user == null) {
            return "";
        }
        String fullname = user.getName();
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getFirstName();
        }
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getLastName();
        }
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getEmail();
        }
        if (fullname == null || TextUtils.isEmpty(fullname)) {
            fullname = ApplicationDelegate.getString(R.string.Member).toLowerCase();
        }

        return fullname;
    }

    /**
     * Tested after toUpperCase, so a match means the first character is an ASCII letter in either
     * case.
     */
    private static Pattern UPPER_CASE_PATTERN = Pattern.compile("[A-Z]");
    private static final Pattern DIGIT_PATTERN = Pattern.compile("[0-9]");

    /**
     * get initials from user object.
     *
     * @param user user object to get initials
     * @return The initials of the user. return "#" if user object is null
     */
    public static String getInitials(UserObject user) {
        if (user == null) {
            return "#";
        }

        String initialsAvatar = null;
        String firstname = user.getFirstName();
        String lastname = user.getLastName();
        if (StringUtils.isEmpty(firstname) && StringUtils.isEmpty(lastname)) {
            String fullname = user.getName();
            if (!StringUtils.isEmpty(fullname)) {
                initialsAvatar = getInitials(fullname, null);
            } else {
                initialsAvatar = getInitials(user.getEmail(), null);
            }
        } else {
            initialsAvatar = getInitials(firstname, lastname);
        }

        return initialsAvatar;
    }

    /**
     * Unlike the UserObject overload, roster entries skip the full name and go straight to the
     * email.
     */
    public static String getInitials(SessionRoster roster) {
        if (roster == null) {
            return "#";
        }

        String initialsAvatar = null;
        String firstname = roster.getFirstName();
        String lastname = roster.getLastName();
        if (StringUtils.isEmpty(firstname) && StringUtils.isEmpty(lastname)) {
            initialsAvatar = getInitials(roster.getEmail(), null);
        } else {
            initialsAvatar = getInitials(firstname, lastname);
        }

        return initialsAvatar;
    }

    /**
     * Each non-empty part normally contributes its upper-cased first character, so ("john",
     * "smith") gives "JS". CJK parts are kept whole instead: ("明", null) gives "明", and ("明", "王")
     * gives "王".
     */
    public static String getInitials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            String firstInitial = firstName.substring(0, 1).toUpperCase();
            if (UPPER_CASE_PATTERN.matcher(firstInitial).find()) {
                sb.append(firstInitial);
            } else {
                if (CHINESE_PATTERN.matcher(firstInitial).find()) {
                    // A Chinese first name is emitted whole only when there is no last name;
                    // otherwise it contributes nothing.
                    if (com.belrazo.binder.ui.util.StringUtils.isEmpty(lastName)) {
                        sb.append(firstName);
                    }
                } else {
                    // Both branches append the same character, so any other first character is
                    // kept upper-cased.
                    if (DIGIT_PATTERN.matcher(firstInitial).find()) {
                        sb.append(firstInitial);
                    } else {
                        sb.append(firstInitial);
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(lastName)) {
            String lastInitial = lastName.substring(0, 1).toUpperCase();
            if (UPPER_CASE_PATTERN.matcher(lastInitial).find()) {
                sb.append(lastInitial);
            } else {
                if (CHINESE_PATTERN.matcher(lastInitial).find()) {
                    // A Chinese last name discards what the first name added; for example, ("Amy",
                    // "王") gives "王".
                    sb = new StringBuilder();
                    sb.append(lastName);
                } else {
                    if (DIGIT_PATTERN.matcher(lastInitial).find()) {
                        sb.append(lastInitial);
                    } else {
                        sb.append(lastInitial);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns "" as soon as a used part starts with something other than A–Z after upper-casing,
     * so "Émile" gives "". The full name is used only when both first and last names are empty.
     * With an empty first name and the last name "lee", the result is "L".
     */
    public static String getEnglishInitials(@NonNull UserObject user) {
        StringBuilder sb = new StringBuilder();
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        String name;
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            name = user.getName();
        } else {
            name = firstName;
        }
        if (!TextUtils.isEmpty(name)) {
            String firstInitial = name.substring(0, 1).toUpperCase();
            if (UPPER_CASE_PATTERN.matcher(firstInitial).find()) {
                sb.append(firstInitial);
            } else {
                return "";
            }
        }
        if (!TextUtils.isEmpty(lastName)) {
            String lastInitial = lastName.substring(0, 1).toUpperCase();
            if (UPPER_CASE_PATTERN.matcher(lastInitial).find()) {
                sb.append(lastInitial);
            } else {
                return "";
            }
        }
        return sb.toString();
    }

    /**
     * Pinyin format
     */
    private static HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();

    static {
        // Runs once at class load. The format gives upper-case readings without tone marks and
        // writes ü as the Unicode character, so results[0] can be used directly as a sort key.
        PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    }

    /**
     * Use first character of pinyin from Chinese name to sort Chinese name sorting case-insensitive
     *
     * @param name Chinese name
     */
    public static String getChineseSortLetters(String name) {
        // Returns the upper-cased first pinyin letter of the first Chinese character found in the
        // trimmed name, skipping other characters, so "Li 王" gives "W". It returns "#" for an
        // empty name, a name with no Chinese character, or a format error.
        if (StringUtils.isEmpty(name))
            return "#";
        char[] chars = name.trim().toCharArray();
        try {
            for (int i = 0; i < chars.length; i++) {
                //match Chinese
                if (CHINESE_PATTERN.matcher(Character.toString(chars[i])).find()) {
                    // Characters with several readings return several entries, and only the first
                    // is used. A null or empty result moves on to the next character.
                    String[] results = PinyinHelper
                            .toHanyuPinyinStringArray(chars[i], PINYIN_FORMAT);
                    if (results == null || results.length == 0) {
                        continue;
                    } else {
                        return String.valueOf(Character
                                .toUpperCase(results[0].charAt(0)));
                    }
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            return "#";
        }
        return "#";
    }

    /**
     * use pinyin of name to sort
     */
    public static String getSortString(String name) {
        // The name must not be null. Each Chinese character is replaced by its first reading and
        // other characters are kept, so "王a" gives "WANGa". Characters with no reading are
        // dropped, and a format error returns what was built so far.
        char[] chars = name.trim().toCharArray();

        StringBuilder sb = new StringBuilder();
        try {
            for (char aChar : chars) {
                String pinyinStr = Character.toString(aChar);
                // Same range as CHINESE_PATTERN, but it is matched against a single-character
                // string.
                if (pinyinStr.matches("[\\u4E00-\\u9FA5]+")) {
                    String[] results = PinyinHelper.toHanyuPinyinStringArray(aChar,
                            PINYIN_FORMAT);
                    if (results == null || results.length == 0) {
                        continue;
                    } else {
                        sb.append(results[0]);
                    }
                } else {
                    sb.append(aChar);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * check if start with chinese
     */
    public static boolean isStartWithChinese(String name) {
        // Leading whitespace is trimmed before the first character is tested, so " 王" counts as
        // starting with Chinese.
        if (StringUtils.isEmpty(name) || name.trim().isEmpty())
            return false;
        String character = name.trim().substring(0, 1);
        if (character.matches("[\\u4E00-\\u9FA5]+")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get displayed name.
     */
    public static String getDisplayName(BinderMember member) {
        // Teams and orgs show their team name. Otherwise the name, then the email, is used, and ""
        // is returned rather than the localized fallback used by getActorFullName.
        if (member == null) {
            return "";
        }
        //team case
        if (member.isTeam() || member.isOrg()) {
            return member.getTeamName();
        }
        String fullname = member.getName();
        //only support name and email
        if (StringUtils.isEmpty(fullname)) {
            fullname = member.getEmail();
        }
        if (StringUtils.isEmpty(fullname)) {
            return "";
        }
        return fullname;
    }

    /**
     * get first name.
     */
    public static String getFirstName(SessionRoster roster) {
        // The fallback is first name, then last name, then full name. The email is never used, and
        // "" is returned when all are empty.
        if (roster == null) {
            return "";
        }

        String fullname = roster.getFirstName();
        if (StringUtils.isEmpty(fullname)) {
            fullname = roster.getLastName();
        }
        if (StringUtils.isEmpty(fullname)) {
            fullname = roster.getName();
        }
        if (StringUtils.isEmpty(fullname)) {
            return "";
        }

        return fullname;
    }

    /**
     * get first name.
     */
    public static String getFirstName(UserObject user) {
        // Same chain as the roster overload: first, last, then full name, else "".
        if (user == null) {
            return "";
        }

        String fullname = user.getFirstName();
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getLastName();
        }
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getName();
        }
        if (StringUtils.isEmpty(fullname)) {
            return "";
        }

        return fullname;
    }


    /**
     * get display name.
     */
    public static String getDisplayName(UserObject user) {
        // The runtime instanceof check sends BinderMember instances to the member overload, so
        // team and org names apply even when the caller holds a UserObject.
        if (user == null) {
            return "";
        }
        //Team case
        if (user instanceof BinderMember) {
            return getDisplayName((BinderMember) user);
        }
        String fullname = user.getName();
        if (StringUtils.isEmpty(fullname)) {
            fullname = user.getEmail();
        }
        if (StringUtils.isEmpty(fullname)) {
            return "";
        }
        
        return fullname;
    }

    /**
     * get actor full name from user object
     */
    public static String getActorFullName(BinderMember user) {
        // Only isTeam switches to the team name, not isOrg. The cast below selects the UserObject
        // overload, which avoids calling this method again.
        if (user == null) {
            return "";
        }
        //team case
        if (user.isTeam()) {
            return user.getTeamName();
        }
        return getActorFullName((UserObject) user);
    }

    /**
     * True when any CJK ideograph appears anywhere in the string; str must not be null.
     */
    public static boolean isChineseString(String str) {
        if (CHINESE_PATTERN.matcher(str).find()) {
            return true;
        }
        return false;
    }

    /**
     * get actor full name from feed object
     *
     * @param feed feed object to get name
     * @return The full name of the feed actor
     */
    public static String getActorFullNameFromFeed(BinderFeed feed) {
        // A missing feed or actor is logged as a warning and yields "".
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            return "";
        }
        BinderMember actor = feed.getActor();
        if (actor == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
            return "";
        }
        // The cast selects the UserObject overload, so a team actor is named through the person
        // fallback chain, not by its team name.
        return getActorFullName((UserObject) actor);
    }

    /**
     * Returns "" when the feed or its affected user is missing; otherwise it returns that user's
     * full name.
     */
    public static String getEffectedActorFullNameFromFeed(BinderFeed feed) {
        String str = "";
        if (feed != null) {
            if (feed.getEffectedUser() != null) {
                str = getActorFullName(feed.getEffectedUser());
            }
        }
        return str;
    }
}
