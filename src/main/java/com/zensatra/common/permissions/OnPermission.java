/*
 * Callback from XXPermissions, called when the request ends, with the granted list or, if nothing
 * was granted, the denied list.
 */
package com.zensatra.common.permissions;

import java.util.List;

public interface OnPermission {
    /**
     * Some permissions are granted; isAll: every one asked for.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * None is granted; quick: the system will no longer ask for some of them.
     */
    void noPermission(List<String> denied, boolean quick);
}
