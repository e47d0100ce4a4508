package kd.macc.aca.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限项校验
 **/
public class PermItemCheckHelper {

    /**
     * Whether the current user holds the permission item on the entity in the org.
     */
    public static boolean isPerm(String entityId, String permItemId, Long orgId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, entityId, permItemId);
        // All-org permission passes for any orgId. Otherwise the org must be among the permitted
        // orgs.
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }
}
