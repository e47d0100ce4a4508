/*
 * Builds the filter panel option lists for subclass list plugins, each from a database query.
 * These are the accounting orgs, a chosen org's enabled cost accounts, a cost account's periods
 * and an org's cost centers. The selected org feeds the cost account and cost center lists, and
 * the selected cost account feeds the period list. The three dependent lists come back empty
 * rather than null when their input is missing. Row queries go through getComboItems, which turns
 * each id/name row into one option.
 */
package kd.macc.aca.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 列表插件基类：过滤面板的核算组织、成本账簿、期间、成本中心下拉项
 **/
public abstract class BaseListPlugin extends AbstractListPlugin {

    /** 核算组织字段，也是页面缓存中所选核算组织的键 */
    protected static final String ORG_FIELD = "org";

    protected static final Log logger = LogFactory.getLog(BaseListPlugin.class);

    /** 过滤面板初始化参数，供查询时重建过滤列 */
    protected FilterContainerInitArgs filterContainerInitArgs;

    protected String getBillEntityId() {
        // The cast holds only when the view was opened as a list. The bill form id scopes the org
        // permission lookup.
        return ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
    }

    protected String getCustomParam(String key) {
        Object value = this.getView().getFormShowParameter().getCustomParam(key);
        // Any non-null parameter is turned into text, so a numeric parameter comes back as its
        // string form. An absent key gives null.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 用户有权限的核算组织
     */
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getAccountOrg(this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * 核算组织已启用的成本账簿（取第一个组织）
     */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIdList) {
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            return new ArrayList<>();
        }
        // Only the first org counts: with orgs 101 and 102 chosen, only 101's cost accounts are
        // listed.
        return AcaCostAccountHelper.getCostAccountItems(String.valueOf(orgIdList.get(0)));
    }

    /**
     * 成本账簿从启用期间到当前期间的非调整期间，最近的在前
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        // The period type comes from the account's calculation policy, so periods of other period
        // types are left out.
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        if (sysCtrl == null) {
            return new ArrayList<>();
        }
        // The bounds compare period ids, start to current, both inclusive.
        QFilter periodFilter = new QFilter("id", ">=", sysCtrl.getLong("startperiod"));
        periodFilter.and("id", "<=", sysCtrl.getLong("currentperiod"));
        periodFilter.and("periodtype", "=", sysCtrl.getLong("periodtype"));
        periodFilter.and("isadjustperiod", "=", false);
        // Sorting by number descending puts the latest period first.
        return getComboItems("bd_period", new QFilter[]{periodFilter}, "number desc");
    }

    /**
     * 核算组织下的成本中心
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            return new ArrayList<>();
        }
        // The filter keeps enabled cost centers of duty 4 under the org. A null production org
        // means no narrowing by factory. A non-numeric orgId throws NumberFormatException here.
        QFilter costCenterFilter = CostCenterHelper.getCostCenterByMultFactory(Long.valueOf(orgId), null, AppIdHelper.getCurAppNum(this.getView()));
        return getComboItems("bos_costcenter", new QFilter[]{costCenterFilter}, null);
    }

    private List<ComboItem> getComboItems(String entity, QFilter[] filters, String orderBy) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", filters, orderBy)) {
            // The id becomes the option value as text, and the name becomes its label.
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }
}
