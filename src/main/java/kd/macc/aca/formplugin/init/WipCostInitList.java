/*
 * Runs the list page of work-in-process cost initialization bills. It narrows the organization and
 * cost account choices, blocks operations once a cost account has finished initialization, and
 * imports opening WIP bills from component lists. The import starts in afterDoOperation, which
 * validates the page-cached org and account, takes a per-org lock and runs improtWipCostInit as a
 * progress task. That task imports cost objects, then for each batch of cost objects reads the
 * order entries open at the account's start period, joins their component lists and passes the
 * rows to getSaveDataList, which builds or rebuilds bills priced through getPriceDataSet. The
 * outcome goes into the page cache key "responseInfo", which closedCallBack reads to notify the
 * user.
 */
package kd.macc.aca.formplugin.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.common.constants.WipInitSubItem;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.WipCostInitHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * @Description 在产品成本初始化列表插件
 **/
public class WipCostInitList extends BaseOrgAndCostAccountListPlugin {

    /**
     * These are page cache keys and field names. "costaccount" holds the selected cost account id,
     * and "org" holds a JSON list of organization ids, of which only the first element is used.
     */
    private static final String COSTACCOUNT = "costaccount";
    private static final String ORG_FIELD = "org";
    /**
     * Business type value matched against cost objects and cost object rules; only cost objects
     * and rules carrying this value take part in the component-list import.
     */
    private static final String BIZ_TYPE_RO = "RO";
    /**
     * Action id of the close callback registered in afterDoOperation; closedCallBack reads the
     * import result only when the closed form reports this id.
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * Algorithm key passed to the cost object DataSet query in improtWipCostInit.
     */
    private static final String ALGOKEY = "WipCostInitList";


