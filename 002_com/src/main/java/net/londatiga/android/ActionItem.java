package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * Action item with an icon and a title.
 */
public class ActionItem implements Parcelable {
	private Drawable icon;
	private String title;
	private int actionId = -1;
	private int textColor;
	private int titleResId;

	/**
	 * Action id -1 with no title or icon. The text color still comes from the branding instance.
	 */
	public ActionItem() {
		this(-1, null, null);
	}

	/**
	 * @param actionId
	 *            Action id
	 * @param title
	 *            Action title
	 * @param icon
	 *            {@link Drawable} action icon
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
		this.textColor = OrgBranding.getInstance().getBrandingColor();
	}

	public ActionItem(int actionId, int titleResId) {
		this(actionId, titleResId, OrgBranding.getInstance().getBrandingColor());
	}

	/**
	 * The delegated constructor sets the branding color first. This constructor then replaces it
	 * with the given textColor.
	 */
	public ActionItem(int actionId, int titleResId, int textColor) {
		this(actionId, null, null);
		this.titleResId = titleResId;
		this.textColor = textColor;
	}

	/**
	 * Reads in the same order writeToParcel writes: title resource id, then action id. Fields it
	 * does not read keep Java defaults, so title and icon are null and textColor is 0.
	 */
	public ActionItem(Parcel source) {
		this.titleResId = source.readInt();
		this.actionId = source.readInt();
	}

	/**
	 * Get action title
	 * 
	 * @return action title
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Get action id
	 * 
	 * @return Action id
	 */
	public int getActionId() {
		return this.actionId;
	}

	public int getTitleResId() {
		return this.titleResId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Only the title resource id and the action id are parcelled.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.titleResId);
		dest.writeInt(this.actionId);
	}

	public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>() {
		public ActionItem createFromParcel(Parcel source) {
			return new ActionItem(source);
		}

		public ActionItem[] newArray(int size) {
			return new ActionItem[size];
		}
	};
}
