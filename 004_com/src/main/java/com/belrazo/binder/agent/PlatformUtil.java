package com.belrazo.binder.agent;

import com.belrazo.binder.board.FileEntry;
import com.belrazo.binder.board.BinderTypes;

public class PlatformUtil {

    /**
     * Only these four versions count as Windows. A null entry gives false.
     */
    public static boolean isWindows(FileEntry entry) {
        if ( entry == null ) return false;

        BinderTypes.OsType os = entry.getOsType();
        if ( os == BinderTypes.OsType.OS_TYPE_WINDOWS_7 ||
             os == BinderTypes.OsType.OS_TYPE_WINDOWS_8 ||
             os == BinderTypes.OsType.OS_TYPE_WINDOWS_VISTA ||
             os == BinderTypes.OsType.OS_TYPE_WINDOWS_XP ) {
            return true;
        }

        return false;
    }

    /**
     * A null entry gives false.
     */
    public static boolean isMac(FileEntry entry) {
        if ( entry == null ) return false;

        BinderTypes.OsType os = entry.getOsType();
        if ( os == BinderTypes.OsType.OS_TYPE_MAC ) {
            return true;
        }

        return false;
    }
}