    /**
     * Sorts the list rows by cost center number, then by bill number, both ascending.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("costcenter.number ASC, billno ASC");
    }

    /**
     * Builds the cost account dropdown. With orgs given, it keeps accounts whose calorg is among
     * them and whose id is also returned by getCostAccountNotCurrentAppId for the first org. With
     * no orgs, it falls back to the orgs from OrgHelper.getCurrAccountOrg and adds no app
     * restriction. Only enabled accounts in status "C" are listed, main accounts first and then by
     * number. When the query finds nothing it returns null rather than an empty list.
     */
    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> lOrgIds = new ArrayList<>();
            // Org ids arrive as plain objects of any type, so each one is converted to a Long
            // through its string form.
            orgId.forEach(id -> lOrgIds.add(Long.valueOf(id.toString())));
            filter = new QFilter("calorg", "in", lOrgIds);
        }else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filter = new QFilter("calorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // Only the first org narrows the account ids, even when several orgs are selected.
            filter.and("id", "in", getCostAccountNotCurrentAppId(Long.valueOf(orgId.get(0).toString())));
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name", new QFilter[]{filter, statusFilter, enableFilter},
                "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Narrows F7 lookups in the filter container. Cost account fields get the same account set as
     * the dropdown, based on the first cached org. With no cached org, the filter "1=0" hides
     * every row. For fields under "org.", all rows are hidden when no organization options exist.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if (fieldName.startsWith(COSTACCOUNT)) {
            List<Object> orgCache = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgCache)) {
                long orgId = Long.parseLong(String.valueOf(orgCache.get(0)));
                QFilter filter = new QFilter("calorg", "=", orgId);
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                QFilter statusFilter = new QFilter("status", "=", "C");
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    filter.and("id", "in", getCostAccountNotCurrentAppId(Long.valueOf(orgId)));
                }
                List<Object> costAccountIds = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount",
                        new QFilter[]{filter, statusFilter, enableFilter}, null, -1);
                // When no account matches, no id filter is added and the lookup keeps only its
                // existing filters.
                if (!CadEmptyUtils.isEmpty(costAccountIds)) {
                    QFilter idQFilter = new QFilter("id", "in", costAccountIds);
                    args.getQfilters().add(idQFilter);
                }
            }else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
            // Org fields are only blocked when the option list is empty; otherwise the lookup is
            // left unchanged.
            List<ComboItem> acctOrgs = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    /**
     * 获取核算组织在当前应用的标准成本启用中已启用的成本账簿
     *
     * @param orgId 核算组织id
     * @return 成本账簿id集合
     */
    private List<Long> getCostAccountNotCurrentAppId(Long orgId) {
        // Reads the enabled entries of sca_startstdcost records for the org. It keeps the cost
        // account of each entry whose record's appnum equals the form's app id, so the result
        // holds accounts enabled for the current app. A null app id matches nothing and gives an
        // empty list. An account named by several entries appears once per entry.
        List<Long> costAccountId = new ArrayList<>(10);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query(
                "sca_startstdcost", "appnum,entryentity.costaccount costaccount", new QFilter[]{orgFilter, useFilter});
        String appId = getView().getFormShowParameter().getAppId();
        for (DynamicObject startStdCost : startStdCosts) {
            if (appId != null && appId.equals(startStdCost.getString("appnum"))) {
                costAccountId.add(startStdCost.getLong("costaccount"));
            }
        }
        return costAccountId;
    }

    /**
     * Guards two toolbar buttons before they run. "tblnew" needs a valid cached org.
     * "importmftstock" needs a valid org and must then pass paramValidate, which checks the
     * account, its initialization state, the cost object rules and the user's permission. Either
     * failure cancels the click, so the matching operation never starts.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        String orgId = getPageCache().get(ORG_FIELD);
        if ("tblnew".equals(itemkey)) {
            orgValidate(evt, orgId);
        } else if ("importmftstock".equals(itemkey)) {
            String costAccountId = getPageCache().get(COSTACCOUNT);
            if (!StringUtils.isEmpty(orgId)) {
                // The cached org is a JSON list, and only its first entry is checked.
                List<Object> orgList = SerializationUtils.fromJsonString(orgId, List.class);
                if (!CadEmptyUtils.isEmpty(orgList)) {
                    orgId = (String) orgList.get(0);
                }
            }
            // An org is rejected when it is missing, equals "0", or when
            // OrgUnitServiceHelper.checkOrgFunction reports that it lacks function "10". The
            // short-circuit order keeps parseLong from running on an empty id.
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId) || !OrgUnitServiceHelper.checkOrgFunction(Long.parseLong(orgId), "10")) {
                getView().showErrorNotification(ResManager.loadKDString("未获取到选中的核算组织。",
                        "WipCostInitList_0",
                        "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<String> orgList = Collections.singletonList(orgId);
            if (paramValidate(costAccountId, orgList)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Performs the same org check as the import branch of beforeItemClick, used for the new
     * button. It only cancels the event and does not look at the cost account.
     */
    private void orgValidate(BeforeItemClickEvent evt, String orgId) {
        if (!StringUtils.isEmpty(orgId)) {
            List<Object> orgList = SerializationUtils.fromJsonString(orgId, List.class);
            if (!CadEmptyUtils.isEmpty(orgList)) {
                orgId = (String) orgList.get(0);
            }
        }
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId) || !OrgUnitServiceHelper.checkOrgFunction(Long.parseLong(orgId), "10")) {
            getView().showErrorNotification(ResManager.loadKDString("未获取到选中的核算组织。",
                    "WipCostInitList_0",
                    "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }


    /**
     * Passes the selected cost account id from the page cache to the bill form opened from the
     * list, as custom parameter "costaccountId".
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().setCustomParam("costaccountId", getPageCache().get(COSTACCOUNT));
    }

    /**
     * @param args 事件
     * @Description 操作前校验成本账簿及其初始化状态
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Export, refresh, close and modify run without any check. "new" needs a selected cost
        // account that has not finished initialization. "submit" runs the initialization check
        // and, when it passes, first strips the zero rows from the selected bills. Every other
        // operation only gets the initialization check.
        switch (operateKey) {
            case "exportlist":
            case "exportlist_expt":
            case "exportlistbyselectfields":
            case "exportdetails":
            case "refresh":
            case "close":
            case "modify":
                break;
            case "new":
                String costAccountId = getPageCache().get(COSTACCOUNT);
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WipCostInitList_1", "macc-aca-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (AcaCostAccountHelper.isInited(Long.parseLong(costAccountId), AppIdHelper.getCurAppNum(this.getView()))) {
                    getView().showTipNotification(ResManager.loadKDString("新增失败。该成本账簿已经结束初始化。",
                            "WipCostInitList_2", "macc-aca-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "submit":
                //提交的时候需判断该单据是否已结束初始化，如果是需阻止掉
                if (checkCostAccountInit(args)) {
                    // checkCostAccountInit returns true whenever it did not cancel, including when
                    // no org or account is cached, so the clearing runs in those cases too.
                    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                    Object[] pkValues = listSelectedData.getPrimaryKeyValues();
                    // The zero rows are removed and saved before submit proceeds, so the submitted
                    // bills no longer carry them.
                    clearEntryEntity(listSelectedData, pkValues);
                }
                break;
            default:
                checkCostAccountInit(args);
                break;
        }
    }

    /**
     * Loads the selected aca_wipcostinit bills and drops every entry row whose amount,
     * yearinputamt and yearfinishamt are all zero, with nulls counted as zero. For example, a row
     * with amount 0, year input 0 and year finish 5 stays. Only bills that lost at least one row
     * are saved; when nothing is removed, save receives an empty array.
     */
    private void clearEntryEntity(ListSelectedRowCollection listSelectedData, Object[] pkValues) {
        Set<DynamicObject> changedBills = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(listSelectedData)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("aca_wipcostinit"));
            for (DynamicObject dynamicObject : bills) {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Rows are collected first and removed afterwards, so the entry collection is not
                // changed while it is being iterated.
                List<DynamicObject> rowsToDelete = new ArrayList<>();
                for (DynamicObject row : entryEntity) {
                    BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
                    BigDecimal yearInputAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearinputamt"));
                    BigDecimal yearFinishAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearfinishamt"));
                    if (amount.compareTo(BigDecimal.ZERO) == 0 && yearInputAmount.compareTo(BigDecimal.ZERO) == 0 && yearFinishAmount.compareTo(BigDecimal.ZERO) == 0) {
                        rowsToDelete.add(row);
                    }
                }
                //删除成本为0的行
                for (DynamicObject row : rowsToDelete) {
                    entryEntity.remove(row);
                    // The set holds each changed bill once, even when several of its rows are
                    // removed.
                    changedBills.add(dynamicObject);
                }
            }
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 引入组件后的回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshes the list whenever a child form closes. For the import callback only, it reads
        // the JSON result map that the progress task stored under "responseInfo". A map with
        // "error" shows a failure notice and one with "success" shows a success notice. A missing
        // cache entry shows nothing.
        super.closedCallBack(closedCallBackEvent);
        this.getView().invokeOperation("refresh");
        String actionId = closedCallBackEvent.getActionId();
        if (closeBack_importResult.equals(actionId)) {
            String responseInfoStr = getPageCache().get("responseInfo");
            if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                return;
            }
            Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
            if (responseInfo.containsKey("error")) {
                getView().showErrorNotification(ResManager.loadKDString("引入组件清单失败",
                        "WipCostInitList_22",
                        "macc-aca-formplugin", new Object[0]));
            } else if (responseInfo.containsKey("success")) {
                getView().showSuccessNotification(ResManager.loadKDString("引入组件清单成功",
                        "WipCostInitList_20",
                        "macc-aca-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs the whole component-list import for one cost account and org and returns a map with
     * "success" or "error" entries. It first imports cost objects. It then selects the org's cost
     * objects with producttype "C", biztype RO and billstatus "C", splits their ids into batches
     * of 2000, and builds, prices and saves bills for each batch. Progress moves through 0, 40, 45
     * and 50, then the batches share 45 more points. Any Throwable is turned into error entries.
     */
    private Map<String, String> improtWipCostInit(String costAccountId, String progressId, String orgId) {
        Map<String, String> responseInfo = new HashMap<>(2);
        try {
            // Only this first progress update checks progressId; the later updates pass it
            // unchecked.
            if (!CadEmptyUtils.isEmpty(progressId)) {
                ProgressHelper.setProgress(progressId,
                        ResManager.loadKDString("处理中", "WipCostInitList_7",
                                "macc-aca-formplugin", new Object[0]),
                        0, 100, "%");
            }
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(Long.valueOf(costAccountId), "cal_bd_costaccount");
            // Cost objects are imported before they are queried, so cost objects created here take
            // part in this import. costObjectImport logs and swallows its own failures and skips
            // its work when its lock is busy, so the import goes on with the cost objects that
            // already exist.
            costObjectImport(orgId, AppIdHelper.getCurAppNum(getView()));
            // 获取当前核算组织下可用的类型是“成品”，业务类型类型是计算规则是“工单法”且商业状态是“生效”的成本对象
            ProgressHelper.setProgress(progressId,
                    ResManager.loadKDString("处理中", "WipCostInitList_7",
                            "macc-aca-formplugin", new Object[0]),
                    40, 100, "%");
            logger.info("在产品成本初始化引入开始：{}", costAccountId);
            QFilter filter = new QFilter("org", "=", Long.valueOf(orgId));
            filter.and(new QFilter("producttype", "=",
                    "C"));
            filter.and(new QFilter("biztype", "=",
                    BIZ_TYPE_RO));
            filter.and(new QFilter("billstatus", "=",
                    "C"));
            DynamicObjectCollection costObjectIdDy = QueryServiceHelper.query(
                    "cad_costobject",
                    "id", filter.toArray());
            ProgressHelper.setProgress(progressId,
                    ResManager.loadKDString("处理中", "WipCostInitList_7",
                            "macc-aca-formplugin", new Object[0]),
                    45, 100, "%");
            // When no cost object matches, the import reports success with a count of zero before
            // any batching; the finally block still completes the progress bar.
            if (costObjectIdDy.isEmpty()) {
                logger.info("在产品成本初始化引入：costObjectRows为空");
                responseInfo.put("successQty", "0");
                responseInfo.put("success",
                        ResManager.loadKDString("引入成功", "WipCostInitList_21",
                                "macc-aca-formplugin", new Object[0]));
                return responseInfo;
            }

            List<Long> costObjectIdList = costObjectIdDy.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

            // Batches of 2000 ids keep each "in" filter to at most 2000 values.
            List<List<Long>> partition = Lists.partition(costObjectIdList, 2000);
            ProgressHelper.setProgress(progressId,
                    ResManager.loadKDString("处理中", "WipCostInitList_7",
                            "macc-aca-formplugin", new Object[0]),
                    50, 100, "%");

            // Each batch adds 45 divided by the batch count, using integer division. With 3
            // batches, each adds 15 and progress reads 65, 80 and 95. With more than 45 batches,
            // each adds 0 and the bar stays at 50 until the finally block completes it.
            int partitionProcess = 45 / partition.size();

            int queryDataProcess = 0;
            for (List<Long> costObjectIds : partition) {
                queryDataProcess += partitionProcess;
                QFilter costObjectIdfilter = new QFilter("id", "in", costObjectIds);
                DataSet costObjectRows = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_costobject",
                        "id,probill,isoutsource,costcenter,material.masterid as costmaterial,auxpty as costauxpty",
                        costObjectIdfilter.toArray(), null);
                // Element details are loaded again for every batch. The map from element id to
                // element type keeps the first type when an id repeats, and stays empty when there
                // are no details.
                DynamicObjectCollection elementDetail = getElementDetail();
                Map<Long, String> elementDetailMap = new HashMap<>(5);
                if (elementDetail != null) {
                    elementDetailMap = elementDetail.stream().collect(Collectors.toMap(x -> x.getLong("element.id"), y -> y.getString("element.type"), (x, y) -> x));
                }

                Set<Long> mftorderIds = new HashSet<>(16);
                Set<Long> omMftorderIds = new HashSet<>(16);
                // Maps each order entry id (probill) to its cost object id; if two cost objects
                // share an order entry, the later one wins.
                Map<Long, Long> proEntryToCostObjIdMap = new HashMap<>(32);
                //按是否委外区分生产工单和委外工单
                DataSet costObjectRowsCopy = costObjectRows.copy();
                // The loop reads a copy, so costObjectRows is left for the second copy taken for
                // the join further down.
                while (costObjectRowsCopy.hasNext()) {
                    Row costObjectRow = costObjectRowsCopy.next();
                    Long probill = costObjectRow.getLong("probill");
                    Long costObjId = costObjectRow.getLong("id");
                    // isoutsource decides the source of a cost object's order entry: outsourced
                    // entries are read from the om tables, the rest from the pom tables.
                    if (costObjectRow.getBoolean("isoutsource")) {
                        omMftorderIds.add(probill);
                    } else {
                        mftorderIds.add(probill);
                    }
                    proEntryToCostObjIdMap.put(probill, costObjId);
                }
                // A batch whose cost objects name no order entry is skipped without saving
                // anything.
                if (CadEmptyUtils.isEmpty(omMftorderIds) && CadEmptyUtils.isEmpty(mftorderIds)) {
                    logger.info("在产品成本初始化引入：生产工单id、委外工单id为空");
                    continue;
                }
                // 成本账簿开始期间-开始核算期间
                DynamicObject startPeriod = PeriodHelper.getStartPeriod(Long.valueOf(costAccountId));
                if (startPeriod == null) {
                    logger.info("在产品成本初始化引入：成本账簿开始期间为空");
                    continue;
                }
                Date costAccountStartPeriod = startPeriod.getDate("begindate");
                if (costAccountStartPeriod == null) {
                    logger.info("在产品成本初始化引入：成本账簿开始核算期间为空");
                    continue;
                }

                // buildComAssemblyDataSet also rewrites mftorderIds and omMftorderIds to hold only
                // the entries open at the start date. It must therefore run before
                // getMftOrderRows, which then reads component lists for those entries only.
                DataSet orderEntryQtyDataSet = buildComAssemblyDataSet(mftorderIds, omMftorderIds, costAccountStartPeriod);

                DataSet mftOrderRows = getMftOrderRows(mftorderIds, omMftorderIds);//生产工单明细 委外工单

                if (mftOrderRows == null) {
                    logger.info("在产品成本初始化引入：获取组件清单、委外工单数据为空");
                    continue;
                }
                // After the component lists are read, both id sets are merged, so the cost objects
                // of every kept entry, outsourced or not, are loaded in getSaveDataList.
                mftorderIds.addAll(omMftorderIds);
                Set<Long> costObjectIdSet = new HashSet<>();
                mftorderIds.forEach(x -> costObjectIdSet.add(proEntryToCostObjIdMap.get(x)));
                // costObjectRows is copied again because the earlier copy was read to its end.
                DataSet wipCostInitDataSet = getWipCostInitDataSet(orderEntryQtyDataSet, mftOrderRows, costObjectRows.copy());
                if (wipCostInitDataSet.isEmpty()) {
                    continue;
                }

                // Each batch is saved on its own. A failed save throws, which ends the loop and
                // leaves the later batches unprocessed.
                saveData(costAccountId, orgId, costAccount, wipCostInitDataSet, proEntryToCostObjIdMap, elementDetail, elementDetailMap, costObjectIdSet);
                ProgressHelper.setProgress(progressId,
                        ResManager.loadKDString("处理中", "WipCostInitList_7",
                                "macc-aca-formplugin", new Object[0]),
                        50 + queryDataProcess, 100, "%");
            }
            responseInfo.put("success",
                    ResManager.loadKDString("引入成功", "WipCostInitList_21",
                            "macc-aca-formplugin", new Object[0]));
        } catch (Throwable e) {
            // The catch adds both the raw exception text and a formatted failure message under
            // "error", marks the progress as failed and returns the map; the finally block still
            // runs.
            logger.info("在产品成本初始化引入出错：", e);
            responseInfo.put("error",
                    ResManager.loadKDString("引入失败", "WipCostInitList_24",
                            "macc-aca-formplugin", new Object[0]));
            MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
            // 错误信息
            MsgUtils.putMsg2Map("error",
                    String.format(ResManager.loadKDString("引入失败：%s", "WipCostInitList_8", "macc-aca-formplugin", new Object[0]), e.toString()),
                    responseInfo);
            ProgressHelper.showError(progressId, e.getMessage());
            return responseInfo;
        } finally {
            // Calling refreshProgress with -1 sets completion to the total, which closes the bar
            // whether the import succeeded, found nothing or failed.
            refreshProgress(ResManager.loadKDString("在产品成本初始化引入完成", "WipCostInitList_9",
                    "macc-aca-formplugin", new Object[0]), -1, 0, false, progressId);
        }
        return responseInfo;
    }


    /**
     * Returns true, after showing the reason, when the import must not start. It requires a cost
     * account not yet initialized in the current app, at least one cost object rule in status "C"
     * for the first org, business type RO on every such rule, and the user's permission on
     * aca_wipcostinit for that org. For example, 3 rules of which 2 are RO give a count of 2,
     * below 3, so the partial warning appears and the import is still blocked.
     */
    private boolean paramValidate(String costaccountId, List<String> orgIdList) {
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WipCostInitList_1",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }
        String appNum = AppIdHelper.getCurAppNum(getView());
        if (AcaCostAccountHelper.isInited(Long.parseLong(costaccountId), appNum)) {
            getView().showErrorNotification(ResManager.loadKDString("当前成本账簿已经结束初始化，不允许当前操作",
                    "WipCostInitList_23",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitList_10",
                    "macc-aca-formplugin", new Object[0]));
        }
        QFilter orgQf = new QFilter("accountorg", "=", Long.valueOf(orgIdList.get(0)));
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule",
                "biztype", new QFilter[]{orgQf, billStatusQf});
        if (CadEmptyUtils.isEmpty(costObjRule)) {
            getView().showTipNotification(ResManager.loadKDString("存在全部成本中心未设置成本计算方法=工单法，不支持按组件清单引入子物料数据。",
                    "WipCostInitList_11",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }
        AtomicInteger i = new AtomicInteger();
        // Counts the rules whose biztype is RO; the AtomicInteger gives the lambda a counter it
        // can change.
        costObjRule.forEach(x -> {
            if (BIZ_TYPE_RO.equals(x.getString("biztype"))) {
                i.set(i.get() + 1);
            }
        });
        if (0 == i.get()) {
            getView().showTipNotification(ResManager.loadKDString("存在全部成本中心未设置成本计算方法=工单法，不支持按组件清单引入子物料数据。",
                    "WipCostInitList_11",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }

        if (i.get() < costObjRule.size()) {
            getView().showTipNotification(ResManager.loadKDString("存在部分成本中心未设置成本计算方法=工单法，引入数据可能存在偏差。",
                    "WipCostInitList_12",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }
        // 判断是否有新增权限
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIdList.get(0), false, appNum,
                "aca_wipcostinit", "47156aff000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("无“在产品成本初始化”的“新增”权限，请联系管理员。", "WipCostInitList_13",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }

        return false;
    }


    /**
     * 保存数据
     *
     * @param orgId                核算组织id
     * @param costAccount          成本账簿
     * @param wipCostInitDataSet   在产品成本初始化
     */
    private void saveData(String costaccountId, String orgId, DynamicObject costAccount, DataSet wipCostInitDataSet,
                            Map<Long, Long> proEntryToCostObjIdMap, DynamicObjectCollection elementDetail,
                                                  Map<Long, String> elementDetailMap, Set<Long> costObjectIdSet) {
        // Only logs the start and passes the same arguments on to getSaveDataList.
        logger.info("在产品成本初始化引入：封装保存数据开始");
        getSaveDataList(costaccountId, orgId, costAccount, wipCostInitDataSet, proEntryToCostObjIdMap, elementDetail, elementDetailMap, costObjectIdSet);
    }

    /**
     * 封装并保存数据
     */
    private void getSaveDataList(String costAccountId, String orgId, DynamicObject costAccount, DataSet wipCostInitDataSet, Map<Long, Long> proEntryToCostObjIdMap, DynamicObjectCollection elementDetail, Map<Long, String> elementDetailMap, Set<Long> costObjectIdSet) {
        // Turns the component rows of one batch, which are sorted by order entry, into
        // aca_wipcostinit bills and saves them in one save operation. A new bill group starts
        // whenever probill changes, which preOrderentryid tracks. An order without a bill gets a
        // new bill with element rows. An existing bill in status "A" has its "001" rows rebuilt.
        // An existing bill in any other status is left alone. Each row is then placed into the
        // current bill's sub-entries through getEntryEntity.
        Long preOrderentryid = 0L;
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency AS currency",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(costAccountId))});
        // Each new bill takes the currency of the cost account's calpolicy.
        Long currency = result.getLong("currency");
        long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp and one user are shared by every bill created in this call.
        Date date = new Date();
        DynamicObjectCollection existWipCostInitIdsDy = WipCostInitHelper.getWipCostInitDyCollection(Long.valueOf(orgId), Long.valueOf(costAccountId));//查询已存在的在产品成本初始化单据

        Map<Long, DynamicObject> existWipCostInit = new HashMap<>(16);//存储已存在的对象
        Set<Long> wipCostInitIdSet = new HashSet<>(16);
        Map<Long, String> existWipCostInitIdsMap = new HashMap<>(16);
        if (!existWipCostInitIdsDy.isEmpty()) {
            logger.info("组件清单重复引入问题-existWipCostInitIdsDy：{}", existWipCostInitIdsDy.size());
            // Maps each existing bill's probill to its billstatus; when two bills share a probill,
            // the first one's status is kept.
            existWipCostInitIdsMap = existWipCostInitIdsDy.stream().collect(Collectors.toMap(x -> x.getLong("probill"), y -> y.getString("billstatus"), (first, second) -> first));
            wipCostInitIdSet = existWipCostInitIdsDy.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            logger.info("组件清单重复引入问题-wipCostInitIdSet，长度===={},值===={}", existWipCostInit.size(), wipCostInitIdSet);
            // Existing bills are loaded in full so their entries can be edited and saved again;
            // below, the map is looked up by order entry id.
            existWipCostInit = WipCostInitHelper.getExistWipCostInit(wipCostInitIdSet);
            logger.info("组件清单重复引入问题-existWipCostInit，长度===={}", existWipCostInit.size());
        }
        // isViewSubItem decides whether getEntryEntity also splits each price into per-sub-element
        // amounts.
        boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(Long.parseLong(costAccountId));
        logger.info("组件清单引入-成本账簿是否为分项：{}", isViewSubItem);
        // getPrice receives a copy because it reads its DataSet to the end, and wipCostInitDataSet
        // is still needed for the main loop.
        DataSet priceDataSet = getPrice(costAccountId, orgId, isViewSubItem, wipCostInitDataSet.copy());
        Map<Long, List<Row>> priceMap = new HashMap<>();
        // Price rows are grouped by material, so one material can carry several price rows. A null
        // price DataSet leaves the map empty, and then no sub-entry gets an amount.
        if (priceDataSet != null) {
            for (Row row : priceDataSet) {
                Long material = row.getLong("material");
                if (!priceMap.containsKey(material)) {
                    priceMap.put(material, new ArrayList<>());
                }
                priceMap.get(material).add(row);
            }
        }
        logger.info("组件清单引入，取价接口分项信息，是否分项==={}，值==={}", isViewSubItem, priceMap);
        //获取成本对象的数据实体
        DynamicObject[] costObjectDynamicObjects = BusinessDataServiceHelper
                .load(costObjectIdSet.toArray(), EntityMetadataCache.getDataEntityType("cad_costobject"));
        // Indexes the loaded cost objects by id, so a new bill can copy the material, base unit
        // and auxiliary property of its cost object.
        Map<Long, DynamicObject> costObjectMap = new HashMap<>();
        if (costObjectDynamicObjects != null) {
            for (DynamicObject costObjectDynamicObject : costObjectDynamicObjects) {
                costObjectMap.put(costObjectDynamicObject.getLong("id"), costObjectDynamicObject);
            }
        }
        DynamicObject wipCostInitListDy = null;
        List<DynamicObject> saveList = new ArrayList<>(16);

        Set<Long> materialSet = new HashSet<>(16);
        // The materials are collected from another copy, which leaves wipCostInitDataSet itself
        // unread for the main loop.
        DataSet wipCostInitDataSetCopy = wipCostInitDataSet.copy();
        for (Row row : wipCostInitDataSetCopy) {
            materialSet.add(row.getLong("material"));
        }

        // 根据物料id、核算组织id获取对应的要素和子要素关系
        Map<Long, Long[]> matIdToPairMap = (Map<Long, Long[]>)
                DispatchServiceHelper.invokeBizService("macc",
                        "cad", "SubElementAndMatService",
                        "getSubElementByOrg",
                        new Object[]{Long.valueOf(orgId), materialSet, new Date(), Boolean.TRUE});
        // For each material, the service returns a pair whose first value is an element and whose
        // second is a sub-element. All elements and all sub-elements are gathered into two sets.
        // These sets decide which "001" rows a bill gets: one per distinct sub-element, each
        // tagged with the element that elementSet's iteration returns first.
        Set<Long> elementSet = new HashSet<>();
        Set<Long> subElementSet = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(matIdToPairMap)) {
            matIdToPairMap.values().forEach(x -> {
                elementSet.add(x[0]);
                subElementSet.add(x[1]);
            });
        }

        // 遍历单据
        while (wipCostInitDataSet.hasNext()) {
            Row wipCostInit = wipCostInitDataSet.next();
            Long costCenterId = wipCostInit.getLong("costcenter");
            Long material = wipCostInit.getLong("material");
            Long probillId = wipCostInit.getLong("probill");
            BigDecimal stockqty = wipCostInit.getBigDecimal("stockqty");
            BigDecimal quainwaqty = wipCostInit.getBigDecimal("quainwaqty");
            BigDecimal unquainwaqty = wipCostInit.getBigDecimal("unquainwaqty");
            BigDecimal scrinwaqty = wipCostInit.getBigDecimal("scrinwaqty");
            // The opening WIP quantity is the entry quantity minus the qualified, unqualified and
            // scrap inbound quantities, so 100 - 60 - 5 - 5 gives 30. It is only used when a new
            // bill is created, taken from the first row of its order.
            BigDecimal initqty = stockqty.subtract(quainwaqty).subtract(unquainwaqty).subtract(scrinwaqty);
            // Rows without a material are skipped before any bill is chosen.
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            // A bill is chosen again when none is current or when the order entry has changed. For
            // an existing bill in another status, the current bill is set to null, so each of that
            // order's rows re-enters this branch and is skipped again.
            if (wipCostInitListDy == null || !preOrderentryid.equals(probillId)) {
                if (existWipCostInit.containsKey(probillId)) {
                    preOrderentryid = probillId;
                    // Only existing bills still in status "A" have their "001" element rows
                    // rebuilt. The rows of an order whose bill is in any other status are skipped.
                    if ("A".equals(existWipCostInitIdsMap.get(probillId))) {
                        wipCostInitListDy = existWipCostInit.get(probillId);
                        if (CadEmptyUtils.isEmpty(wipCostInitListDy)) {
                            continue;
                        }
                        DynamicObjectCollection entryentityDy = wipCostInitListDy.getDynamicObjectCollection("entryentity");
                        if (entryentityDy.isEmpty()) {
                            continue;
                        }
                        List<DynamicObject> removeDynamicObjects = new ArrayList<>();
                        // Only rows of element type "001" are removed, together with their
                        // sub-entries; rows of other elements keep their values. The type is
                        // looked up in elementDetailMap by element id. If reading the id throws,
                        // the element's own type is read instead, and a row passes when the mapped
                        // type is "001" or that fallback type is 1.
                        for (DynamicObject dynamicObject : entryentityDy) {
                            String elementTypeStr = null;
                            long elementType = 0;
                            try {
                                elementTypeStr = elementDetailMap.get(dynamicObject.getLong("element"));
                            } catch (Exception e) {
                                logger.error("getSaveDataList error -> {}", e.getMessage());
                                elementType = dynamicObject.getLong("element.type");
                            }
                            if (!"001".equals(elementTypeStr) && !(elementType == 1)) {
                                continue;
                            }
                            DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                            // 删除子项信息
                            subentryentity.clear();
                            removeDynamicObjects.add(dynamicObject);
                        }
                        if (!CadEmptyUtils.isEmpty(removeDynamicObjects)) {
                            // 删除指定行
                            removeDynamicObjects.forEach(entryentityDy::remove);
                        }
                        // 重新生成分录行
                        if (!CadEmptyUtils.isEmpty(subElementSet)) {
                            // 新增分录行
                            AtomicInteger size = new AtomicInteger();
                            // The removed rows are replaced by one row per sub-element, numbered
                            // from 1 by an AtomicInteger that the lambda can change.
                            subElementSet.forEach(x -> {
                                DynamicObject newEntryRow = entryentityDy.addNew();
                                // 设置分录序号
                                newEntryRow.set("seq", size.incrementAndGet());
                                // 设置要素名称:只取第一个
                                newEntryRow.set("element", new ArrayList<>(elementSet).get(0));
                                // 设置子要素名称
                                newEntryRow.set("subelement", x);
                            });
                        }
                    } else {
                        // Setting the current bill to null makes getEntryEntity ignore this
                        // order's rows.
                        wipCostInitListDy = null;
                        continue;
                    }
                } else {
                    // A new bill records the order's cost center, cost object and currency, status
                    // "A" and source "importmftstock", so a later import finds it as an existing
                    // bill for the same probill.
                    preOrderentryid = probillId;
                    wipCostInitListDy = BusinessDataServiceHelper
                            .newDynamicObject("aca_wipcostinit");
                    // getBillNo returns an empty string and shows a tip when the coding rule
                    // fails, so the bill then keeps an empty number.
                    wipCostInitListDy.set("billno", getBillNo(wipCostInitListDy, orgId));
                    wipCostInitListDy.set("org", orgId);
                    wipCostInitListDy.set(COSTACCOUNT, costAccount);
                    wipCostInitListDy.set("costcenter", costCenterId);
                    wipCostInitListDy.set("costobject", proEntryToCostObjIdMap.get(probillId));
                    wipCostInitListDy.set("billstatus", "A");
                    wipCostInitListDy.set("source", "importmftstock");
                    wipCostInitListDy.set("currency", currency);
                    wipCostInitListDy.set("initqty", initqty);
                    // The cost object is found through this row's probill; its material supplies
                    // the assigned product, the base unit and, with its aux property, the bill
                    // header.
                    DynamicObject costObject = costObjectMap.get(proEntryToCostObjIdMap.get(probillId));
                    //成本对象对应的物料
                    DynamicObject materialDy = costObject.getDynamicObject("material");
                    Map<Long, Long> matBaseUnit = MatHelper
                            .getMatBaseUnit(Collections.singleton((Long) materialDy.getPkValue()));
                    if (!matBaseUnit.isEmpty()) {
                        wipCostInitListDy.set("baseunit", matBaseUnit.get(materialDy.getPkValue()));
                    }
                    //成本对象对应的辅助属性
                    wipCostInitListDy.set("auxpty", costObject.getLong("auxpty.id"));
                    //成本对象对应的产品
                    wipCostInitListDy.set("assignedproduct", materialDy);
                    wipCostInitListDy.set("creator", currUserId);
                    wipCostInitListDy.set("createtime", date);
                    wipCostInitListDy.set("modifier", currUserId);
                    wipCostInitListDy.set("modifytime", date);
                    DynamicObjectCollection entryentity = wipCostInitListDy.getDynamicObjectCollection("entryentity");
                    AtomicInteger size = new AtomicInteger();
                    // With no element details, a new bill gets no entry rows and so receives no
                    // sub-entries from getEntryEntity.
                    if (elementDetail != null) {
                        // 分项
                        if (!CadEmptyUtils.isEmpty(subElementSet)) {
                            // 循环生成 分录行
                            subElementSet.forEach(x -> {
                                DynamicObject newEntryRow = entryentity.addNew();
                                // 设置分录序号
                                newEntryRow.set("seq", size.incrementAndGet());
                                // 设置要素名称:只取第一个
                                newEntryRow.set("element", new ArrayList<>(elementSet).get(0));
                                // 设置子要素名称
                                newEntryRow.set("subelement", x);
                            });
                        }
                        //其他要素
                        for (DynamicObject ele : elementDetail) {
                            // Rows for every element detail that is not "001" follow the
                            // sub-element rows, and seq continues from them. For example,
                            // sub-elements {s1, s2} plus two other details give seq 1, 2, 3 and 4.
                            long elementId = ele.getLong("element.id");
                            if ("001".equals(elementDetailMap.get(elementId))) {
                                continue;
                            }
                            size.set(size.get() + 1);
                            DynamicObject dynamicObjectEntry = entryentity.addNew();
                            dynamicObjectEntry.set("seq", size.get());
                            dynamicObjectEntry.set("element", elementId);
                            dynamicObjectEntry.set("subelement", ele.getLong("subelement.id"));
                        }
                    }
                }
                // Each bill is added once per order entry, on that order's first row; the later
                // rows of the same order only add sub-entries.
                saveList.add(wipCostInitListDy);
            }
            // Every row, including the first row of an order, places its material into the current
            // bill's "001" rows.
            getEntryEntity(elementDetailMap, wipCostInitListDy, material, wipCostInit, priceMap, isViewSubItem, matIdToPairMap);
        }
        // Amounts are totalled and empty "001" rows are dropped only after all rows have been
        // placed, because a bill's sub-entries come from many rows.
        if (!CadEmptyUtils.isEmpty(saveList)) {
            //汇总子分录金额，删除子分录为空的行
            updateEntryEntity(elementDetailMap, saveList, matIdToPairMap);
            logger.info("组件清单引入-保存，个数：{}", saveList.size());
            OperationResult resultOp = OperationServiceHelper.executeOperate("save",
                    "aca_wipcostinit", saveList.toArray(new DynamicObject[0]),
                    OperateOption.create());
            // A failed save fails the import with the first validation error, or the operation's message.
            if (!resultOp.isSuccess()) {
                String message = resultOp.getValidateResult().getValidateErrors().isEmpty() ? resultOp.getMessage()
                        : resultOp.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage();
                logger.info("组件清单引入-保存错误信息：{}", message);
                // Throwing here makes improtWipCostInit report an error for the whole import.
                throw new KDBizException(message);
            }
            logger.info("组件清单引入-保存，个数：{}", resultOp);
        }
    }

    /**
     * 更新单据分录数据
     *
     * @param elementDetailMap
     * @param saveList
     * @param matIdToPairMap
     */
    private void updateEntryEntity(Map<Long, String> elementDetailMap, List<DynamicObject> saveList, Map<Long, Long[]> matIdToPairMap) {
        // For each bill, sets the amount of every "001" row to the sum of its sub-entry
        // subamounts. It drops the "001" rows without sub-entries, but only when at least one
        // "001" row has sub-entries; if all are empty, all stay. removeIndex holds 1-based
        // positions. For rows [A: 001 and empty, B: another element, C: 001 with sub-entries],
        // removeIndexList is [1], count is 2 and removeCount is 1, so row 0 is removed.
        saveList.forEach(x -> {
            DynamicObjectCollection entryentityDy = x.getDynamicObjectCollection("entryentity");
            int removeIndex = 0;
            int count = 0;
            int removeCount = 0;
            List<Integer> removeIndexList = new ArrayList<>();
            if (!entryentityDy.isEmpty()) {
                for (DynamicObject dynamicObject : entryentityDy) {
                    removeIndex++;
                    String elementTypeStr = null;
                    long elementType = 0;
                    try {
                        elementTypeStr = elementDetailMap.get(dynamicObject.getLong("element"));
                    } catch (Exception e) {
                        logger.error("updateEntryEntity error -> {}", e.getMessage());
                        elementType = dynamicObject.getLong("element.type");
                    }
                    if (!"001".equals(elementTypeStr) && !(elementType == 1)) {
                        continue;
                    }
                    count++;
                    BigDecimal amount = BigDecimal.ZERO;
                    DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                    if (subentryentity.isEmpty()) {
                        // 子分录为空
                        removeCount++;
                        removeIndexList.add(removeIndex);
                        continue;
                    }
                    for (DynamicObject object : subentryentity) {
                        amount = amount.add(object.getBigDecimal("subamount"));
                    }
                    // 设置主分录的金额
                    dynamicObject.set("amount", amount);
                }
                if (!CadEmptyUtils.isEmpty(removeIndexList) && removeCount < count) {
                    // 从后往前删除，避免行号错位
                    for (int k = removeIndexList.size() - 1; k >= 0; k--) {
                        entryentityDy.remove(removeIndexList.get(k).intValue() - 1);
                    }
                }
            }
        });

    }

    /**
     * 更新单据分录数据
     *
     * @param elementDetailMap
     * @param wipCostInitListDy
     * @param material
     * @param wipCostInit
     * @param priceMap
     * @param matIdToPairMap
     */
    private void getEntryEntity(Map<Long, String> elementDetailMap, DynamicObject wipCostInitListDy, Long material,
                                Row wipCostInit, Map<Long, List<Row>> priceMap, boolean isViewSubItem,
                                Map<Long, Long[]> matIdToPairMap) {
        // Adds one sub-entry for the component row to each "001" row of the bill whose sub-element
        // equals the second value of the material's pair in matIdToPairMap. The sub-entry takes a
        // new id, the material, unit, aux property and wipqty, with seq placed after the existing
        // sub-entries. When the material has price rows, it also gets subamount and, in sub-item
        // mode, a JSON list of amounts per element. A null bill means the order's bill is not to
        // be changed.
        if (wipCostInitListDy == null) {
            return;
        }
        DynamicObjectCollection entryentityDy = wipCostInitListDy.getDynamicObjectCollection("entryentity");
        if (!entryentityDy.isEmpty()) {
            for (DynamicObject dynamicObject : entryentityDy) {
                String elementTypeStr = null;
                long elementType = 0;
                try {
                    elementTypeStr = elementDetailMap.get(dynamicObject.getLong("element"));
                } catch (Exception e) {
                    logger.error("getEntryEntity error -> {}", e.getMessage());
                    elementType = dynamicObject.getLong("element.type");
                }
                if (!"001".equals(elementTypeStr) && !(elementType == 1)) {
                    continue;
                }
                DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                int size = subentryentity.size();
                // 不等于 子要素中设置的子要素
                long subelementId = dynamicObject.getLong("subelement_id");
                if (subelementId == 0) {
                    subelementId = dynamicObject.getLong("subelement");
                }
                // A material with no element/sub-element pair in matIdToPairMap goes into no row.
                Long[] subelementPair = matIdToPairMap.get(material);
                if (subelementPair == null || subelementId != subelementPair[1]) {
                    continue;
                }
                DynamicObject subentryentityDy = subentryentity.addNew();
                // A new id is drawn for table t_aca_wipcostinitsubentry and set on the sub-entry
                // when it is created.
                long entryId = DB.genLongId("t_aca_wipcostinitsubentry");
                subentryentityDy.set("id", entryId);
                subentryentityDy.set("submateriel", material);
                subentryentityDy.set("subbaseunit", wipCostInit.get("materialunit"));
                subentryentityDy.set("subauxpty", wipCostInit.getLong("auxpty"));
                BigDecimal subqty = wipCostInit.getBigDecimal("wipqty");
                subentryentityDy.set("subqty", subqty);
                subentryentityDy.set("seq", (size + 1));
                //金额=取价接口各行单位成本之和*子分录数量
                BigDecimal actualCostSum = BigDecimal.ZERO;
                List<Row> rows = new ArrayList<>(16);
                // Without price rows for the material, neither subamount nor the sub-item JSON is
                // set.
                if (priceMap.containsKey(material)) {
                    rows = priceMap.get(material);
                    if (!CadEmptyUtils.isEmpty(rows)) {
                        for (Row row : rows) {
                            BigDecimal actualcost = row.getBigDecimal("actualcost");
                            BigDecimal baseqty = row.getBigDecimal("baseqty");
                            // The unit cost for each price row is actualcost / baseqty, at scale
                            // 10 with rounding mode HALF_UP, and these unit costs are summed.
                            // For example, 50/10 + 30/6 = 10, and with subqty 3 the subamount is
                            // 30. A zero baseqty throws an ArithmeticException.
                            actualCostSum = actualCostSum.add(actualcost.divide(baseqty, 10, RoundingMode.HALF_UP));
                        }
                    }
                    BigDecimal subamount = subqty.multiply(actualCostSum);
                    subentryentityDy.set("subamount", subamount);
                    // In sub-item mode, each price row becomes a WipInitSubItem with its cost
                    // element, sub-element and amount, which is the rounded unit cost times
                    // subqty. The list is stored as JSON in subitemjson_tag. These amounts sum
                    // exactly to subamount, since BigDecimal multiplication does not round.
                    if (isViewSubItem) {
                        List<WipInitSubItem> subItems = new ArrayList<>(10);
                        if (!CadEmptyUtils.isEmpty(rows)) {
                            rows.forEach(x -> {
                                WipInitSubItem subItem = new WipInitSubItem();
                                subItem.setSelement(x.getLong("costelement"));
                                subItem.setSsubelement(x.getLong("costsubelement"));
                                BigDecimal actualcost = x.getBigDecimal("actualcost");
                                BigDecimal baseqty = x.getBigDecimal("baseqty");
                                subItem.setSamount(actualcost.divide(baseqty, 10, RoundingMode.HALF_UP).multiply(subqty));
                                subItems.add(subItem);
                            });
                            subentryentityDy.set("subitemjson_tag", JSONObject.toJSONString(subItems));
                        }
                    }

                }
            }
        }
    }


    /**
     * Collects the distinct materials of the component rows, reading the given copy to its end,
     * and fetches their prices through getPriceDataSet.
     */
    private DataSet getPrice(String costaccountId, String orgId, boolean isViewSubItem, DataSet wipCostInitDataSetCopy) {
        logger.info("在产品成本初始化-引入组件清单-调用取价接口开始");
        // 设置物料集合
        Set<Long> materialList = new HashSet<>(16);
        // 遍历单据
        while (wipCostInitDataSetCopy.hasNext()) {
            Row wipCostInit = wipCostInitDataSetCopy.next();
            Long material = wipCostInit.getLong("material");
            materialList.add(material);
        }
        DataSet priceDataSet = getPriceDataSet(Long.valueOf(costaccountId),
                Long.valueOf(orgId), materialList, isViewSubItem);
        logger.info("在产品成本初始化-引入组件清单-调用取价接口结束");
        return priceDataSet;
    }


    /**
     * 组件清单引入操作后处理
     *
     * @param event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Starts the component-list import after the "importmftstock" operation. It repeats the
        // org check and paramValidate, then takes the lock named "WipImportmftstock" plus the org
        // id. If another import holds that lock, the user is told to wait and nothing runs. The
        // import runs through ProgressHelper.excute with a new progress id, and the task's finally
        // block closes the lock, so the lock is held for the whole import.
        String opKey = event.getOperateKey();
        if ("importmftstock".equals(opKey)) {
            String costaccountId = getPageCache().get(COSTACCOUNT);
            String orgId = getPageCache().get(ORG_FIELD);
            List<String> orgList = new ArrayList<>(10);
            if (!StringUtils.isEmpty(orgId)) {
                // The whole parsed org list, not just its first element, is passed to
                // paramValidate, which reads its first entry.
                orgList = SerializationUtils.fromJsonString(orgId, List.class);
                if (!CadEmptyUtils.isEmpty(orgList)) {
                    orgId = orgList.get(0);
                }
            }
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId) || !OrgUnitServiceHelper.checkOrgFunction(Long.parseLong(orgId), "10")) {
                getView().showErrorNotification(ResManager.loadKDString("未获取到选中的核算组织。",
                        "WipCostInitList_0",
                        "macc-aca-formplugin", new Object[0]));
                return;
            }
            if (paramValidate(costaccountId, orgList)) {
                return;
            }
            // 加锁，同一组织同时只能进行一次在产品成本初始化引入
            String lockId = "WipImportmftstock" + orgId;
            DLock lock = DLock.create(lockId, ResManager.loadKDString("在产品成本初始化-组件清单引入",
                    "WipCostInitList_19", "macc-aca-formplugin", new Object[0]));
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                getView().showErrorNotification(ResManager.loadKDString("当前单据正在生成更新申请单，请稍后执行。", "WipCostInitList_25",
                        "macc-aca-formplugin", new Object[0]));
                return;
            }
            String progressId = UUID.randomUUID().toString();
            // orgId is reassigned above, so a final copy is taken for use inside the lambda.
            String finalOrgId = orgId;
            ProgressHelper.excute(getView(), progressId,
                    ResManager.loadKDString("引入数据",
                            "WipCostInitList_26",
                            "macc-aca-formplugin", new Object[0]), () -> {
                        // The result map is stored as JSON under "responseInfo", together with any
                        // error entries added here, for closedCallBack to read when the progress
                        // form closes.
                        Map<String, String> responseInfo = new HashMap<>(2);
                        try {
                            responseInfo = improtWipCostInit(costaccountId, progressId, finalOrgId);
                        } catch (Exception e) {
                            logger.error("improtWipCostInit error -> {}", e.getMessage());
                            // 报错，通知给前台页面，并且记录日志
                            MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                            // 错误信息
                            MsgUtils.putMsg2Map("error",
                                    String.format(ResManager.loadKDString("引入失败：%s", "WipCostInitList_8", "macc-aca-formplugin", new Object[0]), e.toString()),
                                    responseInfo);
                            ProgressHelper.showError(progressId, e.getMessage());
                        } finally {
                            lock.close();
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        getPageCache().put("responseInfo", responseInfoStr);

                    }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        }
    }

    /**
     * 在本方法已把所有数据准备好
     *
     * @param orderEntryQtyDataSet
     * @param mftOrderRows
     * @param costObjectRows
     * @return
     */
    private DataSet getWipCostInitDataSet(DataSet orderEntryQtyDataSet, DataSet mftOrderRows, DataSet costObjectRows) {
        // Combines the component rows, cost objects and order entry quantities into the rows that
        // getSaveDataList reads. Component rows keep auxpty only for materials whose auxiliary
        // property affects price, and matversion only for materials with versions enabled;
        // otherwise each becomes 0, and the rows are then grouped with wipqty summed. For example,
        // two rows of one order and material with auxpty 5 and 7 and wipqty 2 and 3 become one row
        // with auxpty 0 and wipqty 5 when the material does not affect price.
        logger.info("在产品成本初始化引入：getWipCostInitDataSet-联查获取保存时全部数据开始");
        HashSet<Long> matIdSet = new HashSet<>();//用来存放组件清单物料id的集合
        DataSet mftOrderRowsCopy = mftOrderRows.copy();//物料复制一份出来为了取出物料id
        while (mftOrderRowsCopy.hasNext()) {//遍历赋值
            Row next = mftOrderRowsCopy.next();
            Long material = next.getLong("material");
            matIdSet.add(material);
        }
        DataSet affectPriceDs = getAffectPriceDs(matIdSet);//获取辅助属性影响价格的物料数据集
        DataSet bomVersionDs = getBomVersionDs(matIdSet);//获取启用物料版本的物料数据集
        // Left joins keep every component row. For a material absent from the price or version set
        // the join key is null, which the case expressions turn into 0.
        mftOrderRows = mftOrderRows
                // 组件清单 左关联 辅助属性影响价格的物料
                .leftJoin(affectPriceDs)
                .on("material", "effectpricemat").select(
                        new String[]{"orderentryid", "unit", "material", "lot",
                                "wipqty", "matversion",
                                "case when effectpricemat>0  then auxpty else 0L end auxpty", "materialunit"})
                .finish()
                .leftJoin(bomVersionDs)
                .on("material", "enableVersionMat").select(
                        new String[]{"orderentryid", "unit", "material", "lot",
                                "wipqty", "auxpty",
                                "case when enableVersionMat>0  then matversion else 0L end matversion",
                                "materialunit"})
                .finish()
                .groupBy(new String[]{"orderentryid", "unit", "material", "matversion", "lot",
                        "auxpty", "materialunit"}).sum("wipqty").finish();
        // Joining on orderentryid = probill brings in the cost object fields, and sorting by
        // orderentryid puts each order's rows together, which getSaveDataList relies on to start
        // one bill per order. A second join on probill = entryid then adds stockqty and the
        // inbound quantities used for initqty.
        DataSet wipCostInitDataSet = mftOrderRows
                // 组件清单 左关联 成本对象
                .leftJoin(costObjectRows)
                .on("orderentryid", "probill")
                .select(mftOrderRows.getRowMeta().getFieldNames(), costObjectRows.getRowMeta().getFieldNames())
                .finish()
                .orderBy(new String[]{"orderentryid"});//按orderentryid 排序
        //( 组件清单 左关联 成本对象 ) 左关联 工单完工数量
        wipCostInitDataSet = wipCostInitDataSet
                .leftJoin(orderEntryQtyDataSet)
                .on("probill", "entryid")
                .select(wipCostInitDataSet.getRowMeta().getFieldNames(),
                        orderEntryQtyDataSet.getRowMeta().getFieldNames()).finish();
        logger.info("在产品成本初始化引入：getWipCostInitDataSet-联查获取保存时全部数据结束");
        return wipCostInitDataSet;
    }

    private DataSet getMftOrderRows(Set<Long> mftorderIds, Set<Long> omMftorderIds) {
        // Reads the component lists in status "C", for non-outsourced entries from pom_mftstock
        // and for outsourced entries from om_mftstock, using the same field list for both, and
        // unions them. Returns null when the union is empty, and the caller then skips the batch.
        logger.info("在产品成本初始化引入：获取组件清单、委外工单数据开始");
        QFilter mftorderIdsFilter = new QFilter("orderentryid", "in", mftorderIds);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        DataSet mftOrderRows = QueryServiceHelper.queryDataSet(
                "WipCostInitListpom_mftstock",
                "pom_mftstock", getQueryFileName(),
                new QFilter[]{mftorderIdsFilter, billStatusFilter}, null);

        QFilter omMftorderIdsFilter = new QFilter("orderentryid", "in", omMftorderIds);
        DataSet omMftOrderRows = QueryServiceHelper.queryDataSet(
                "WipCostInitListom_mftstock",
                "om_mftstock", getQueryFileName(),
                new QFilter[]{omMftorderIdsFilter, billStatusFilter}, null);
        mftOrderRows = mftOrderRows.union(omMftOrderRows);
        if (mftOrderRows.isEmpty()) {
            return null;
        }
        logger.info("在产品成本初始化引入：获取组件清单、委外工单数据结束");
        return mftOrderRows;
    }

    /**
     * 取价接口返回的结果
     *
     * @param costAccount 成本账簿
     * @param calorg      核算组织
     * @param materials   物料
     * @return 取价接口返回的数据集
     */
    private DataSet getPriceDataSet(Long costAccount, Long calorg, Set<Long> materials, boolean isViewSubItem) {
        // Fetches prices for the materials in the account's current period, limited to the storage
        // orgs under the accounting org on which the user has aca_wipcostinit permission. A null
        // permission list becomes an empty set. Without a current period it returns null, and then
        // no sub-entry receives an amount.
        logger.info("期初加权平均价-存货接口-核算余额表-开始。参数：成本账簿：{}；核算组织：{}，物料：{}",
                costAccount, calorg, materials);
        // 查当前核算组织下用户有权限的库存组织
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(calorg,
                "aca_wipcostinit", AppIdHelper.getCurAppNum(getView()));
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        Set<Long> stoOrgs = new HashSet<>(hasPermInvOrgs);
        DynamicObject curPeriodDy = PeriodHelper.getCurrentPeriod(costAccount);
        if (curPeriodDy == null) {
            return null;
        }
        Long currentPeriodId = curPeriodDy.getLong("id");
        return WipCostInitHelper.getPriceDataSet(costAccount, currentPeriodId, stoOrgs,
                materials, isViewSubItem);
    }

    /**
     * 刷新进度条
     *
     * @param opContent  需要改变的内容
     * @param nowComplete 当前完成数 (-1代表完成)
     * @param total      总实例数(=0代表不变)
     * @param isAddNum   是否累计数量
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,
                                          String progressId) {
        // Updates the stored progress parameters of the given progress id and does nothing when
        // none are stored. With isAddNum, the count is added, so complete 3 plus nowComplete 2
        // gives 5. A nowComplete of -1 finally sets completion equal to the total, which marks the
        // bar finished.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);// 操作内容
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);// 总数
        }
        paramDto.setUnit(ResManager.loadKDString("步", "WipCostInitList_14",
                "macc-aca-formplugin", new Object[0]));// 单位
        paramDto.setDurationTimes(0);// 重设每阶段所用时间
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }


    /**
     * 获取单据编号
     *
     * @param addWipCost
     */
    private String getBillNo(DynamicObject addWipCost, String orgId) {
        // Asks the coding rule of aca_wipcostinit for a number, using the new bill and the org id.
        // Any failure is logged and shown as a tip, and an empty string is returned.
        String number = "";
        try {
            number =
                    CodeRuleServiceHelper
                            .getNumber("aca_wipcostinit", addWipCost, String.valueOf(orgId));
        } catch (Exception e) {
            logger.error("单据编号获取失败,请检查是否启用编号规则。", e);
            this.getView().showTipNotification(ResManager.loadKDString("单据编号获取失败，请检查是否启用编号规则。",
                    "WipCostInitList_15",
                    "macc-aca-formplugin", new Object[0]));
        }
        return number;
    }

    // 获取组件清单查询字段
    private String getQueryFileName() {
        // The aliases here (orderentryid, unit, material, matversion, lot, wipqty, auxpty,
        // materialunit) are the column names that getWipCostInitDataSet joins, groups and selects,
        // so renaming one here means renaming it there too.
        return "orderentryid,baseunitid as unit,stockentry.materielmasterid as material,stockentry.bomreversion as matversion,stockentry.lot as lot,stockentry.wipqty as wipqty,stockentry.childauxpropertyid as auxpty,stockentry.materialunitid materialunit";
    }


    /**
     * @param materialIdSet 物料id
     * @return 辅助属性影响价格的物料
     */
    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        // Returns the ids of the given materials that use auxiliary properties and have an entry
        // marked as affecting price. distinct keeps one row per material, so the left join in
        // getWipCostInitDataSet does not repeat component rows.
        QFilter filter = new QFilter("id", "in", materialIdSet);
        filter.and("isuseauxpty", "=", Boolean.TRUE);
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        return QueryServiceHelper.queryDataSet("getAffectPriceDsmat", "bd_material", "id as effectpricemat",
                new QFilter[]{filter}, null).distinct();
    }


    /**
     * @param matIdSet 物料id
     * @return 启用物料版本的物料
     */
    private DataSet getBomVersionDs(HashSet<Long> matIdSet) {
        // Returns the ids of the given materials that have material versions enabled, one row per
        // material, for the version join in getWipCostInitDataSet.
        QFilter filter = new QFilter("id", "in", matIdSet);
        filter.and("isenablematerialversion", "=", Boolean.TRUE);
        return QueryServiceHelper.queryDataSet("getBomVersionDs", "bd_material", "id as enableVersionMat",
                new QFilter[]{filter}, null).distinct();
    }

    /**
     * Replaces the model's entryentity rows with one row per distinct sub-element from the element
     * details. Element and sub-element are set inside beginInit/endInit and the changed flag is
     * cleared, then the grid is refreshed. With no element details, the existing entries are left
     * as they are.
     */
    private void setElementInfo() {
        DynamicObjectCollection elementDetail = getElementDetail();
        if (elementDetail == null) {
            return;
        }
        this.getModel().deleteEntryData("entryentity");
        Set<Long> subEle = new HashSet<>();
        for (DynamicObject ele : elementDetail) {
            // 存在相同子要素的数据，则直接跳过
            if (subEle.contains(ele.getLong("subelement.id"))) {
                continue;
            }
            subEle.add(ele.getLong("subelement.id"));
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().beginInit();
            this.getModel().setValue("element", ele.getLong("element.id"), index);
            this.getModel().setValue("subelement", ele.getLong("subelement.id"), index);
            this.getModel().endInit();
            this.getModel().setDataChanged(false);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Finds the element details for the cost type loaded by CommonConstant.ACA_COST_TYPE_ID. These
     * are the enabled elements in status "C" of that type's element type, paired with enabled
     * default sub-elements in status "C", ordered by element number. Returns null when the cost
     * type is missing or no detail matches, and callers read null as no element rows.
     */
    private DynamicObjectCollection getElementDetail() {
        this.getView().getFormShowParameter().getStatus();
        DynamicObject costType = BusinessDataServiceHelper.loadSingle(CommonConstant.ACA_COST_TYPE_ID,
                "cad_costtype");
        if (costType == null) {
            return null;
        }
        long elementTypeId = costType.getLong("elementtype.id");
        Set<Long> elementIds = new HashSet<>();
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        QFilter qfEable = new QFilter("enable", "=", true);
        QFilter qfStatus = new QFilter("status", "=", "C");
        DynamicObjectCollection element = QueryServiceHelper.query("cad_element", "id",
                new QFilter[]{qfElementType, qfEable, qfStatus});

        for (DynamicObject ele : element) {
            elementIds.add(ele.getLong("id"));
        }
        QFilter qfDefaultValue = new QFilter("defaultvalue", "=", true);
        DynamicObjectCollection subElements = QueryServiceHelper
                .query("cad_subelement", "id",
                        new QFilter[]{qfDefaultValue, qfEable, qfStatus});
        Set<Long> subIds = new HashSet<>();
        for (DynamicObject sub : subElements) {
            subIds.add(sub.getLong("id"));
        }
        QFilter qfElement = new QFilter("element", "in", elementIds);
        QFilter qfSubElement = new QFilter("subelement", "in", subIds);
        DynamicObjectCollection elementDetail = QueryServiceHelper
                .query("cad_elementdetail", "element.id,element.type,subelement.id", new QFilter[]{qfElement,
                        qfSubElement, qfElementType}, "element.number");
        if (elementDetail.size() == 0) {
            return null;
        }
        return elementDetail;
    }


    /**
     * 构建 生产工单 和 委外工单 的完工数量 DataSet
     *
     * @param proBillEntrySet
     * @param proOmBillEntrySet
     * @param costAccountStartPeriod
     * @return
     */
    public DataSet buildComAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet, Date costAccountStartPeriod) {
        // Queries order entry quantities from pom_mftorder for non-outsourced entries and from
        // om_mftorder for outsourced ones, each limited by getqFilter. As a side effect, each
        // non-empty input set is cleared and refilled with the entry ids the query returned, so
        // the caller's sets shrink to the entries open at the start date. Returns the union of
        // both results, whichever one exists, or null when neither set had ids.
        DataSet mftStockDs = null;
        DataSet mftOmStockDs = null;
        if (!proBillEntrySet.isEmpty()) {
            // 查询生产工单分录的完工数量
            QFilter filter = getqFilter(proBillEntrySet, costAccountStartPeriod);
            // 单据编号AS 工单号，treeentryentity.id 分录id，treeentryentity.material.masterid AS materialId  产品主数据id，treeentryentity.baseqty AS stockqty 数量
            mftStockDs = QueryServiceHelper.queryDataSet("WipCostInitListmftOrder",
                    "pom_mftorder", "billno AS mftOrderNo,treeentryentity.id entryid," +
                            "treeentryentity.material.masterid AS materialId," +
                            "treeentryentity.baseqty AS stockqty,treeentryentity.quainwaqty quainwaqty," +
                            "treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
                    new QFilter[]{filter}, null);
            if (mftStockDs != null) {
                // The set is refilled by reading a copy, which leaves mftStockDs unread for the
                // join.
                proBillEntrySet.clear();
                DataSet mftStockDsCopy = mftStockDs.copy();
                mftStockDsCopy.forEach(x -> proBillEntrySet.add(x.getLong("entryid")));
            }
        }
        if (!proOmBillEntrySet.isEmpty()) {
            // 查询委外工单分录的完工数量
            QFilter filter = getqFilter(proOmBillEntrySet, costAccountStartPeriod);
            // 单据编号AS 工单号，treeentryentity.id 分录id，treeentryentity.material.masterid AS materialId  产品主数据id，treeentryentity.baseqty AS stockqty 数量
            mftOmStockDs = QueryServiceHelper.queryDataSet("WipCostInitListmftOrder",
                    "om_mftorder", "billno AS mftOrderNo,treeentryentity.id entryid," +
                            "treeentryentity.material.masterid AS materialId," +
                            "treeentryentity.baseqty AS stockqty,treeentryentity.quainwaqty quainwaqty," +
                            "treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
                    new QFilter[]{filter}, null);
            if (mftOmStockDs != null) {
                proOmBillEntrySet.clear();
                DataSet mftOmStockDsCopy = mftOmStockDs.copy();
                mftOmStockDsCopy.forEach(x -> proOmBillEntrySet.add(x.getLong("entryid")));
            }
        }
        if (mftStockDs != null && mftOmStockDs != null) {
            return DataSetHelper.union(mftStockDs, mftOmStockDs);
        } else if (mftStockDs != null) {
            return mftStockDs;
        } else if (mftOmStockDs != null) {
            return mftOmStockDs;
        }
        return null;
    }

    /**
     * 查询条件
     *
     * @param proBillEntrySet
     * @param costAccountStartPeriod
     * @return
     */
    private QFilter getqFilter(Set<Long> proBillEntrySet, Date costAccountStartPeriod) {
        // Keeps entries whose beginbookdate is before the start date S and that either are not in
        // bizstatus "C", or are in "C" with a closebookdate after S. An entry closed on or before
        // S is dropped, while one closed after S is kept.
        QFilter filter = new QFilter("treeentryentity.id", "in", proBillEntrySet);
        filter.and(new QFilter("treeentryentity.beginbookdate", "<", costAccountStartPeriod));
        QFilter notClose = new QFilter("treeentryentity.bizstatus", "!=", "C");
        QFilter close = new QFilter("treeentryentity.bizstatus", "=", "C");
        close.and(new QFilter("treeentryentity.closebookdate", ">", costAccountStartPeriod));
        close = close.or(notClose);
        filter = filter.and(close);
        return filter;
    }

    /**
     * 成本对象引入
     *
     * @param orgId
     */
    private void costObjectImport(String orgId, String appnum) {
        // 加锁，同一组织同时只能进行一次成本对象引入
        String lockId = "CostObjectOperExecutor" + orgId;
        // Runs the cost object import service under the lock named "CostObjectOperExecutor" plus
        // the org id. If the lock is taken, it shows a tip and returns. Any exception is logged
        // and swallowed, and the lock is closed in finally. With multiple factories enabled, the
        // cost centers come from getCenterIdsByManuOrgIds for the org's production orgs; otherwise
        // all cost centers of the org are passed, with no production orgs.
        Map<String, String> resultInfo = null;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-成本对象引入",
                "WipCostInitList_16", "macc-aca-formplugin", new Object[0]));
        try {
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                getView().showTipNotification(ResManager.loadKDString("当前组织正在进行成本对象引入，请稍候执行。",
                        "WipCostInitList_17",
                        "macc-aca-formplugin", new Object[0]));
                return;
            }
            // A new progress id is passed to the service, separate from the progress bar of the
            // component-list import.
            String progressId = UUID.randomUUID().toString();
            // 是否启用多工厂
            if (OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
                // 获取此核算体系下使用此核算组织的生产组织集合
                List<Long> manuOrgIds =
                        OrgHelper.getProOrgsByOrgEntity(Long.valueOf(orgId),
                                "cad_costobject", appnum);
                // 通过生产组织集合找到成本中心id集合
                Set<Long> ccIds = getCenterIdsByManuOrgIds(Long.valueOf(orgId), manuOrgIds, appnum);
                // 成本对象引入动作
                resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                        new Object[]{null, null, orgId, new ArrayList<Object>(ccIds), manuOrgIds, appnum,
                                progressId});

                logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
            } else {
                List<Long> ccIds = OrgHelper.getCostCentersByOrg(Long.parseLong(orgId));
                // 成本对象引入动作(引入)
                resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                        new Object[]{null, null, Long.valueOf(orgId), new ArrayList<Object>(ccIds), null, appnum, progressId});
                logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
            }
        } catch (Exception e) {
            logger.error("成本核算对象-引入", e);
            resultInfo = new HashMap<>(10);
            MsgUtils.putMsg2Map("error",
                    String.format(ResManager.loadKDString("引入失败：%s", "WipCostInitList_8", "macc-aca-formplugin", new Object[0]), e.toString()),
                    resultInfo);
            return;
        } finally {
            lock.close();
        }
    }

    /**
     * 根据生产组织获取成本中心id集合
     *
     * @param orgId   核算组织
     * @param manuOrgIds 生产组织集合
     */
    protected Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appnum) {
        // An empty app number defaults to "sca".
        if (CadEmptyUtils.isEmpty(appnum)) {
            appnum = "sca";
        }
        // 根据 【核算组织 org、生产组织 manuorg 、生效日期 <= 当前日期 < 失效日期 、单据状态 =C、应用】 查询所有单据
        Set<Long> centerIds = new HashSet<>(20);
        // Collects the cost centers from cad_centermanuorg records in status "C" for the org, the
        // production orgs and the app that are in effect now (effectdate <= now < expdate). It
        // then keeps those whose bos_costcenter record has orgduty 4.
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuOrgIds);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appnum);
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds",
                "cad_centermanuorg", "entryentity.costcenter as costcenterid",
                qFilter.toArray(), null);

        for (Row costCenter : costCenterDs) {
            allCenterIds.add(costCenter.getLong("costcenterid"));
        }
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            // 按组织职能过滤成本中心
            QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            ccFilter.and(new QFilter("orgduty", "=",
                    Long.valueOf(4L)));
            DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds",
                    "bos_costcenter", "id", ccFilter.toArray(), null);

            for (Row costCenter : basicCostCenterDs) {
                centerIds.add(costCenter.getLong("id"));
            }
        }
        if (CadEmptyUtils.isEmpty(centerIds)) {
            // When no cost center is found, -1 is added, so the set passed to the import service
            // is never empty.
            centerIds.add(-1L);
        }
        return centerIds;
    }

    /**
     * 判断当前成本账簿是否已结束初始化
     *
     * @param args
     * @return
     */
    private boolean checkCostAccountInit(BeforeDoOperationEventArgs args) {
        // Returns false and cancels the operation, after showing an error, when the cached cost
        // account has finished initialization in the current app. Otherwise it returns true,
        // including when no org or no account is cached, and the operation goes on.
        String orgId = getPageCache().get(ORG_FIELD);
        String costAccountId = getPageCache().get(COSTACCOUNT);
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costAccountId)) {
            return Boolean.TRUE;
        }
        if (AcaCostAccountHelper.isInited(Long.parseLong(costAccountId), AppIdHelper.getCurAppNum(getView()))) {
            getView().showErrorNotification(ResManager.loadKDString("当前成本账簿已经结束初始化，不允许当前操作",
                    "WipCostInitList_23",
                    "macc-aca-formplugin", new Object[0]));
            args.setCancel(true);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
