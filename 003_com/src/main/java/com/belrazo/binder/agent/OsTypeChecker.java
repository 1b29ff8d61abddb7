/*
 * Classifies a GroupItem by its OS type; a null item counts as neither Windows nor Mac.
 */
package com.belrazo.binder.agent;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.GroupItem;

public class OsTypeChecker {

	/**
	 * Only the XP, Vista, 7 and 8 types match; every other type returns false.
	 */
	public static boolean isWindows(GroupItem fileItem) {
		if (fileItem == null) {
			return false;
		}

		BinderTypes.OsType type = fileItem.getType();
		if(type == BinderTypes.OsType.OS_TYPE_WINDOWS_7
			|| type == BinderTypes.OsType.OS_TYPE_WINDOWS_8
			|| type == BinderTypes.OsType.OS_TYPE_WINDOWS_VISTA
				|| type == BinderTypes.OsType.OS_TYPE_WINDOWS_XP) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMac(GroupItem fileItem) {
		if(fileItem == null) {
			return false;
		}

		if(fileItem.getType() == BinderTypes.OsType.OS_TYPE_MAC) {
			return true;
		} else {
			return false;
		}
	}

}
