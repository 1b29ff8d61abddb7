/*
 * Wraps one payload of varying type (ContactProfile, SimpleContact, UserProfile, MemberItem or
 * BinderGroup). It answers display name, sort name, label, avatar URIs and identity by checking
 * the payload's runtime type, and falls back to toString for other types. Static helpers turn
 * names into initials, mapping a leading Chinese character to its uppercase pinyin initial through
 * pinyin4j and using "#" for an empty part. Equality compares groups and registered users by id
 * and everything else by a case-insensitive label, and hashCode folds label case the same way.
 */
package com.belrazo.binder.contacts;

import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.SimpleContact;
import com.belrazo.binder.board.UserProfile;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactItem<T> implements Cloneable {

    /**
     * Payload that every type-dispatching getter inspects with instanceof; null makes most of them
     * return "", null or false.
     */
    private T data;
    private boolean selected;
    private String sortKey;
    private BinderTypes.EmailContactState contactType = BinderTypes.EmailContactState.EMAIL_CONTACT_UNREGISTERED;
    /**
     * Starts empty; getLabelText reads only the first entry.
     */
    private List<Label> labels;
    /**
     * When non-null, getLabel returns this ahead of anything derived from data; ContactCache
     * stores the cursor's name column here.
     */
    private String customName;
    /**
     * Kind 5 is the only value for which getChildren returns a list; ContactCache marks its phone
     * entries 1.
     */
    private int kind = 0;
    private String group;

    /**
     * Range U+4E00 to U+9FA5 of CJK unified ideographs; callers match it against single
     * characters.
     */
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");
    /**
     * One ASCII capital; callers uppercase the character first, so "a" becomes "A" and matches,
     * while digits and symbols do not.
     */
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]");
	/**
	 * One static format shared by every instance; each constructor call re-applies the same three
	 * settings to it.
	 */
	private static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
    private List<ContactItem<T>> children;

    public ContactItem(){
        this(null);
    }

    public ContactItem(T data) {
        super();
        labels = new ArrayList<ContactItem.Label>();
        setData(data);
        // Uppercase, toneless output means a reading's first character is already the capital
        // letter getPinyinInitial returns.
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    }

    public boolean isGroupItem() {
        if (data == null)
            return false;
        if (data instanceof BinderGroup)
            return true;
        return false;
    }

    /**
     * Falls back from display name to email to the localized "Unknown"; a null contact gives "",
     * unlike nameOfEntry, which gives "Unknown".
     */
    public static String nameOfContact(ContactProfile contact) {
        if (contact == null)
            return "";
        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = contact.getEmailAddress();

        if (TextUtils.isEmpty(name))
            name = ApplicationDelegate.getString(R.string.Unknown);

        return name;
    }

    /**
     * For a team-board user the full name is returned as is, with no email or empty-string
     * fallback.
     */
    public static String nameOfUser(UserProfile user) {
        if (user == null)
            return "";

        if (user.isTeamBoard())
            return user.getFullName();

        String name = user.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = user.getUserEmail();
        if (TextUtils.isEmpty(name))
            name = "";

        return name;
    }

    public static String nameOfEntry(MemberItem member) {
        if (member == null)
            return ApplicationDelegate.getString(R.string.Unknown);
        String name = member.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = member.getEmail();
        if (TextUtils.isEmpty(name))
            name = ApplicationDelegate.getString(R.string.Unknown);
        return name;
    }

    public static String initialsOfUser(UserProfile user) {
        if (user == null)
            return null;
        String givenName = user.getDisplayName();
        String familyName = user.getNickname();
        if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName))
            return buildInitials(user.getUserEmail(), null);

        return buildInitials(givenName, familyName);
    }

    /**
     * Nickname is the first part and organization name the second; if both are empty, the email
     * alone is used.
     */
    public static String initialsOfContact(ContactProfile contact) {
        if (contact == null)
            return null;
        String givenName = contact.getNickName();
        String familyName = contact.getOrgName();
        if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName))
            return buildInitials(contact.getEmailAddress(), null);

        return buildInitials(givenName, familyName);
    }

    public static String groupNameOf(BinderGroup group) {
        if (group == null)
            return null;
        return group.getGroupName();
    }

    public static String initialsOfPair(BoardItem2 pair) {
        if (pair == null)
            return null;
        // BoardItem2 reads its user record's first name as getOwnerPhone, the last name as
        // getOwnerTitle and the email as getOwnerEmail.
        String firstName = pair.getOwnerPhone();
        String lastName = pair.getOwnerTitle();
        // The email fallback yields one letter plus "#" for the missing second part.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return buildInitials(pair.getOwnerEmail(), null);
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    /**
     * Each part adds at most one character: its first letter uppercased if A-Z, the pinyin initial
     * if Chinese, nothing for any other character, and "#" if the part is null or empty. For
     * example, ("anna", null) gives "A#", and ("1ab", "bo") gives just "B", because "1" adds
     * nothing.
     */
    public static String buildInitials(String first, String last){
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            // The isEmpty check above guarantees at least one character for substring.
            String f = first.substring(0, 1).toUpperCase();
            Matcher matcher = upperCasePattern.matcher(f);
            if(matcher.find()){
                initials.append(f);
            }else{
                matcher = chinesePattern.matcher(f);
                if (matcher.find()) {
                    String ret = ContactItem.getPinyinInitial(f);
                    initials.append(ret);
                }
            }

        } else {
            initials.append('#');
        }

        if (!TextUtils.isEmpty(last)) {
            String l = last.substring(0, 1).toUpperCase();
            Matcher matcher = upperCasePattern.matcher(l);
            if(matcher.find()){
                initials.append(l);
            }else{
                matcher = chinesePattern.matcher(l);
                if (matcher.find()) {
                    String ret = ContactItem.getPinyinInitial(l);
                    initials.append(ret);
                }
            }
        } else {
            initials.append('#');
        }
        return initials.toString();
    }

    /**
     * Owner id is the first part and email the second; when both are empty the branch passes the
     * empty email, so the result is "##".
     */
    public static String initialsOfEntry(MemberItem entry) {
        if (entry == null)
            return null;
        String givenName = entry.getOwnerId();
        String familyName = entry.getEmail();
        if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName))
            return buildInitials(entry.getEmail(), null);

        return buildInitials(givenName, familyName);
    }

    /**
     * Trims the input and scans it for the first Chinese character that has a reading, returning
     * the uppercased first letter of that character's first listed reading. Non-Chinese characters
     * are skipped, not used, so "ab" gives "#". The result is also "#" for null or empty input and
     * when the format is rejected.
     */
    public static String getPinyinInitial(String chinese) {
        if (TextUtils.isEmpty(chinese))
            return "#";

        chinese = chinese.trim();
        char[] input = chinese.toCharArray();

        try {

            // Initial of the first Chinese character that has a pinyin reading
            for(int i =0;i<input.length;i++){
                Matcher matcher = chinesePattern.matcher(Character.toString(input[i]));
                if (matcher.find()) {
                    String[] output = PinyinHelper.toHanyuPinyinStringArray(input[i], pinyinFormat);
                    // A character in the range can still have no reading, in which case the scan
                    // moves on.
                    if (output != null && output.length != 0) {
                        return String.valueOf(Character
                                .toUpperCase(output[0].charAt(0)));
                    }
                }
            }
            return "#";
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            return "#";
        }
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Display-oriented name. For a BinderGroup it returns the group name, which may be null; for
     * an unlisted payload type it returns toString.
     */
    public String getName() {
        if (data == null)
            return "";

        if (data instanceof ContactProfile) {
            return nameOfContact((ContactProfile) data);
        } else if (data instanceof SimpleContact) {
            return ((SimpleContact) data).getName();
        } else if (data instanceof UserProfile) {
            return nameOfUser((UserProfile) data);
        } else if (data instanceof MemberItem) {
            return nameOfEntry((MemberItem) data);
        } else if (data instanceof BinderGroup) {
            return groupNameOf((BinderGroup) data);
        }
        return data.toString();
    }

    /**
     * Sort-oriented name with different precedence from getName. A contact tries nickname first, a
     * user tries display name then nickname, and a member tries owner id first. Each of these ends
     * in "" rather than "Unknown".
     */
    public String getSortName() {
        if (data == null) {
            return "";
        }
        if (data instanceof ContactProfile) {
            return fallbackNameOfContact((ContactProfile) data);
        } else if (data instanceof SimpleContact) {
            return ((SimpleContact) data).getName();
        } else if (data instanceof UserProfile) {
            return fallbackNameOfUser((UserProfile) data);
        } else if (data instanceof MemberItem) {
            return fallbackNameOfEntry((MemberItem) data);
        } else if (data instanceof BinderGroup) {
            return groupNameOf((BinderGroup) data);
        }
        return data.toString();
    }

    /**
     * Order tried: owner id, email, display name, then "".
     */
    private static String fallbackNameOfEntry(MemberItem member) {
        if (member == null)
            return "";
        String name = member.getOwnerId();
        if (TextUtils.isEmpty(name))
            name = member.getEmail();
        if (TextUtils.isEmpty(name))
            name = member.getEmail();
        if (TextUtils.isEmpty(name))
            name = member.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = "";
        return name;
    }

    /**
     * Order tried: display name, nickname, email, then "".
     */
    private static String fallbackNameOfUser(UserProfile user) {
        if (user == null)
            return "";
        String name = user.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = user.getNickname();
        if (TextUtils.isEmpty(name))
            name = user.getUserEmail();
        if (TextUtils.isEmpty(name))
            name = user.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = "";
        return name;
    }

    /**
     * Order tried: nickname, organization name, email, display name, then "".
     */
    private static String fallbackNameOfContact(ContactProfile contact) {
        if (contact == null)
            return "";

        String name = contact.getNickName();
        if (TextUtils.isEmpty(name))
            name = contact.getOrgName();
        if (TextUtils.isEmpty(name))
            name = contact.getEmailAddress();
        if (TextUtils.isEmpty(name))
            name = contact.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = "";
        return name;
    }

    /**
     * Small avatar variant; null for SimpleContact, BinderGroup and other types.
     */
    public URI getUri() {
        if (data == null)
            return null;
        if (data instanceof ContactProfile) {
            return ((ContactProfile) data).getSmallAvatarUri();
        } else if (data instanceof UserProfile) {
            return ((UserProfile) data).getProfileImageUri();
        } else if (data instanceof MemberItem) {
            return ((MemberItem) data).getPictureUri();
        }
        return null;
    }

    /**
     * Larger avatar variant for the same three payload types as getUri; null for the rest.
     */
    public URI getAvatarUri() {
        if (data == null)
            return null;

        if (data instanceof ContactProfile) {
            return ((ContactProfile) data).getMediumAvatarUri();
        } else if (data instanceof UserProfile) {
            return ((UserProfile) data).getProfileImage2xUri();
        } else if (data instanceof MemberItem) {
            return ((MemberItem) data).getThumbnailUri();
        }
        return null;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns null only when there is no custom name and no data; equals and hashCode use this
     * value as their primary key.
     */
    public String getLabel() {
        if (customName != null)
            return customName;
        if (data == null)
            return null;
        if (data instanceof ContactProfile) {
            return ((ContactProfile) data).getEmailAddress();
        } else if (data instanceof SimpleContact) {
            return ((SimpleContact) data).getLabel();
        } else if (data instanceof UserProfile) {
            return ((UserProfile) data).getUserEmail();
        } else if (data instanceof MemberItem) {
            return ((MemberItem) data).getEmail();
        }
        return data.toString();
    }

    /**
     * A phone number is available only for ContactProfile payloads.
     */
    public String getFirstLabel() {
        if (data instanceof ContactProfile) {
            return ((ContactProfile) data).getPhone();
        }
        return null;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public String getLabelText() {
        Label label;
        if (labels != null && !labels.isEmpty() && (label = labels.get(0)) != null
                && !TextUtils.isEmpty(label.text)) {
            return label.text;
        }
        return "";
    }

    /**
     * Created lazily on first call for kind 5 and reused afterwards; any other kind returns null,
     * so callers must check.
     */
    public List<ContactItem<T>> getChildren() {
        if ( kind == 5) {
            if (children == null)
                children = new ArrayList<ContactItem<T>>();
            return children;
        }
        return null;
    }

    public boolean isPrimary() {
        if (data == null)
            return false;
        if (data instanceof ContactProfile) {
            return ((ContactProfile) data).matchesCurrentUser();
        } else if (data instanceof UserProfile) {
            return ((UserProfile) data).isSelf();
        } else if (data instanceof MemberItem) {
            return ((MemberItem) data).matchesQuery();
        }
        return false;
    }

    /**
     * True only for a UserProfile whose isTeamBoard is set; equals relies on this to cast data to
     * UserProfile.
     */
    public boolean isRegisteredUser() {
        if (data instanceof UserProfile) {
            return ((UserProfile) data).isTeamBoard();
        }
        return false;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Tie-breaker that equals and hashCode consult only when getLabel is null or empty.
     */
    public String getSecondarySortKey() {
        if (data == null)
            return null;
        if (data instanceof ContactProfile) {
            return ((ContactProfile) data).getDisplayName();
        } else if (data instanceof UserProfile) {
            return ((UserProfile) data).getUserId();
        } else if (data instanceof MemberItem) {
            return ((MemberItem) data).getDisplayName();
        }
        return null;
    }

    /**
     * Object.clone is shallow, so the copy shares data, labels and children with the original.
     * Because the class implements Cloneable, super.clone does not throw here.
     */
    @Override
    public Object clone() {
        ContactItem<T> o = null;
        try {
            o = (ContactItem<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public static class Label {
        public String text;
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Stores the value verbatim; nothing in this class derives sortKey.
     */
    public void setSortKeyValue(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof ContactItem))
            return false;

        if (((ContactItem<T>) o).isGroupItem()) {
            if (isGroupItem())
                return ((BinderGroup) ((ContactItem<T>)o).getData()).getGroupId().equals(((BinderGroup) data).getGroupId());
            else if(isRegisteredUser()){
                return ((BinderGroup) ((ContactItem<T>)o).getData()).getGroupId().equals( ((UserProfile) data).getUserId());
            }
            return false;
        } else if (((ContactItem<T>) o).isRegisteredUser()) {
            if (isGroupItem())
                return ((UserProfile) ((ContactItem<T>)o).getData()).getUserId().equals(((BinderGroup) data).getGroupId());
            else if (isRegisteredUser())
                return ((UserProfile) ((ContactItem<T>)o).getData()).getUserId().equals(((UserProfile) data).getUserId());

            return false;

        } else {
            ContactItem<T> other = (ContactItem<T>) o;
            String aySortKey = getLabel();
            String byJavaSortKey = other.getLabel();
            String aySortKey2 = null;
            String byJavaSortKey2 = null;
            if (TextUtils.isEmpty(aySortKey)){
                aySortKey2 = getSecondarySortKey();
            }
            if (TextUtils.isEmpty(byJavaSortKey)){
                byJavaSortKey2 = other.getSecondarySortKey();
            }

            // The null-safe comparison treats two null labels as equal but a null and an empty
            // label as different.
            if (aySortKey != null ? !aySortKey.equalsIgnoreCase(byJavaSortKey) : byJavaSortKey != null)
                return false;
            if (aySortKey2 != null ? !aySortKey2.equals(byJavaSortKey2) : byJavaSortKey2 != null)
                return false;

            return true;
        }
    }

    @Override
    public int hashCode() {
        String aySortKey = getLabel();
        String aySortKey2 = null;
        if (TextUtils.isEmpty(aySortKey)) // it could happen if name is empty
            aySortKey2 = getSecondarySortKey();

        int result = aySortKey != null ? caseInsensitiveHash(aySortKey) : 0;
        result = 31 * result + (aySortKey2 != null ? aySortKey2.hashCode() : 0);

        return result;
    }

    /**
     * Same 31-multiplier recurrence as String.hashCode, but over characters folded through upper
     * then lower case. For example, "Ab" and "aB" both hash to 31*97+98 = 3105.
     */
    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        return h;
    }

}
