/*
 * Sets up the calc report list's filters and the titles of the report forms it opens. When the
 * filter panel is built, the org.id filter gets the account orgs for this list's entity and app,
 * and one org is preselected. Period F7 pickers are limited to non-adjustment periods. The chosen
 * org is kept in the page cache under "orgId". A search on org.id writes the searched value there
 * and runs filterContainerInit again with the args saved at the first init, so getCurrOrgId
 * returns the new org as the default.
 */
package kd.macc.aca.formplugin.calc;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcReportList extends AbstractListPlugin {
    /**
     * Saved by filterContainerInit so filterContainerSearchClick can run initialization again. It
     * stays null when the list is opened as a lookup, because init returns before storing it.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    @Override
    public void filterContainerInit(FilterContainerInitArgs args)
    {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // Lookup lists keep their standard filter options, and no org default is resolved or
        // cached for them.
        if (listShowParameter.isLookUp()) {return;}
        this.filterContainerInitArgs=args;
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
        // With no account orgs, the org.id filter keeps its original options and getCurrOrgId is
        // never called, which keeps acctOrgs.get(0) inside it from running on an empty list.
        if (acctOrgs.size()==0){return;}
        String orgId = getCurrOrgId(acctOrgs);

        for(FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns())
        {
            if (CadEmptyUtils.isEmpty(acctOrgs)) {break;}
            CommonFilterColumn commonFilterColumn = ((CommonFilterColumn)filterColumn);
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem=commonFilterColumn.getComboItems();
            // Only the org.id column is changed; every other common filter column keeps its
            // options and default.
            switch (fieldName)
            {
                case "org.id":
                    // The existing options are cleared before the account-org list is installed,
                    // and the resolved org becomes the default.
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;
                default: break;
            }

        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args)
    {
        super.filterContainerBeforeF7Select(args);
        String fieldName=args.getFieldName();
        // The match is by prefix, so every field whose name starts with "period" gets the extra
        // condition that excludes adjustment periods.
        if(fieldName.startsWith("period"))
        {
            args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
        }
    }


    /**
     * Resolves the org in this order: the page cache "orgId", then the "orgId" custom parameter,
     * then the request's current org if checkOrgFunction with "10" returns true, else the value of
     * the first account org. Whatever is found is written back to the cache, so later calls return
     * it until a search overwrites it. The caller must pass a non-empty acctOrgs.
     */
    private String getCurrOrgId(List<ComboItem> acctOrgs)
    {
        String orgId=getPageCache().get("orgId");
        if (orgId == null || "".equals(orgId))
        {
            Object org = getView().getFormShowParameter().getCustomParam("orgId");
            if ((org != null) && (!CadEmptyUtils.isEmpty(org.toString())))
            {
                orgId = org.toString();
            }
            else
            {
                Long currAcctOrg = RequestContext.get().getOrgId();
                boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
                if (isAccounting)
                {
                    orgId = currAcctOrg + "";
                }
                else
                {
                    ComboItem comboItem = acctOrgs.get(0);
                    orgId=comboItem.getValue();
                }

            }
            getPageCache().put("orgId", orgId);
        }
        return orgId;
    }

    /**
     * The list model's entity name is the key OrgHelper uses to look up the account orgs offered
     * in the filter.
     */
    private String getBillEntityId()
    {
        return ((IListView)getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args)
    {
        super.filterContainerSearchClick(args);
        // Only the "customfilter" group is read; if it is absent or empty, the cached org is left
        // as it is.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        String accountorgId="";
        for (int i=0;i<customfilter.size();i++) {
            Map<String, List<Object>> filter= customfilter.get(i);

            List<Object> listFieldName=filter.get("FieldName");
            List<Object> listValue=filter.get("Value");
            // Field names and values are paired by position, so the value for the name at index j
            // is read from listValue at index j.
            for(int j=0;j<listFieldName.size();j++)
            {
                String fieldName=(String) listFieldName.get(j);
                switch (fieldName)
                {
                    case "org.id":
                        // A missing or empty value list ends the whole handler, so the cache and
                        // the filter defaults stay unchanged.
                        if (listValue == null || listValue.isEmpty()) {
                            return;
                        }
                        accountorgId=(String) listValue.get(j);
                        getPageCache().put("orgId",accountorgId);
                        // 按所选核算组织刷新过滤项默认值
                        filterContainerInit(filterContainerInitArgs);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads only the billtype of the report being opened and sets the form caption from it. "1"
     * gives the period-end cost calculation validity check report title. Any other value,
     * including null, gives the period-end cost calculation report title. If no record matches the
     * pk, the caption is left as it was.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();

        DynamicObject report = QueryServiceHelper
                .queryOne("aca_calcreport", "billtype", new QFilter[]{new QFilter("id", "=", pkId)});
        if (report == null) {
            return;
        }

        if ("1".equals(report.getString("billtype"))) {
            parameter
                    .setCaption(ResManager.loadKDString("期末成本计算合法性检查报告", "CalcReportList_2", "macc-aca-formplugin"));
        } else {
            parameter.setCaption(ResManager.loadKDString("期末成本计算报告", "CalcReportList_3", "macc-aca-formplugin"));
        }
    }
}
