package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织
 **/
public class OrgHelper {

    /** 查看权限 */
    private static final String PERM_VIEW = "47150e89000000ac";

    /** 核算职能 */
    private static final String FUNC_ACCOUNTING = "10";

    /**
     * The accounting orgs in which the current user may view the entity in the app.
     */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        // Uses the view permission item.
        return getHasPermAccountOrgIdsByPermItem(entityId, appId, PERM_VIEW);
    }

    /**
     * The accounting orgs in which the current user holds the permission item on the entity in
     * the app.
     */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appId, String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        List<Long> orgIds = new ArrayList<>();
        if (permOrgs.hasAllOrgPerm()) {
            // With all-org permission every org in bos_org is tested, one function check per org.
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
                orgIds.add(org.getLong("id"));
            }
        } else {
            // Otherwise only the orgs the user is permitted in are tested.
            orgIds.addAll(permOrgs.getHasPermOrgs());
        }
        List<Long> accountOrgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            // Keeps only orgs that carry the accounting function, in the order they were tested.
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, FUNC_ACCOUNTING)) {
                accountOrgs.add(orgId);
            }
        }
        return accountOrgs;
    }

    /**
     * The same orgs as combo items (caption name, value id).
     */
    public static List<ComboItem> getAccountOrg(String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        // The combo items follow the query's order, not the permission list's.
        QFilter idFilter = new QFilter("id", "in", getCurrAccountOrg(entityId, appId));
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{idFilter})) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /**
     * Whether the accounting org keeps several factories: more than one production org belongs to it.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        // Exactly one production org, or none, counts as not multi-factory.
        return OrgUnitServiceHelper.getAllToOrg(FUNC_ACCOUNTING, "04", orgId, true).size() > 1;
    }

    /**
     * The accounting orgs in which the current user may view the entity in the app.
     */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        // Same result as getCurrAccountOrg.
        return getCurrAccountOrg(entityId, appId);
    }

    /**
     * The enabled cost centers of the accounting org.
     */
    public static List<Long> getCostCentersByOrg(long orgId) {
        List<Long> ids = new ArrayList<>();
        // Only cost centers whose accounting org is this one and that are enabled are returned.
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("enable", "=", true);
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(costCenter.getLong("id"));
        }
        return ids;
    }

    /**
     * The production orgs of the accounting org in which the current user may view the entity.
     */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entityId, String appId) {
        return getPermittedOrgsUnder(orgId, "04", entityId, appId);
    }

    /**
     * The inventory orgs of the accounting org in which the current user may view the entity.
     */
    public static List<Long> getUserHasPermStoreOrgsByAccOrg(Long orgId, String entityId, String appId) {
        return getPermittedOrgsUnder(orgId, "05", entityId, appId);
    }

    /**
     * Shared by the production and inventory variants. It lists the orgs of the function under the
     * accounting org and keeps only those the user may view.
     */
    private static List<Long> getPermittedOrgsUnder(Long orgId, String function, String entityId, String appId) {
        List<Long> orgs = OrgUnitServiceHelper.getAllToOrg(FUNC_ACCOUNTING, function, orgId, true);
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, PERM_VIEW);
        if (!permOrgs.hasAllOrgPerm()) {
            // retainAll works in place, so the returned list must be modifiable.
            orgs.retainAll(permOrgs.getHasPermOrgs());
        }
        return orgs;
    }
}
