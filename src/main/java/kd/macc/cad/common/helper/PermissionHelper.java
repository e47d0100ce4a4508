package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限
 **/
public class PermissionHelper {

    /**
     * The orgs in which the user holds the permission item on the entity (any app); null when it
     * holds it in every org.
     */
    public static List<Long> getUserPermOrgs(long userId, String entityId, String permItemId) {
        // A null app looks the permission up across apps.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, null, entityId, permItemId);
        // Null stands for every org, so callers must check for null before using the list. An
        // empty list means no org.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
