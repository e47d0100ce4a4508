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
 * 生产组织
 **/
public class ImportServiceHelper {

    /** 查看权限 */
    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * The production orgs of the accounting org in which the current user may view the entity.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        // Uses the view permission item.
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityId, PERM_VIEW, appId);
    }

    /**
     * The production orgs of the accounting org in which the current user holds the permission
     * item on the entity.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String permItemId, String appId) {
        // retainAll below changes this list in place, so the service must return a modifiable
        // list.
        List<Long> proOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true);
        // Permission is looked up for the user of the current request.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        // With permission in every org the whole list is kept. Otherwise only orgs present in both
        // lists stay, in the service's order.
        if (!permOrgs.hasAllOrgPerm()) {
            proOrgs.retainAll(permOrgs.getHasPermOrgs());
        }
        return proOrgs;
    }

    /**
     * The orgs of the function in which the current user holds any permission.
     */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String function) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        // Full permission returns every org of the function. Otherwise the permitted orgs are
        // narrowed to those holding it.
        return permOrgs.hasAllOrgPerm() ? OrgUnitServiceHelper.getAllOrg(function)
                : OrgUnitServiceHelper.filterOrgDuty(permOrgs.getHasPermOrgs(), function);
    }

    /**
     * The same production orgs as combo items (caption name, value id).
     */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<Long> proOrgs = getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId);
        List<ComboItem> items = new ArrayList<>();
        // Items follow the query's order, not the order of proOrgs. An id without a bos_org row
        // gives no item.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", proOrgs)})) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }
}
