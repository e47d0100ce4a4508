/*
 * Limits the real-time parameter list to the parameter ids that apply to the cached accounting
 * org. setFilter clears the main-org filter and instead filters by the ids from
 * getRealTimeParamId. That method queries parameters for the org and all its superiors in one
 * call, then walks up the direct-superior chain through recursionGetParamId to the nearest
 * ancestor that has a parameter.
 */
package kd.macc.aca.formplugin.realtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实时参数 列表
 **/
public class RealTimeParamListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * 打开列表过滤前确定根据表单进行何种过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Clearing the main-org filter leaves the id filter added below as the org restriction.
        e.setMainOrgQFilter(null);
        List<Object> orgCache = getOrgCache();
        // A null cache falls back to an org equal to 0. A non-null but empty list would throw at
        // get(0).
        if (orgCache == null) {
            qFilters.add(new QFilter("org", "=", 0L));
        }else {
            long org = Long.parseLong(orgCache.get(0).toString());

            Set<Long> realTimeParamIds = getRealTimeParamId(org);
            qFilters.add(new QFilter("id", "in", realTimeParamIds));
        }
    }


    /**
     * 获取核算组织可用的实时参数，本组织参数未审核时沿上级组织查找
     * <br>
     * @param calOrgId 核算组织
     * @return realTimeParamIds 实时参数ID集合
     */
    public static Set<Long> getRealTimeParamId(Long calOrgId) {
        Set<Long> realTimeParamIds = new HashSet<>(2);

        Map<Long, Long> orgRealTimeParamMap = new HashMap<>(16);
        Map<Long, String> orgRealTimeStatusMap = new HashMap<>(16);

        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("10", calOrgId);
        // The org itself is appended so that one query also covers its own parameter. This needs
        // the returned list to be mutable.
        superiorOrgs.add(calOrgId);

        QFilter filter = new QFilter("org", "in", superiorOrgs);

        DynamicObjectCollection realTimeParamDc = QueryServiceHelper.query("aca_realtimeparam", "id,org,billstatus", new QFilter[] { filter });
        realTimeParamDc
                .forEach(realTimeParam -> {
                    // The maps are keyed by org, so if an org has several parameters, the last one
                    // in query order wins.
                    orgRealTimeParamMap.put(realTimeParam.getLong("org"), realTimeParam.getLong("id"));
                    orgRealTimeStatusMap.put(realTimeParam.getLong("org"), realTimeParam.getString("billstatus"));}
                );
        if (CadEmptyUtils.isEmpty(orgRealTimeParamMap)) {
            return realTimeParamIds;
        }

        Long resultParamId = orgRealTimeParamMap.get(calOrgId);
        if (!CadEmptyUtils.isEmpty(resultParamId)) {
            realTimeParamIds.add(resultParamId);
        }
        // Only status "C" on the org's own parameter returns the own id alone. Otherwise the
        // ancestor result is added next to it.
        if (orgRealTimeStatusMap.get(calOrgId) != null && "C".equals(orgRealTimeStatusMap.get(calOrgId))) {
            return realTimeParamIds;
        }
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("10",Collections.singletonList(calOrgId));
        // 向上递归查找上级组织的参数
        // A top org may have no direct superior in the map.
        Long upOrgId = directSuperiorOrg.get(calOrgId);
        if (!CadEmptyUtils.isEmpty(upOrgId)) {
            // The search starts at the direct superior with count 1, so the org's own entry is
            // never returned by the recursion.
            resultParamId = recursionGetParamId(upOrgId, orgRealTimeParamMap, 1);
        }

        // For example, org 5 has param 100 with a status other than "C", its parent 3 has none,
        // and its grandparent 1 has param 200, giving {100, 200}. If no ancestor has a parameter,
        // 0 is added.
        realTimeParamIds.add(resultParamId);

        return realTimeParamIds;
    }

    /**
     * 递归获取最近上级组织的参数
     * <br>
     * @param orgId 核算组织
     * @param orgRealTimeParamMap 可用参数
     * @param count 递归次数
     * @return paramId 参数ID，未找到时为0
     */
    private static long recursionGetParamId(Long orgId, Map<Long, Long> orgRealTimeParamMap, int count) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            return 0L;
        }
        // 避免无休无止的递归
        if (count > 30) {
            return 0L;
        }
        // 本组织无参数时查找直接上级
        Long paramId = orgRealTimeParamMap.get(orgId);
        if (CadEmptyUtils.isEmpty(paramId)) {
            Map<Long, Long> directMap = OrgUnitServiceHelper.getDirectSuperiorOrg("10",Collections.singletonList(orgId));
            if (CadEmptyUtils.isEmpty(directMap)) {
                return 0L;
            }
            // The map was built for this one org only, so its first value is that org's direct
            // superior.
            long upOrgId = directMap.values().iterator().next();
            return recursionGetParamId(upOrgId, orgRealTimeParamMap, count + 1);
        }
        return paramId;
    }

}
