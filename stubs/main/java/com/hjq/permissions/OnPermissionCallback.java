// Replacement for XXPermissions' callback (no registry serves XXPermissions): gets the
// permissions that are granted, and whether all that were asked for are.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);
}
