// Stand-in for the host platform: permissions read from the seed data.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    /** Whether the user holds the permission item on the entity in the app, in any org. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() || !result.getHasPermOrgs().isEmpty();
    }

    /** 1 when the user holds the permission item on the entity of the app in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** Whether the user may add new objects of the entity in the app (permission item "new"). */
    public static boolean hasNewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, "new");
    }

    /** The orgs where the user holds any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(Store.get().permittedOrgs(userId, null, null, null));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(Store.get().permittedOrgs(userId, appId, entityNum, permItemId));
    }
}
