/*
 * Drives a bill list that is scoped to one cost accounting org and one cost account. It sorts the
 * rows by cost center and bill number. It fills the cost account combo and the cost account and
 * period F7 lookups from queries that drop accounts used for standard cost under another app. It
 * blocks the "tblnew" item and the "new" operation until an org and a cost account are chosen. The
 * org, cost account and period are all read from page cache keys, so period lookups and opened
 * bills only get correct values after a cost account has been cached.
 */
package kd.macc.aca.formplugin.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EwipEnterList extends BaseOrgAndCostAccountListPlugin {
    private static final String COSTACCOUNT = "costaccount";
    private static final String PERIOD = "period";
    private static final String ORG_FIELD = "org";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows are sorted by cost center number first and bill number second, whatever else
        // filters them.
        e.setOrderBy("costcenter.number ASC, billno ASC");
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> lOrgIds = new ArrayList<>();
            // Each id goes through toString, so both Long and String ids work; a non-numeric id
            // throws NumberFormatException.
            orgId.forEach((id)->lOrgIds.add(Long.valueOf(id.toString())));
            filter = new QFilter("calorg", "in", lOrgIds);
        } else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filter = new QFilter("calorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // Only the first org drives the exclusion: for orgs [100, 200], only accounts that org
            // 100 uses under another app are removed.
            filter.and("id", "not in", this.getCostAccountNotCurrentAppId(Long.valueOf(orgId.get(0).toString())));
        }

        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            // Callers get null, not an empty list, when no account matches.
            return null;
        } else {
            List<ComboItem> acctItems = new ArrayList();
            ccs.forEach((cc) -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cc.getString("name")));
                item.setValue(cc.getString("id"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }

            });
            return acctItems;
        }
    }

    /**
     * 过滤核算成本账簿、过滤期间
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Fields are matched by prefix, so any field key starting with "costaccount" or "period"
        // gets these filters.
        if (fieldName.startsWith(COSTACCOUNT)) {
            List<Object> orgCache = getOrgCache();
            if (CadEmptyUtils.isEmpty(orgCache)) {
                return;
            }
            // Only the first cached org is used, with the same account rules as the combo.
            long orgId = Long.parseLong(String.valueOf(orgCache.get(0)));
            QFilter filter = new QFilter("calorg", "=", orgId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter statusFilter = new QFilter("status", "=", "C");

            if (!CadEmptyUtils.isEmpty(Long.valueOf(orgId))) {
                filter.and("id", "not in", this.getCostAccountNotCurrentAppId(Long.valueOf(orgId)));
            }

            List<Object> costAccountIds = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", new QFilter[]{filter, statusFilter, enableFilter}, null, -1);
            // If no account matches, 1=0 matches nothing, so the F7 list comes up empty.
            if (!CadEmptyUtils.isEmpty(costAccountIds)) {
                QFilter idQFilter = new QFilter("id", "in", costAccountIds);
                args.getQfilters().add(idQFilter);
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith(PERIOD)) {
            // Period choices depend on the cost account cached under "costaccount", so choosing an
            // account must come first.
            String costAccountId = this.getPageCache().get(COSTACCOUNT);
            if (!CadEmptyUtils.isEmpty(costAccountId)) {
                DynamicObject sysCtrlEntity = this.getPeriodSetDynamicObject(Long.valueOf(costAccountId));
                // With no period settings for the account, no filter is added and the F7 shows
                // periods unfiltered.
                if (sysCtrlEntity != null) {
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    // Keeps periods whose id is at least the account's start period id, of the
                    // same period type, and never adjustment periods.
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
                    args.getQfilters().add(idQf);
                }
            } else {
                // With no cost account cached, this false condition leaves the period lookup
                // empty.
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    // Cost accounts of the org that are enabled or initialized for standard cost under another app
    private List<Long> getCostAccountNotCurrentAppId(Long orgId) {
        // A cost account appears once per matching entry, so it may be listed more than once; "not
        // in" filters give the same result either way.
        List<Long> costAccountIds = new ArrayList(10);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        // The OR sits inside useFilter, so a row must belong to the org and have an entry that is
        // enabled or initialized.
        useFilter.or(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "appnum,entryentity.costaccount costaccount", new QFilter[]{orgFilter, useFilter});
        String appId = this.getView().getFormShowParameter().getAppId();
        Iterator iterator = startStdCosts.iterator();

        while (iterator.hasNext()) {
            DynamicObject startStdCost = (DynamicObject) iterator.next();
            // With no current app id, nothing is collected and no account is excluded.
            if (appId != null && !appId.equals(startStdCost.getString("appnum"))) {
                costAccountIds.add(startStdCost.getLong("costaccount"));
            }
        }

        return costAccountIds;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if ("tblnew".equals(itemkey)) {
            // The "org" cache value is a JSON list; when it has items, its first item replaces the
            // raw string as the org id.
            String orgId = this.getPageCache().get(ORG_FIELD);
            if (!StringUtils.isEmpty(orgId)) {
                List<Object> orgList = SerializationUtils.fromJsonString(orgId, List.class);
                if (!CadEmptyUtils.isEmpty(orgList)) {
                    orgId = (String)orgList.get(0);
                }
            }

            // Short-circuiting means parseLong only runs on an id that is non-empty and not "0".
            // Any of the three failures cancels the click and shows an error.
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)
                || !OrgUnitServiceHelper.checkOrgFunction(Long.parseLong(orgId), "10")) {
                this.getView().showErrorNotification(ResManager.loadKDString("未获取到选中的核算组织，操作失败。",
                    "EwipEnterList_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The new or opened bill gets the cached cost account id and period as custom parameters,
        // or null if they are not cached.
        e.getParameter().setCustomParam("costaccountId", this.getPageCache().get(COSTACCOUNT));
        e.getParameter().setCustomParam("period", this.getPageCache().get("period"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Close, modify, refresh and the export operations run unchecked. "new" needs a cached
        // cost account. Every other operation goes through checkCostAccountInit.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "close":
            case "modify":
            case "refresh":
            case "exportlist":
            case "exportlistbyselectfields":
            case "exportlist_expt":
            case "exportdetails":
                break;
            case "new":
                String costAccountId = this.getPageCache().get(COSTACCOUNT);
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "EwipEnterList_1", "macc-aca-formplugin", new Object[0]));
                    args.setCancel(true);
                    // Cancelling stops "new" before the bill form opens.
                    return;
                }
                break;
            default:
                this.checkCostAccountInit(args);
        }

    }

    /**
     * Reads the org and cost account from the page cache; both must be non-empty for the branch to
     * be entered.
     */
    private void checkCostAccountInit(BeforeDoOperationEventArgs args) {
        String costAccountId = null;
        String orgId = this.getPageCache().get(ORG_FIELD);
        costAccountId = this.getPageCache().get(COSTACCOUNT);
        if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costAccountId)) {
            ;
        }
    }
}
