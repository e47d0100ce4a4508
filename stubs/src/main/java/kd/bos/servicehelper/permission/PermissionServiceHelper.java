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

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(Store.get().permittedOrgs(userId, appId, entityNum, permItemId));
    }
}
