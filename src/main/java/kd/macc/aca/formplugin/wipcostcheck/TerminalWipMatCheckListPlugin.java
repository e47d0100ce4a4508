/*
 * List plugin for terminal work-in-process material check bills (aca_terminalwipmatcheck): it
 * scopes the list, checks the chosen cost center, and runs stock import, allocation and the
 * allocation report for the selected org and cost account. Org, cost account and cost center
 * travel between handlers through the page cache: "org" holds a JSON array whose first element is
 * used, while "costaccount" and "costcenter" are plain id strings. filterContainerInit builds the
 * cost center combo and records a Y/N flag, which filterContainerSearchClick reads to decide
 * whether the typed cost center is kept before caching it. Stock import may ask for confirmation
 * first and then finishes in confirmCallBack, while the check-setting dialog reports back through
 * closedCallBack.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.business.wipcostcheck.TerminalWipMatAllocService;
import kd.macc.aca.business.wipcostcheck.TerminalWipMatCheckService;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TerminalWipMatCheckListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * The cost center combo list this list built last; filterContainerSearchClick validates the
     * chosen cost center against it.
     */
    private List<ComboItem> costCenterComboItems;

    /**
     * Adds list conditions based on how the list was opened: the formBill custom parameter is null
     * when opened normally, and set to the report form id when opened from the allocation report.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Object formBill = getView().getFormShowParameter().getCustomParam("formBill");
        List<Object> orgCache = getOrgCache();
        // Applies only when the org cache from the base plugin is empty and no formBill was
        // passed; the list is then limited with an org = 0 condition.
        if (CadEmptyUtils.isEmpty(orgCache) && formBill == null) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("org", "=", 0L));
        }

        // Opened from the report: the org and cost account passed as custom parameters narrow the
        // rows, each only when present, and billstatus is fixed to "C".
        if ("aca_terminalwipmatrpt".equals(formBill)) {
            List<QFilter> qFilters = e.getQFilters();
            Object org = getView().getFormShowParameter().getCustomParam("org");
            if (org != null) {
                qFilters.add(new QFilter("org", "=", org));
            }
            Object costaccount = getView().getFormShowParameter().getCustomParam("costaccount");
            if (costaccount != null) {
                qFilters.add(new QFilter("costaccount", "=", costaccount));
            }

            qFilters.add(new QFilter("billstatus", "=", "C"));
        }

    }

    /**
     * After the base setup, refills the combo of every common filter column whose field starts
     * with "costcenter." from the first cached org, and records in costCenterFlag whether that
     * combo has items ("Y") or is empty ("N").
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();

        while(iterator.hasNext()){
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            if(fieldName.startsWith("costcenter.")) {
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    // The cached org is a JSON array of id strings; only its first element picks
                    // the cost centers, e.g. ["1001","1002"] gives "1001".
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                }
                if (StringUtils.isNotEmpty(useOrg)) {
                    costCenterComboItems = getCostCenterComboItemListBy(useOrg);
                    // An org with no cost centers still gets an empty combo, and "N" tells the
                    // search handler that no cost center choice can be valid.
                    if(CollectionUtils.isEmpty(costCenterComboItems)){
                        ((CommonFilterColumn) filterColumn).setComboItems(new ArrayList<ComboItem>());
                        this.getPageCache().put("costCenterFlag", "N");
                    } else {
                        ((CommonFilterColumn) filterColumn).setComboItems(costCenterComboItems);
                        this.getPageCache().put("costCenterFlag", "Y");
                    }
                } else {
                    ((CommonFilterColumn) filterColumn).setComboItems(new ArrayList<ComboItem>());
                    this.getPageCache().put("costCenterFlag", "N");
                }
            }
        }
    }

    /**
     * Checks the cost center chosen in the custom filter against the combo built in
     * filterContainerInit and caches the result as "costcenter", which import, allocation and bill
     * opening read later; filters other than costcenter.id are left alone.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);

        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>>  map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            // Each custom filter entry is a map whose "FieldName" list holds the field in its
            // first slot and whose "Value" list holds the chosen values.
            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                // A cleared cost center is cached as "", which later handlers turn into a null
                // cost center id.
                if (vals == null || vals.isEmpty()) {
                    this.getPageCache().put("costcenter", "");
                } else {
                    String costCenterFlag = this.getPageCache().get("costCenterFlag");
                    // With flag "N" any value is replaced by "", and with "Y" a value outside the
                    // combo is too: combo values {"101","102"} and a chosen "205" become "" in
                    // both the search and the cache. A missing flag leaves the value untouched.
                    if("N".equals(costCenterFlag)){
                        vals.clear();
                        vals.add("");
                    } else if ("Y".equals(costCenterFlag) && !CadEmptyUtils.isEmpty(costCenterComboItems)) {
                        Set<String> costCenterIdsSet = costCenterComboItems.stream().map(o -> o.getValue()).collect(Collectors.toSet());
                        if(!costCenterIdsSet.contains(vals.get(0))){
                            vals.clear();
                            vals.add("");
                        }

                    }

                    // The possibly replaced first value is what gets cached, so the list query and
                    // the cache stay in step.
                    String val = String.valueOf(vals.get(0));
                    this.getPageCache().put("costcenter", val);
                }
            }
        }

    }

    /**
     * Limits the org picker to the ids returned by
     * ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10"), for any filter field starting with
     * "org".
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(fieldName.startsWith("org")){
            args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
        }
    }

    /**
     * Cancels the "alloc" and "importbyhand" operations before they run when the cached org or
     * cost account is missing, showing a tip instead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();

        switch (operationKey) {
            case "alloc":
            case "importbyhand":
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                }
                String costaccount = this.getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(useOrg) || StringUtils.isEmpty(costaccount)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("核算组织或者成本账簿为空，请检查。", "TerminalWipMatCheckListPlugin_0",
                                    "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Dispatches toolbar items; import and allocation repeat the org and cost account check
     * themselves and read the current period before acting. A failed permission check returns
     * without a message.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        Boolean hasPerm = false;
        switch (itemkey) {
            // Opens the check setting modally; its result comes back to closedCallBack under the
            // action id "checkSetting".
            case "checkSetting":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("aca_checksetting");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "checkSetting"));
                this.getView().showForm(formShowParameter);
                break;
            // Shared path for stock import and allocation: resolves org and cost account ids from
            // the cache, then the enabled current period and its end date.
            case "importmftstock":
            case "bar_alloc":
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                }
                String costaccount = this.getPageCache().get("costaccount");
                if(CadEmptyUtils.isEmpty(useOrg) || StringUtils.isEmpty(costaccount)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("核算组织或者成本账簿为空，请检查。", "TerminalWipMatCheckListPlugin_0",
                                    "macc-aca-formplugin", new Object[0]));
                    return;
                }
                Long orgId = Long.parseLong(useOrg);
                Long costaccountId = Long.parseLong(costaccount);
                // A null row means no enabled system control entry matches the org and cost
                // account, so neither import nor allocation can run.
                DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, costaccountId);
                if(currPeriodAndDate == null){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该核算组织下成本账簿的当前期间为空，请检查。", "TerminalWipMatCheckListPlugin_1",
                                    "macc-aca-formplugin", new Object[0]));
                    return;
                }

                Long currentperiod = currPeriodAndDate.getLong("currentperiod");

                Date enddate = currPeriodAndDate.getDate("enddate");

                String costcenter = this.getPageCache().get("costcenter");
                // Cost center is optional: an empty cache value gives null, e.g. "" gives null and
                // "3005" gives 3005.
                Long costcenterId = StringUtils.isEmpty(costcenter) ? null : Long.valueOf(Long.parseLong(costcenter));

                String tips = "";
                if ("importmftstock".equals(itemkey)) {
                    // A permission check result of 1 counts as granted; each item checks its own
                    // permission item against the selected org.
                    hasPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                            orgId, "aca", "aca_terminalwipmatcheck", "2BF6M+0B1PSO") == 1;
                    if (!hasPerm) {
                        return;
                    }

                    // A false result covers both a missing period and existing data; in the second
                    // case the import is left to confirmCallBack.
                    Boolean canImport  = checkimportmftstock(orgId, costaccountId, currentperiod);
                    if(!canImport){
                        //已有数据时弹出确认框，确认后在confirmCallBack中引入
                        return;
                    }

                    // Imports up to the current period end date, passing false as the last
                    // argument, whereas the path after confirmation passes true.
                    tips = new TerminalWipMatCheckService().importDataByHand(orgId, costaccountId, enddate, costcenterId, false);
                } else {
                   hasPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                            orgId, "aca", "aca_terminalwipmatcheck", "2BF6NNZGAIZ7") == 1;
                    if (!hasPerm) {
                        return;
                    }

                    // Allocation works on the rows checked in the list: their bill ids go to the
                    // "alloc" operation, and their entry ids go to the allocation service.
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    Tuple<Set<Long>, Set<Long>> selectIdAndEntryIds = getSelectIds(rows);

                    // Runs the bill's "alloc" operation so its validators pass or reject each
                    // bill; only bills it accepts are allocated.
                    OperationResult allocOp = OperationServiceHelper
                            .executeOperate("alloc", "aca_terminalwipmatcheck", selectIdAndEntryIds.item1.toArray());

                    List<Object> successPkIds = allocOp.getSuccessPkIds();
                    // successPkIds can be a subset of the selection; when none pass, tips stays ""
                    // and holds only the validation errors.
                    if (successPkIds.size() > 0) {
                        TerminalWipMatAllocService  terminalWipMatAllocService = new TerminalWipMatAllocService();
                        tips = terminalWipMatAllocService.doTerminalWipMatAlloc(successPkIds, orgId, costaccountId, costcenterId, currPeriodAndDate, selectIdAndEntryIds.item2);
                    }
                    // Validation messages are appended after the allocation tips, so one message
                    // box reports both the work done and the rejected bills.
                    tips = tips + generateValidateErrMessage(allocOp);

                }
                // The refresh runs before any message, so the list shows the new data even when
                // nothing is reported.
                this.getView().invokeOperation("refresh");
                if (StringUtils.isEmpty(tips)) {
                    return;
                }
                this.getView().showMessage(tips);

                break;

            // Opens the allocation report for the selected entries, after checking that an org is
            // cached, the permission is granted and at least one row is selected.
            case "assignquery":

                String orgStr = this.getPageCache().get("org");
                if(orgStr == null){
                    return ;
                }
                List<String> orgList = JSON.parseArray(orgStr, String.class);
                if(CadEmptyUtils.isEmpty(orgList)){
                    return;
                }
                Long org = Long.parseLong(orgList.get(0));
                hasPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                        org, "aca", "aca_terminalwipmatcheck", "2BF6P7X=5LHZ") == 1;
                if(!hasPerm){
                    return;
                }
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                if(CadEmptyUtils.isEmpty(rows)){
                    return;
                }
                Tuple<Set<Long>, Set<Long>> selectIdAndEntryIds = getSelectIds(rows);
                // The report is shown only when none of the selected entries still has the
                // unallocated status; one unallocated entry is enough to stop.
                QFilter entryIdQf = new QFilter("entryentity.id", "in", selectIdAndEntryIds.item2);
                QFilter allocstatusQf = new QFilter("entryentity.allocstatus", "=", TerminalWipMatEnum.ALLOCSTATUS_UNALLOC.getValue());
                boolean exists = QueryServiceHelper.exists("aca_terminalwipmatcheck", new QFilter[] {entryIdQf, allocstatusQf});
                if(exists){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在未分配的数据。", "TerminalWipMatCheckListPlugin_2",
                                    "macc-aca-formplugin", new Object[0]));
                    return;
                }

                // The report opens in a new main tab, with the entry ids, org id (Long) and cached
                // cost account string as custom parameters.
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                ReportQueryParam queryParam = new ReportQueryParam();
                reportShowParameter.setFormId("aca_terminalwipmatrpt");
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.MainNewTabPage);
                reportShowParameter.setOpenStyle(style);
                HashMap<String, Object> customParams = new HashMap<String,Object>();
                customParams.put("entryids", selectIdAndEntryIds.item2);
                customParams.put("org",org);
                customParams.put( "costaccount",  this.getPageCache().get( "costaccount"));
                reportShowParameter.setCustomParams(customParams);
                // Entry ids are also put on the query parameter, so the report's query sees them
                // as well as the form parameters.
                queryParam.getCustomParam().put("entryids",selectIdAndEntryIds.item2);
                reportShowParameter.setQueryParam(queryParam);
                reportShowParameter.setHasRight(true);
                this.getView().showForm(reportShowParameter);
                break;


            default:
                break;

        }

    }

    /**
     * Before a bill opens from the list, requires both org and cost account in the cache, then
     * hands org, cost account and cost center to the bill as custom parameters.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costaccount = this.getPageCache().get("costaccount");
        String costcenter = this.getPageCache().get("costcenter");
        if (CadEmptyUtils.isEmpty(acctOrg)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择核算组织。", "TerminalWipMatCheckListPlugin_3",
                            "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if(CadEmptyUtils.isEmpty(costaccount)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择成本账簿。", "TerminalWipMatCheckListPlugin_4",
                            "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The cached org JSON is passed both as is and, under "orgId", as its first element, e.g.
        // ["1001"] gives orgId "1001".
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if (!StringUtils.isEmpty(acctOrg)) {
            @SuppressWarnings("unchecked")
            List<Object> orgList = (List<Object>)SerializationUtils.fromJsonString(acctOrg, List.class);
            if (orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("orgId", orgList.get(0));
            }
        }
        bsp.setCustomParam("costaccount", costaccount);
        bsp.setCustomParam("costcenter", costcenter);


    }

    /**
     * Returns bill ids in item1 and entry ids in item2, as sets: two checked rows of one bill with
     * different entries give one bill id and two entry ids. No rows give two empty sets.
     */
    protected Tuple<Set<Long>, Set<Long>> getSelectIds(ListSelectedRowCollection rows) {
        HashSet<Long> idSet = new HashSet<>();
        HashSet<Long> entryIdSet = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long)rows.get(i).getPrimaryKeyValue();
            Long entryId = (Long)rows.get(i).getEntryPrimaryKeyValue();
            idSet.add(id);
            entryIdSet.add(entryId);

        }
        return new Tuple(idSet, entryIdSet);
    }

    /**
     * Returns true only when a current period exists and no check data is stored yet for the org,
     * cost account, current period and, if cached, cost center. Otherwise it shows a tip or a
     * confirm prompt and returns false.
     */
    private Boolean checkimportmftstock(Long orgId, Long costaccountId, Long currentPeriodId){

        if(currentPeriodId == null){
            this.getView().showTipNotification(
                    ResManager.loadKDString("该核算组织下成本账簿的当前期间为空，请检查。", "TerminalWipMatCheckListPlugin_1",
                            "macc-aca-formplugin", new Object[0]));
            return false;
        }
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
        String costcenter = this.getPageCache().get("costcenter");
        // A cached cost center is joined onto the org condition with and(); an empty cache leaves
        // the check at org, cost account and period.
        if (!StringUtils.isEmpty(costcenter)) {
            orgQf.and(new QFilter("costcenter", "=", Long.valueOf(Long.parseLong(costcenter))));
        }

        QFilter periodQf = new QFilter("period", "=", currentPeriodId);
        boolean exists = QueryServiceHelper.exists("aca_terminalwipmatcheck", new QFilter[]{orgQf, costaccountQf, periodQf});
        if(exists){
            // The confirm prompt's answer arrives in confirmCallBack under "callbackkey_delete",
            // where the import is run again.
            this.getView().showConfirm(ResManager.loadKDString("执行系统数据引入，会清空已存在的数据，是否继续？", "TerminalWipMatCheckListPlugin_5",
                            "macc-aca-formplugin", new Object[0]) , MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("callbackkey_delete", this));
            return false;
        }

        return true;
    }

    /**
     * Completes the import after the user confirms the prompt from checkimportmftstock, re-reading
     * org, cost account, cost center and period from the cache and the system control entry, since
     * nothing was kept from the first click.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case "callbackkey_delete":
                if (MessageBoxResult.Yes.equals(result)) {
                    String useOrg = this.getPageCache().get("org");
                    if (useOrg != null) {
                        List<String> orgList = JSON.parseArray(useOrg, String.class);
                        useOrg = orgList.get(0);
                    }
                    String costaccount = this.getPageCache().get("costaccount");

                    Long orgId = Long.parseLong(useOrg);
                    Long costaccountId = Long.parseLong(costaccount);
                    String costcenter = this.getPageCache().get("costcenter");
                    Long costcenterId = StringUtils.isEmpty(costcenter) ? null : Long.valueOf(Long.parseLong(costcenter));

                    DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, costaccountId);
                    Date currPeriodEndDate = currPeriodAndDate.getDate("enddate");
                    // Passes true as the last argument, unlike the first attempt in itemClick,
                    // which passes false; the list is then refreshed and any tips are shown.
                    String tips = new TerminalWipMatCheckService().importDataByHand(orgId, costaccountId, currPeriodEndDate, costcenterId, true);
                    this.getView().invokeOperation("refresh");
                    if (StringUtils.isEmpty(tips)) {
                        return;
                    }
                    this.getView().showMessage(tips);
                }

                break;
            default:
                break;
        }
    }

    /**
     * The check setting dialog returns a map; a success note and a refresh follow only when it
     * carries a "tips" value, so closing the dialog with no data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "checkSetting")) {
            Map<String, String> returnData = (HashMap)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData.get("tips") == null) {
                return;
            }
            this.getView().showSuccessNotification(returnData.get("tips"));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * Records in the page cache whether the current operation is a copy, and blocks "new" for
     * users without new permission on the check bill.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        // Every other operation writes null, so a copy marker never carries over to a later
        // operation.
        if("copy".equals(operateKey)){
            this.getView().getPageCache().put("copy", "copy");
        }else {
            this.getView().getPageCache().put("copy", null);
        }

        switch (operateKey) {
            case "new":
                boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), "aca", "aca_terminalwipmatcheck");
                if (!flag) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您没有“在产材料盘点”的“新增”操作的功能权限。",
                                    "TerminalWipMatCheckListPlugin_6",
                                    "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reads the org's system control entry for the cost account, limited to enabled entries, and
     * returns the current period id with its begin and end dates; it returns null when no row
     * matches.
     */
    private DynamicObject getCurrPeriodAndDate(Long orgId, Long costAccountId) {
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        return QueryServiceHelper.queryOne("cal_sysctrlentity","entry.currentperiod as currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                new QFilter[] {qfOrg, qfCostAccount, isInitFilter});
    }

    /**
     * Joins every validation error message of the operation, each followed by "\r\n"; two errors
     * "A" and "B" give "A\r\nB\r\n", and no errors give "".
     */
    private String generateValidateErrMessage(OperationResult res) {
        List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();
        StringBuilder tip = new StringBuilder();
        for (ValidateResult vr : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = vr.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                String message = errorInfo.getMessage();
                tip.append(message).append("\r\n");

            }
        }
        return tip.toString();
    }

}
