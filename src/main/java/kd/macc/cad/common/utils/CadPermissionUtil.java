package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限校验
 **/
public class CadPermissionUtil {

    /**
     * Whether the user holds the permission item on the entity of the app in the org; the org
     * comes as an id, or (isOrgList) as the JSON list of ids a list caches, of which the first counts.
     */
    public static boolean check(long userId, String org, Boolean isOrgList, String appId, String entityId, String permItemId) {
        // A blank org always means no permission.
        if (CadEmptyUtils.isEmpty(org)) {
            return false;
        }
        String orgId = org;
        if (Boolean.TRUE.equals(isOrgList)) {
            List<?> orgIds = SerializationUtils.fromJsonString(org, List.class);
            if (orgIds == null || orgIds.isEmpty()) {
                return false;
            }
            // Only the first org of the list is checked; the rest are ignored.
            orgId = String.valueOf(orgIds.get(0));
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        // Permission on all orgs passes without looking at the id at all.
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(Long.valueOf(orgId));
    }
}
