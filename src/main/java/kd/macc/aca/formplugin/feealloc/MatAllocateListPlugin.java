/*
 * Drives the material consumption allocation list: it narrows the list filter by app and by org or
 * cost account, shows or hides toolbar items and columns per app and a background parameter, and
 * handles toolbar clicks that import, allocate, delete, open reports, trace up and flag rework.
 * Long imports run inside a progress dialog whose lambda writes its outcome as JSON into the page
 * cache under "responseInfo" or "allocRes"; the matching close callback reads that key back and
 * shows the result. Home-page filter defaults apply only once, guarded by two flags armed in
 * afterCreateNewData. Before an import, closed periods are refused and a mutex per cost account is
 * taken, then released in a finally block.
 */
package kd.macc.aca.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.business.matalloc.MatAllocBiz;
import kd.macc.aca.common.helper.AcaCloseAccountHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 材料耗用分配列表界面插件
 */
public class MatAllocateListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Shared logger for filter, import and allocation errors raised in this plugin.
     */
    private static final Log logger = LogFactory.getLog(MatAllocateListPlugin.class);
    /**
     * Armed in afterCreateNewData and cleared by the first filterContainerInit that applies
     * home-page defaults, so values from the custom params reach the filter columns once and later
     * user edits are not overwritten.
     */
    private boolean isFirstInitFilterByMainPage = false;
    /**
     * Same one-shot pattern for setFilter: the serialized "otherFilter" custom param is added only
     * on the first filter pass after a hyperlink opening, then this flag is reset.
     */
    private boolean isfirstSetFilterByMainPage = false;

    /**
     * Close-callback action id for the progress dialog started by doImport; closedCallBack routes
     * it to the per-app result display and then invokes the extensionpoint operation.
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * Close-callback action id for the modal import page opened by showImportPage; its return data
     * is the list of org and cost-account rows handed to doImport.
     */
    private static final String closeBack_doImport = "doImport";
    /**
     * Used both as a toolbar item key in beforeItemClick and as a control key hidden in
     * afterBindData.
     */
    private static final String tblschema = "tblschema";

    /**
     * Close-callback action id for the progress dialog run by importMatAlloc(Long, Long); its
     * outcome is read back from the "responseInfo" page cache entry.
     */
    private static final String importAllocResult = "importAllocResult";

    /**
     * Written into fisreturnitem and fisrework by updateIsReturnItem for op_isreturnitem, while
     * NO_RETURN_ITEM is written for op_noreturnitem; the success message is also chosen by
     * comparing the passed flag with this constant.
     */
    private static final String RETURN_ITEM = "1";
    private static final String NO_RETURN_ITEM = "0";

    public MatAllocateListPlugin() {
        // Sets the inherited isCostAccountDef flag to false at construction, before any form event
        // of this plugin runs.
        isCostAccountDef = Boolean.FALSE;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base class adds its own conditions first. Order matters below: the app filter is
        // added before scanning for org or cost-account conditions, and the empty-result guard is
        // decided before the hyperlink filter is added, so the hyperlink filter never affects
        // whether the guard applies.
        super.setFilter(e);

        boolean linkQuery = false;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast to ListShowParameter and the lookup sit in a try block; if either throws, the
        // error is logged and linkQuery stays false, so the list is treated as a normal opening.
        try {
            //存在LinkQuery的场景
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter) formShowParameter).getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        }catch(Exception ex){
            logger.error("getLinkQueryPkIdCollection error ->{}",ex.getMessage());
        }


        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        }
        //判断是否有核算组织
        boolean hasAccount = false;
        // Any one condition on costaccount.id, costaccount.name or org.id counts; the loop stops
        // at the first match.
        for (QFilter filter : e.getQFilters()) {
            // 如果过滤条件中有成本账簿或者核算组织
            if ("costaccount.id".equals(filter.getProperty()) || "costaccount.name".equals(filter.getProperty())
                    || "org.id".equals(filter.getProperty())) {
                hasAccount = true;
                break;
            }
        }

        // 如果既没有核算组织过滤条件，也不是联查或超链接进入，就返回空表
        String source = (String) formShowParameter.getCustomParam("source");

        // All five conditions must hold for the costaccount = 0 guard. Example: a list opened in
        // eca without any org condition skips the guard and shows whatever the other filters
        // allow, and a link-query opening skips it because linkQuery is true.
        if (!hasAccount && !linkQuery && !StringUtils.equals("HyperLink", source) && AppIdHelper.isMacc(this.getView())
                && !"eca".equals(AppIdHelper.getCurAppNum(getView()))) {
            e.getQFilters().add(new QFilter("costaccount", "=", 0L));
        }

        // 默认过滤条件
        if (StringUtils.equals("HyperLink", source) && isfirstSetFilterByMainPage) {
            // The hyperlink caller may pass an extra condition as a QFilter serialized string
            // under "otherFilter"; a blank value adds nothing, but the flag is still cleared so
            // later refreshes skip this block.
            Map<String, Object> paramMap = formShowParameter.getCustomParams();

            String filterStr = (String) paramMap.get("otherFilter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().add(filter);
            }
            isfirstSetFilterByMainPage = false;
        }

    }

    /**
     * 判断过滤条件  ‘ 是否获取参数 ’
     *
     * @param paramMap
     *
     * @return  true获取参数    false不获取参数
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {

        // Returns true only when the "source" custom param equals "GardHomePlugin"; a missing
        // source yields null, which fails the equals check and gives false.
        boolean flag = false;

        String key = (String) paramMap.get("source");
        if ("GardHomePlugin".equals(key)) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void initialize() {
        // Base initialization runs first; for the eca app the form title is then replaced by a
        // localized caption, while other apps keep the title from metadata.
        super.initialize();
        // 根据应用变更标题
        if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("材料耗用归集列表", "MatAllocateListPlugin_11", "macc-aca-formplugin", new Object[0])));

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if (!"eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getView().setVisible(Boolean.FALSE, "bar_trackup");
        } else {
            // 成本工程隐藏凭证按钮
            this.getView().setVisible(Boolean.FALSE, "bar_voucher", "bar_queryvoucher", "bar_previewvoucher");
        }
        // 生产订单不做直接材料归集分配
        if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
            // With the DIRECT_MAT_ALLOC background parameter on, the import and allocate buttons
            // are hidden; with it off, the schema import, common allocation and collection report
            // items are hidden instead, so the two groups of buttons are never shown together.
            this.getView().setVisible(Boolean.FALSE, "importcollc", "bar_allocate");
        } else {
            this.getView().setVisible(Boolean.FALSE, tblschema, "commonalloc", "colreport");
        }
        // This call runs after the branch above and overrides it for colreport: the item ends
        // visible exactly when the app is eca, whatever the background parameter says.
        // importconfigdata follows the parameter alone.
        this.getView().setVisible("eca".equals(AppIdHelper.getCurAppNum(this.getView())), "colreport");
        this.getView().setVisible(CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC), "importconfigdata");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Arms both one-shot flags; filterContainerInit and setFilter each consume one of them on
        // their first qualifying pass.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        // 判断是否获取参数
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            // Home-page defaults apply only when the caller set source to "GardHomePlugin" and
            // this is the first filter-container init after data creation.
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        }
        // The subentryentity control is hidden on every filter-container init, not only the first
        // one.
        this.getView().setVisible(false, "subentryentity");

    }

    /**
     *首页取值
     * @param filterColumns
     * @param paramMap
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        // Each common filter column either gets a default from the custom params or has its
        // default cleared. For costaccount.name the combo is first refilled with the cost accounts
        // of the passed org, then the passed account is selected and also written to the
        // "costaccount" page cache entry, which the toolbar handlers read later. Every column is
        // cast to CommonFilterColumn, so the list must hold only common columns.
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
                List<Object> orgIdList = new ArrayList<>();
                orgIdList.add(paramMap.get("org"));

                List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
                schemeFilterColumn.setComboItems(comboItems);
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());

                this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());

            } else if ("org.id".equals(schemeFilterColumnName) && paramMap.get("org") != null) {

                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());

            } else if("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") !=null) {
                // The allocstatus param arrives as JSON array text; for example ["A","B"] parses
                // to two strings, which become two default values of a multi-select column.
                List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
                schemeFilterColumn.setDefaultValues(parseArray.toArray());
                
            } else {
                // Columns not matched above, or matched with a null param, have their default
                // cleared, so scheme defaults do not mix with the home-page values.
                schemeFilterColumn.setDefaultValue((String) null);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        // Handles toolbar items before the platform's own processing; cases that call
        // e.setCancel(true) stop the default action, the others let it run after this handler
        // returns.
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "importcollc":
                // Import needs the add permission on aca_matalloc for the org held in the "org"
                // page cache entry; without it only an error notification is shown and the handler
                // returns.
                if (!(CadPermissionUtil.check(RequestContext.get().getCurrUserId(), this.getPageCache().get("org"), Boolean.TRUE, "aca", "aca_matalloc", "47156aff000000ac"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“材料耗用分配”的“新增”权限，请联系管理员。", "MatAllocateListPlugin_22", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                List<Object> orgIds = this.getOrgCache();
                // With no cached org, orgId falls back to 0, and isExistCostAccount then decides
                // whether the import page opens.
                Long orgId = orgIds == null ? 0 : Long.parseLong(orgIds.get(0).toString());
                if (!this.isExistCostAccount(orgId)) {
                    return;
                }
                this.showImportPage();
                break;
            case tblschema:
                // The schema import path needs a selected org and a non-null set of cost accounts
                // that finished initialization for it; otherwise a tip is shown and the click is
                // cancelled.
                List<Object> orgCache = this.getOrgCache();
                if (orgCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MatAllocateListPlugin_13", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                Long selectedOrgId = Long.parseLong(orgCache.get(0).toString());
                DynamicObjectCollection initedCostAccounts = StartCostHelper.getCostAccounts(selectedOrgId, Boolean.TRUE, this.getView().getFormShowParameter().getAppId());
                if (initedCostAccounts == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的核算组织没有结束初始化的成本账簿。", "MatAllocateListPlugin_14", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                String costAccountId = this.getPageCache().get("costaccount");
                // The service import runs only when a cost account id is cached from the filter;
                // with none cached the handler falls through to break without cancelling anything.
                if (!StringUtils.isEmpty(costAccountId)) {
                    importMatAlloc(selectedOrgId, Long.parseLong(costAccountId));
                    return;
                }
                break;
            case "tbldel":
                BillList billist = this.getControl("billlistap");
                ListSelectedRowCollection rows = billist.getSelectedRows();
                // When rows are selected, the platform delete is always cancelled. If none of them
                // is already allocated the delete runs at once; otherwise the bill numbers of the
                // allocated ones are listed, comma separated, ahead of the warning, and deletion
                // waits for the "delete" confirm callback. With no selection the default action is
                // left alone.
                if (rows != null && !rows.isEmpty()) {
                    e.setCancel(true);
                    if (!QueryServiceHelper.exists("aca_matalloc", getAllocQF(rows))) {
                        this.delete();
                    } else {
                        DynamicObjectCollection res = QueryServiceHelper.query("aca_matalloc", "billno", getAllocQF(rows));
                        StringBuilder sb = new StringBuilder();
                        for (DynamicObject alloc : res) {
                            String billno = alloc.getString("billno");
                            sb.append(billno).append(",");
                        }
                        sb.append(ResManager.loadKDString("材料耗用记录已经分配，删除后需要重新引入数据并分配。确认删除？",
                                "MatAllocateListPlugin_0", "macc-aca-formplugin", new Object[0]));
                        this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
                    }
                } else {
                    return;
                }
                break;
            case "bar_allocate":

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only a non-null but empty selection reaches the lines below: all rows are then
                // selected, op_allocate is invoked and the toolbar default is cancelled. With rows
                // already selected the handler returns and the default action goes ahead.
                if ((selectedRows == null) || (selectedRows.size() > 0)) {
                    return;
                }
                billList.selectAllRows();
                this.getView().invokeOperation("op_allocate");
                e.setCancel(true);
                break;
            case "colreport":
                viewColReport();
                break;
            case "allocreport":
                viewAllocReport();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // Only commonalloc is handled here; every other item key passes through after the base
        // class handler.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "commonalloc":
                // 监测核算组织是否已经选中
                List<Object> orgCache = this.getOrgCache();
                if (orgCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MatAllocateListPlugin_13", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                Long selectedOrgId = Long.parseLong(orgCache.get(0).toString());
                // 监测已经选中的组织下面是否有结束初始化的成本账簿
                DynamicObjectCollection initedCostAccounts = StartCostHelper.getCostAccounts(selectedOrgId, Boolean.TRUE, this.getView().getFormShowParameter().getAppId());
                if (initedCostAccounts == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的核算组织没有结束初始化的成本账簿。", "MatAllocateListPlugin_14", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                // 监测是否选中了成本账簿，动态获取核算组织当前期间
                String costAccountId = this.getPageCache().get("costaccount");
                // costAccount and periodId stay 0 unless the cached cost account id matches one of
                // the initialized accounts, in which case that account's current period is used; a
                // missing current period leaves periodId at 0.
                Long costAccount = 0L;
                Long periodId = 0L;
                if (!StringUtils.isEmpty(costAccountId)) {
                    for (DynamicObject initedCostAccount : initedCostAccounts) {
                        if ((Long.parseLong(costAccountId)) == (initedCostAccount.getLong("id"))) {
                            costAccount = initedCostAccount.getLong("id");
                            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                            if (period != null)
                                periodId = period.getLong("id");
                        }
                    }
                }
                // 获取分配对象相同的材料耗用数据
                List<Long> commonAllocBills = MatAllocBiz.getCommonAllocBills(costAccount, periodId);

                // 针对大数据量处理，按每批50000拆分
                List<List<Long>> partition = Lists.partition(commonAllocBills, 5 * 10000);
                // Bills sharing an allocation target are allocated in batches of at most 50000
                // ids, each batch result folded into one by union. Example: 120000 ids give
                // batches of 50000, 50000 and 20000, so three doAlloc calls and three unions. With
                // no ids there are no batches and the fresh AllocResult is examined as it is.
                AllocResult allocResult = new AllocResult();
                for (List<Long> partitionCommonAlloc : partition) {
                    AllocResult result = AcaMatAllocHelper.doAlloc(new HashSet<>(partitionCommonAlloc), "2");
                    //累计合并
                    allocResult = allocResult.union(result);
                }

                IFormView view = this.getView();

                Map<String, String> reasonMap = allocResult.getReasonMap();

                // A success with zero bills is turned into a failure whose "false" reason says
                // there is no data in the current period. A real failure is reshaped so that each
                // reason-map entry becomes one "key: message" error row, and the map is cleared so
                // the display below relies on the error list.
                if (allocResult.isSuccess()) {
                    if (commonAllocBills.size() == 0) {
                        //强制修改成false
                        allocResult.setSuccess(false);
                        reasonMap.put("false", ResManager.loadKDString("分配失败。当前期间内没有可分配的数据。",
                                "MatAllocateListPlugin_15", "macc-aca-formplugin", new Object[0]));
                    } else {
                        reasonMap.put("success", ResManager.loadKDString("分配成功。",
                                "MatAllocateListPlugin_16", "macc-aca-formplugin", new Object[0]));
                    }

                } else {
                    // 分配失败信息
                    List<String[]> errorList = new ArrayList<>(reasonMap.size());
                    String titleMsg = ResManager.loadKDString("分配数据", "MatAllocateListPlugin_17", "macc-aca-formplugin", new Object[0]);
                    for (Map.Entry<String, String> entry : reasonMap.entrySet()) {
                        String key = entry.getKey();
                        String msg = String.format(ResManager.loadKDString("%s: %s",
                                "MatAllocateListPlugin_18", "macc-aca-formplugin", new Object[0]), key, entry.getValue());
                        errorList.add(new String[]{titleMsg, "Error", msg});
                    }
                    reasonMap.clear();
                    allocResult.setErrorList(errorList);
                }

                // Success shows the "success" reason and refreshes the list. Failure shows the
                // detail box when error rows exist, otherwise the "false" reason if one is
                // present; the list is refreshed in both failure cases.
                if (allocResult.isSuccess()) {
                    String successInfo = reasonMap.get("success");
                    logger.info("分配成功：", successInfo);
                    view.showSuccessNotification(successInfo);
                    view.updateView("billlistap");
                } else {
                    List<String[]> errorList = allocResult.getErrorList();
                    if (errorList != null && errorList.size() > 0) {
                        MessgeBoxUtils.showDetailsMessageBox(view, ResManager.loadKDString("分配数据", "MatAllocateListPlugin_17",
                                "macc-aca-formplugin", new Object[0]), ResManager.loadKDString("材料耗用分配导入数据。", "MatAllocateListPlugin_8",
                                "macc-aca-formplugin", new Object[0]), errorList);
                    } else {
                        String failInfo = reasonMap.get("false");
                        logger.info("分配数据失败：", failInfo);
                        if (failInfo != null)
                            view.showMessage(failInfo);
                    }
                    view.updateView("billlistap");
                }
                break;
        }
    }


    /**
     * Runs the remote import inside a progress dialog with a fresh random id. Any exception is
     * turned into an "error" message in the response map and the progress is switched to an error.
     * The response map, whether filled by the service or by the catch, is stored as JSON under
     * "responseInfo"; the importAllocResult close callback reads it.
     */
    private void importMatAlloc(Long selectedOrgId, Long costAccountId) {
        String progressId = UUID.randomUUID().toString();
        kd.macc.aca.algox.utils.ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "MatAllocateListPlugin_4", "macc-aca-formplugin", new Object[0]), () -> {
            Map<String, String> responseInfo = new HashMap<>(2);
            try {
                responseInfo = importMatAlloc(selectedOrgId, costAccountId, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId(), progressId);
            } catch (Exception e) {
                MsgUtils.putMsg2Map(
                        "error",
                        String.format(ResManager.loadKDString("引入失败：%s", "MatAllocateListPlugin_19", "macc-aca-formplugin", new Object[0]), e
                                .toString()),
                        responseInfo
                );
                ProgressHelper.showError(progressId, e.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
            this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), importAllocResult));
    }

    /**
     * Looks up cost-account combo items for the org and the current app; an empty list shows a tip
     * and returns false, which stops the import before the import page opens.
     */
    private boolean isExistCostAccount(Long orgId) {
        List<ComboItem> costAccountItems = StartCostHelper.getCostAccountItems(orgId,null, AppIdHelper.getCurAppNum(this.getView()));
        if (costAccountItems.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下没有成本账簿。",
                    "MatAllocateListPlugin_1", "macc-aca-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Opens the import form modally with the cached org list as its org parameter; on close,
     * closedCallBack receives closeBack_doImport together with the rows chosen on that form.
     */
    private void showImportPage() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("sca_matallocimport");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 传递核算组织
        fsp.setCustomParam(ORG_FIELD, this.getOrgCache());

        fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack_doImport));
        this.getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // "delete" deletes only on a Yes result. "showReport" reads the response saved by an
        // import run and opens the collection report whose id it carries; an empty cache entry
        // ends the handler without showing anything.
        String callBackId = e.getCallBackId();

        switch (callBackId) {
            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.delete();
                }
                break;
            case "showReport":
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
                        Map.class);
                showColReport(responseInfo.get("colReportId"));
                break;
            default:
                break;
        }
    }

    /**
     * 显示归集报告
     *
     * @param colReportId 归集报告id
     */
    private void showColReport(String colReportId) {
        // Opens the collection report bill by id in a new main tab; the id comes from the
        // "colReportId" key of the saved import response.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("材料耗用分配归集报告", "MatAllocateListPlugin_20", "macc-aca-formplugin", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    private void delete() {

        // Deletes the rows currently selected in billlistap through the delete operation of
        // aca_matalloc; on success a notification is shown and the list refreshed, otherwise the
        // operation result with its messages is shown.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // 执行删除操作
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "aca_matalloc",
                selectedRows.getPrimaryKeyValues(), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "MatAllocateListPlugin_2", "macc-aca-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Matches the selected ids that are in allocated status; callers use it both to test existence
     * and to list bill numbers. Example: rows 11, 12 and 13 with only 12 allocated give one match.
     */
    private QFilter[] getAllocQF(ListSelectedRowCollection rows) {
        List<Object> idList = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            idList.add(row.getPrimaryKeyValue());
        }
        QFilter idQF = new QFilter("id", "in", idList);
        QFilter allocStatusQF = new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return new QFilter[]{idQF, allocStatusQF};
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes three action ids. The import-page close triggers doImport; the two progress
        // closes read what their lambdas saved in the page cache. For closeBack_importResult, eca
        // reads "responseInfo" the same way importAllocResult does while other apps read the
        // AllocResult under "allocRes"; afterwards extensionpoint is invoked, unless the eca
        // branch returned early on an empty response.
        super.closedCallBack(e);
        String actionId = e.getActionId();

        switch (actionId) {
            case closeBack_doImport:
                doImport(e);
                break;
            case closeBack_importResult:
                if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                    BillList billList = this.getControl("billlistap");
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
                            Map.class);
                    // 展示归集数据报告的 查看 按钮
                    if ("confirm".equals(responseInfo.get("type"))) {
                        // A "confirm" response carries a message offering the collection report;
                        // the list is refreshed first and the user's answer comes back through the
                        // "showReport" confirm callback. Other response types are shown as a
                        // message followed by a refresh.
                        billList.refresh();
                        this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("showReport", this));
                    } else {
                        MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                    }
                } else {
                    dealAllocRes(e);
                }
                this.getView().invokeOperation("extensionpoint");
                break;
            case importAllocResult:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
                        Map.class);
                // 展示归集数据报告的 查看 按钮
                if ("confirm".equals(responseInfo.get("type"))) {
                    // Same handling as the eca branch of closeBack_importResult, without the
                    // extensionpoint call afterwards.
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("showReport", this));
                } else {
                    MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the import in three phases. Returned rows without a current period are skipped and the
     * rest are checked for closed accounts: rows whose manufacturing orgs are all open become
     * parameter maps, and the first row with a closed one stops the scan and the whole import.
     * Then a mutex is taken per cost account. Last, allocation or service import runs in a
     * progress dialog that releases the mutexes and saves the outcome to "allocRes".
     */
    private void doImport(ClosedCallBackEvent e) {
        // 关账判断
        @SuppressWarnings("unchecked")
        List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
        if (selectData == null || selectData.size() == 0)
            return;


        // 生产组织
        long manuOrg = 0;
        // The "manuorg" page cache entry narrows the close check to one manufacturing org; when
        // the entry is absent, 0 is passed instead.
        String manuOrgStr = this.getPageCache().get("manuorg");
        if (!CadEmptyUtils.isEmpty(manuOrgStr)) {
            manuOrg = Long.parseLong(manuOrgStr);
        }
        boolean closeAccountFlag = false;
        String costAccountName = null;
        String manuOrgNameTip = null;

        String appNum = this.getView().getFormShowParameter().getAppId();
        List<Map<String, Object>> costaccountList = new ArrayList<>(10);
        // 关账
        for (DynamicObject data : selectData) {
            DynamicObject currentperiod = data.getDynamicObject("currentperiod");
            if (currentperiod == null)
                continue;
            // 核算组织
            DynamicObject calOrg = data.getDynamicObject("org");
            // 成本账簿
            DynamicObject costAccount = data.getDynamicObject("costaccount");
            // isCloseAccount returns the ids of closed manufacturing orgs for this org, account
            // and period; a null or empty list means this row may be imported.
            List<Long> manuOrgIds = AcaCloseAccountHelper.isCloseAccount(calOrg.getLong("id"), costAccount.getLong("id"), manuOrg, currentperiod.getLong("id"), getBillEntityId());
            //生产组织未关账
            if (manuOrgIds == null || manuOrgIds.size() <= 0) {
                // 成本账簿
                DynamicObject costaccount = data.getDynamicObject("costaccount");
                // 核算组织
                DynamicObject orgEntity = data.getDynamicObject("org");
                Long orgId = orgEntity.getLong("id");
                Map<String, Object> costaccountMap = new HashMap<>();
                costaccountMap.put("org", orgId);
                costaccountMap.put("costaccountnum", costaccount.getString("number"));
                costaccountMap.put("costaccountId", costaccount.getLong("id"));
                // Currency comes from the account's calculation policy and cost type falls back to
                // a constant when the account has none; both are resolved here so the import
                // receives plain ids in the map.
                costaccountMap.put("currencyId", getCurrency(costaccount));
                costaccountMap.put("costtypeId", getCosttype(costaccount));
                costaccountMap.put("currentperiodId", currentperiod.getLong("id"));
                costaccountMap.put("appnum", appNum);
                costaccountList.add(costaccountMap);
            } else {
                //关账了
                closeAccountFlag = true;
                costAccountName = costAccount.getString("name");
                QFilter qfId = new QFilter("id", "in", manuOrgIds);
                DynamicObjectCollection manuOrgNames = QueryServiceHelper.query("bos_org", "name", new QFilter[]{qfId});
                if (manuOrgNames != null && manuOrgNames.size() > 0) {
                    List<String> names = manuOrgNames.stream().map(manuOrgName -> {
                        return manuOrgName.getString("name");
                    }).collect(Collectors.toList());
                    // Names of the closed manufacturing orgs are joined with ";" for the tip, e.g.
                    // two orgs named A and B become "A;B".
                    manuOrgNameTip = org.apache.commons.lang3.StringUtils.join(names, ";");
                }
                break;
            }
        }
        if (closeAccountFlag) {
            //提示关账
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成本账簿“%1$s”、生产组织“%2$s”当前期间已关账，不允许进行导入。", "MatAllocateListPlugin_9", "macc-aca-formplugin", new Object[0]), costAccountName, manuOrgNameTip));
            return;
        }
        String erroyTip = null;
        // Locks are acquired in list order and the loop stops at the first refusal, whose message
        // is kept. On a refusal, releaseMutex is called for every account in the list, including
        // those after the refusal, and the error is shown instead of starting the progress dialog.
        for (Map<String, Object> costAccountMap : costaccountList) {
            Long costAccountId = (Long) costAccountMap.get("costaccountId");
            //加锁
            erroyTip = AcaMutexHelper.requireMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
            if (StringUtils.isNotBlank(erroyTip)) {
                break;
            }
        }
        if (StringUtils.isNotBlank(erroyTip)) {
            for (Map<String, Object> costAccountMap : costaccountList) {
                Long costAccountId = (Long) costAccountMap.get("costaccountId");
                ///释放锁
                AcaMutexHelper.releaseMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
            }
            this.getView().showErrorNotification(erroyTip);
            return;
        }
        String progressId = UUID.randomUUID().toString();
        // The lambda runs as the progress task. For aca the allocation helper does the import; for
        // eca the remote matUseService import runs for the cached org, its raw response is stored
        // under "responseInfo" and then converted into an AllocResult. Any other app id leaves
        // alloc null.
        kd.macc.aca.algox.utils.ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "MatAllocateListPlugin_4",
                "macc-aca-formplugin", new Object[0]), () -> {
            AllocResult alloc = null;
            try {
                switch (appNum) {
                    case "aca":
                        alloc = AcaMatAllocHelper.toAlloc(costaccountList, progressId, null);
                        break;
                    case "eca":
                        // 核算组织
                        List<Object> orgIds = this.getOrgCache();
                        Long orgId = orgIds == null ? 0 : Long.parseLong(orgIds.get(0).toString());
                        Map<String, String> responseInfo = importMatUse(orgId, costaccountList, progressId, appNum, "aca_matalloc");
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                        alloc = getMatAllocResult(responseInfo);
                    default:
                        break;
                }
                kd.macc.aca.algox.utils.ProgressHelper.showSuccess(progressId,
                        ResManager.loadKDString("处理完成",
                                "MatAllocateListPlugin_5", "macc-aca-formplugin", new Object[0]),
                        0);
            } catch (Throwable ex) {
                logger.error("材料耗用分配引入-报错", ex);
                alloc = new AllocResult();
                alloc.setSuccess(false);
                Map<String, String> reasonMap = new HashMap<>();
                reasonMap.put("false",
                        String.format(ResManager.loadKDString("材料耗用分配引入失败：%s", "MatAllocateListPlugin_10",
                                "macc-aca-formplugin", new Object[0]), ex.getMessage()));
                alloc.setReasonMap(reasonMap);
                kd.macc.aca.algox.utils.ProgressHelper.showError(progressId, ResManager.loadKDString("材料耗用分配导入失败。",
                        "MatAllocateListPlugin_7", "macc-aca-formplugin", new Object[0]));
            } finally {
                // Mutexes are released whether the task succeeded or threw, and the result JSON is
                // stored under "allocRes" for dealAllocRes; with an app id other than aca or eca,
                // null is serialized.
                for (Map<String, Object> costAccountMap : costaccountList) {
                    Long costAccountId = (Long) costAccountMap.get("costaccountId");
                    ///释放锁
                    AcaMutexHelper.releaseMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
                }
                String resJsonString = SerializationUtils.toJsonString(alloc);
                this.getPageCache().put("allocRes", resJsonString);
            }

        }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
    }

    @Override
    protected String getBillEntityId() {
        // Returns the entity name of the list model, so the permission, close-account and import
        // calls use the list's own bill entity.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Converts a service response map into an AllocResult. Success means the "type" value equals
     * "success"; the "msg" value is stored under the "success" key either way; every entry whose
     * key starts with "error" becomes one error row. Example: {type: fail, msg: m, error1: e1,
     * error2: e2} gives success false and two error rows.
     */
    private AllocResult getMatAllocResult(Map<String, String> responseInfo) {
        AllocResult alloc = new AllocResult();
        List<String[]> errorList = Lists.newArrayList();
        alloc.setSuccess("success".equals(responseInfo.get("type")));
        Map<String, String> reasonMap = new HashMap<>(16);
        reasonMap.put("success", responseInfo.get("msg"));
        alloc.setReasonMap(reasonMap);
        String titleMsg = ResManager.loadKDString("材料耗用分配导入数据。", "MatAllocateListPlugin_8",
                "macc-aca-formplugin", new Object[0]);
        for (Map.Entry<String, String> info : responseInfo.entrySet()) {
            if (info.getKey().startsWith("error")) {
                errorList.add(new String[]{titleMsg, "Error", info.getValue()});
            }
        }
        alloc.setErrorList(errorList);
        return alloc;
    }

    /**
     * Reads and deserializes the saved result; a parse failure is logged and treated like a
     * missing result, which ends the handler with nothing shown. Checks run in order: a report
     * containing errors wins over the success flag, then success, then error rows, then the
     * "false" reason.
     */
    private void dealAllocRes(ClosedCallBackEvent e) {
        String resJsonString = this.getPageCache().get("allocRes");
        logger.info("resJsonString:{}", resJsonString);
        AllocResult alloc = null;
        try {
            alloc = SerializationUtils.fromJsonString(resJsonString,
                    AllocResult.class);
        } catch (Exception ex) {
            logger.error(ex);
        }
        if (alloc == null)
            return;
        Map<String, String> reasonMap = alloc.getReasonMap();

        IFormView view = this.getView();
        if (alloc.isReportContainError()) {
            view.showErrorNotification(ResManager.loadKDString("分配失败，请查看分配报告。", "MatAllocateListPlugin_32"
                    , "macc-aca-formplugin", new Object[0]));
            view.updateView("billlistap");
            return;
        }
        if (alloc.isSuccess()) {
            String successInfo = reasonMap.get("success");
            logger.info("材料耗用分配引入成功：", successInfo);
            view.showSuccessNotification(successInfo);
            view.updateView("billlistap");
        } else {
            List<String[]> errorList = alloc.getErrorList();
            if (errorList != null && errorList.size() > 0) {
                MessgeBoxUtils.showDetailsMessageBox(view, ResManager.loadKDString("材料耗用分配导入数据。", "MatAllocateListPlugin_8",
                        "macc-aca-formplugin", new Object[0]), ResManager.loadKDString("材料耗用分配导入数据。", "MatAllocateListPlugin_8",
                        "macc-aca-formplugin", new Object[0]), errorList);
            } else {
                String failInfo = reasonMap.get("false");
                logger.info("材料耗用分配引入失败：", failInfo);
                if (failInfo != null)
                    view.showMessage(failInfo);
            }
            view.updateView("billlistap");
        }
    }

    /**
     * A null account gives null; an account without cost type gives
     * CommonConstant.ACA_COST_TYPE_ID; otherwise the id of the account's cost type.
     */
    private Long getCosttype(DynamicObject costaccount) {
        if (costaccount == null)
            return null;
        DynamicObject costtype = costaccount.getDynamicObject("costtype");
        // 未设置成本类型时取默认值
        if (costtype == null)
            return CommonConstant.ACA_COST_TYPE_ID;
        return costtype.getLong("id");
    }

    /**
     * 根据成本账簿获取币别
     *
     * @param costaccount 成本账簿
     *
     * @return 币别
     */
    private Long getCurrency(DynamicObject costaccount) {
        // Follows the account to its calculation policy, then queries cal_bd_calpolicy for that
        // policy's currency; a missing account or policy returns null before any query is made.
        if (costaccount == null)
            return null;
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null)
            return null;
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        return result.getLong("currency");
    }

    /**
     * 点击超链接,触发某些情况下的 按分配对象分配
     *
     * @param e
     */
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // Clicking a hyperlink re-runs allocation for that single row, after clearing its standard
        // balance amounts so they are taken again by allocation target. Nothing happens when the
        // row is in confirmed status, already has a cost object, or has alloctype '2', or when no
        // primary key is found.
        BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
        Long pkVal = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if (CadEmptyUtils.isEmpty(pkVal)) {
            return;
        }
        QFilter filter = new QFilter("id", "=", pkVal);
        // The exists check below succeeds when this id meets any one of the three conditions; for
        // example an unconfirmed row with costobject 0 and a different alloc type goes on to
        // allocation.
        filter.and(QFilter.of("allocstatus =? or costobject > 0 or alloctype ='2'",
                ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
        if (QueryServiceHelper.exists("aca_matalloc", new QFilter[]{filter})) {
            return;
        }
        Set<Long> ids = new HashSet<>(16);
        ids.add(pkVal);
        //将相关数据的标准结存金额清空，为了重新按分配对象取值
        AcaMatAllocHelper.setMatAllocStdNull(ids);
        AcaMatAllocHelper.doAlloc(ids);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // For op_allocate the standard amounts of all selected rows are nulled before the
        // operation, so the allocation recomputes them. For generatevoucher two checks may cancel:
        // status first, then, when the matAllocVhSyncCal parameter is "1" (its default here), that
        // each source bill is selected in full.
        FormOperate operate = (FormOperate) e.getSource();

        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "op_allocate":
                ListSelectedRowCollection list = e.getListSelectedData();
                Object[] ids = list.getPrimaryKeyValues();
                Set<Long> idsSet = new HashSet<>(16);
                for (Object obj : ids) {
                    // Primary keys arrive as Objects; toString followed by Long.valueOf converts
                    // whatever numeric type the list returns into Long.
                    idsSet.add(Long.valueOf(obj.toString()));
                }
                AcaMatAllocHelper.setMatAllocStdNull(idsSet);
                break;
            case "generatevoucher":
                Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
                String msg = volidateStatus(Arrays.asList(primaryKeyValues));
                if (!CadEmptyUtils.isEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }

                //同步调用开关开启时校验源单
                if("1".equals(CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal","1"))) {
                    //校验同一源单对应的单据应一并选上
                    msg = volidate(Arrays.asList(primaryKeyValues));
                    if (!CadEmptyUtils.isEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // op_allocate clears the selection and refreshes even when the operation result is null or
        // failed. The remaining keys act only on success, except generatevoucher, which enters the
        // switch on failure too so its failure tip can be shown.
        BillList billList = this.getControl("billlistap");
        if (("op_allocate").equals(e.getOperateKey())) {
            // 清理选中行
            billList.clearSelection();
            this.getView().updateView("billlistap");
        }
        if (e.getOperationResult() == null)
            return;
        if (e.getOperationResult().isSuccess() || "generatevoucher".equals(e.getOperateKey())) {
            switch (e.getOperateKey()) {
                case "op_confirm":
                case "op_unconfirm":
                    // 清理选中行
                    billList.clearSelection();
                    this.getView().updateView("billlistap");
                    break;
                case "op_trackup":
                    trackUp();
                    break;
                case "generatevoucher":
                    if (!e.getOperationResult().isSuccess()) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证生成失败，错误详情请查看凭证生成报告。",
                                "MatAllocateListPlugin_23", "macc-aca-formplugin", new Object[0]));
                    }
                    break;
                case "op_isreturnitem":
                    updateIsReturnItem(billList, RETURN_ITEM);
                    break;
                case "op_noreturnitem":
                    updateIsReturnItem(billList, NO_RETURN_ITEM);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets or clears the rework flag on the selected bills and on their linked cost record
     * entries. It needs a selection and the cached period must equal the current period of the
     * cached org and cost account. The link is traced from bill to material collection id, to the
     * collection entry's source entry id, to cost record entries of the same cost account whose
     * business entry id matches; both tables are then updated in one new transaction.
     */
    private void updateIsReturnItem(BillList billList, String returnitem) {
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CadEmptyUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要返工的数据。",
                    "MatAllocateListPlugin_24", "macc-aca-formplugin", new Object[0]));
            return;
        }

        List<Object> orgIds = this.getOrgCache();
        Long orgId = orgIds == null ? 0 : Long.parseLong(orgIds.get(0).toString());
        // Both values are read from the page cache, so a cost account and a period must have been
        // chosen in the filter before this operation is used.
        Long costaccount = Long.valueOf(this.getPageCache().get("costaccount"));
        Long period = Long.valueOf(this.getPageCache().get("period"));
        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccount);
        if (!period.equals(currPeriod)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("核算期间需为当前期间。", "MatAllocateListPlugin_25", "macc-aca-formplugin", new Object[0]));
            return;
        }

        Object[] billIdObj = selectedRows.getPrimaryKeyValues();
        List<Long> billIds = Arrays.asList(billIdObj).stream().map(x -> Long.parseLong(x.toString()))
                .collect(Collectors.toList());
        DataSet allocDs = getMatAllocCollectDs(billIds);
        List<Long> matCollectIds = new ArrayList<>(billIds.size());
        // One matcollect id is collected per allocation row, so duplicates may remain in the list;
        // the in condition of the next query matches each entry once regardless.
        for (Row row : allocDs) {
            matCollectIds.add(row.getLong("matcollect"));
        }

        DataSet matCollectDataSet = getMatCollectDs(matCollectIds);
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
        for (Row row : matCollectDataSet) {
            sourceBillEntryIds.add(row.getLong("srcEntryId"));
        }
        DataSet costRecordDs = getCalCostRecordDs(sourceBillEntryIds);
        Set<Long> costRecordEntryIds = getLongIdSetFromDs(costRecordDs, "billentryId", false);

        // Updates run against the "cal" route inside TX.requiresNew, so they commit or roll back
        // on their own, apart from any outer transaction.
        DBRoute route = new DBRoute("cal");
        try (TXHandle h = TX.requiresNew()) {
            String updateSql = "update t_sca_matalloc set fisreturnitem=%s  where fid in(%s) ";
            String updateCostRecordSql = "update t_cal_calcostrecordentry set fisrework=%s  where fentryid in(%s) ";
            try {
                updateData(updateSql, returnitem, billIds, route);
                updateData(updateCostRecordSql, returnitem, new ArrayList<>(costRecordEntryIds), route);
            } catch (Exception ex) {
                // Neither flag is kept when either update fails.
                h.markRollback();
                throw ex;
            }
        }

        this.getView().updateView("billlistap");
        // The message depends only on the flag passed in, so setting and clearing share all the
        // steps above.
        if (RETURN_ITEM.equals(returnitem)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("设置返工成功", "MatAllocateListPlugin_26", "macc-aca-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消返工成功", "MatAllocateListPlugin_27", "macc-aca-formplugin", new Object[0]));
        }
    }

    /**
     * Queries material collection rows whose entry id is in the given list, exposing source bill
     * id, source entry id, entry id and material id; updateIsReturnItem reads only srcEntryId.
     */
    private DataSet getMatCollectDs(List<Long> matColIds) {
        QFilter filter = new QFilter("entryentity.id", "in", matColIds);
        // 对应源单分录id srcEntryId，材料耗用归集分录id entryId，对应源单id srcBillId 材料id material
        return QueryServiceHelper.queryDataSet("matUseCollect", "aca_matusecollect",
                "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,"
                        + "entryentity.material.id as matId",
                filter.toArray(), null);
    }

    /**
     * Collects one column into a set, dropping duplicates. With isCopy true a copy is iterated, so
     * the caller can still read ds afterwards; with false ds itself is iterated.
     */
    public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    private DataSet getCalCostRecordDs(Set<Long> sourceBillEntryIds) {
        // Limits cost record entries to the cached cost account and to business entry ids taken
        // from the source entries, returning only entry ids under the alias billentryId.
        QFilter filter = new QFilter("costaccount", "=", Long.parseLong(this.getPageCache().get("costaccount")));
        filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
        String selectFields = "entry.id billentryId";

        return QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields,
                filter.toArray(), null);
    }

    /**
     * Executes one SQL statement on the route; kept protected so a subclass can change how each
     * batch is run.
     */
    protected void executeBatch(String sql, DBRoute route) {
        DB.execute(route, sql);
    }

    private DataSet getMatAllocCollectDs(List<Long> billIds) {
        // 核算组织
        String useOrg = this.getPageCache().get("org");
        // The "org" page cache entry holds a JSON array of ids as strings, and only the first is
        // used; e.g. ["100","200"] gives 100.
        if (useOrg != null) {
            List<String> orgList = JSON.parseArray(useOrg, String.class);
            useOrg = orgList.get(0);
        }
        // Rows must match the org, app aca, the cached cost account, the cached period and the
        // given ids; the dataset exposes id, billno and matcollect.
        QFilter filter = new QFilter("org", "=", Long.valueOf(useOrg));
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", Long.valueOf(Long.parseLong(this.getPageCache().get("costaccount"))));
        // 核算期间
        String period = this.getPageCache().get("period");
        if (StringUtils.isEmpty(period)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体的核算周期。", "MatAllocateListPlugin_28",
                    "macc-aca-formplugin", new Object[0]));
        }
        filter.and("period", "=", Long.valueOf(Long.parseLong(period)));
        filter.and("id", "in", billIds);
        String selectFields = "id,billno,matcollect";
        return QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc", selectFields, filter.toArray(), null);
    }

    /**
     * Builds the list for an in clause by prefixing every id with a comma and cutting the first
     * character, e.g. [5, 9] gives ",5,9" then "5,9". A null or empty list gives "0" so the
     * statement still parses.
     */
    private String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(",").append(id);
        }
        return sb.substring(1);
    }

    /**
     * 按每批2000个id分批更新
     *
     * @param sqlFmt     更新语句模板
     * @param returnitem 返工标识
     * @param billIds    待更新的id
     * @param route      数据库路由
     */
    private void updateData(String sqlFmt, String returnitem, List<Long> billIds, DBRoute route) {
        // Splits the ids into chunks of 2000 and runs one update per chunk, formatting the flag
        // and the id list into the template. Example: 4500 ids run three statements with 2000,
        // 2000 and 500 ids. An empty id list yields no chunks and no statement.
        List<List<Long>> splitLists = Lists.partition(new ArrayList<>(billIds), 2000);
        for (List<Long> ids : splitLists) {
            String sql = String.format(sqlFmt, returnitem, getUpdateInSql(ids));
            executeBatch(sql, route);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // billno is matched through the column's toString and pinned; the voucher columns are
        // hidden only for eca.
        super.beforeCreateListColumns(args);
        // 单据编号字段设置为永久锁定
        List<IListColumn> listColumns = args.getListColumns();
        listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            if (column.toString().equals("billno")) {
                column.setFixed(true);
            }
        }
        Set<String> hiddenKeys = Sets.newHashSet(new String[]{"creatvoucher", "vouchernum"});
        if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            // 成本工程隐藏凭证相关列
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }

    @Override
    protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
        // When an org is known, the cost account F7 offers only accounts enabled for that org
        // under the app resolved by getCurAppNumAndDefaultSca; with no org, no extra condition is
        // added.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(Collections.singletonList(orgId),
                    AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        }
    }

    /**
     * 查看归集报告
     */
    private void viewColReport() {
        // Opens the collection report list filtered by app, org (0 when none is cached) and the
        // material allocation collection object; the caption differs between eca and other apps.
        ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("cad_colreport",
                true, 1, false);
        List<Object> orgIds = this.getOrgCache();
        Long orgId = orgIds == null ? 0 : Long.parseLong(orgIds.get(0).toString());
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", orgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.MAT_ALLOC.getObj());
        // 根据应用变更标题
        if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            listShowParameter.setCaption(ResManager.loadKDString("材料耗用归集引入报告", "MatAllocateListPlugin_29",
                    "macc-aca-formplugin", new Object[0]));
        } else {
            listShowParameter.setCaption(ResManager.loadKDString("材料耗用分配引入报告", "MatAllocateListPlugin_21",
                    "macc-aca-formplugin", new Object[0]));
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 查看分配报告
     */
    private void viewAllocReport() {
        // Opens the allocation report list in a new tab with filters hidden; default conditions go
        // in as custom params: a fixed taskname, the org id as text, and the cost account only
        // when one is cached.
        List<Object> orgIds = this.getOrgCache();
        Long orgId = orgIds == null ? 0 : Long.parseLong(orgIds.get(0).toString());
        String costAccountId = this.getPageCache().get("costaccount");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", "8");
        // 设置默认筛选条件
        showParameter.getCustomParams().put("orgId", String.valueOf(orgId));
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            showParameter.getCustomParams().put("accountId", costAccountId);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Works only on selected rows whose app is eca; their matcollect ids are opened through
     * showBillByPkId. When no selected row is an eca row, nothing opens and no message is shown.
     */
    private void trackUp() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CadEmptyUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的数据。",
                    "MatAllocateListPlugin_12", "macc-aca-formplugin", new Object[0]));
            return;
        }
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        QFilter[] filters = {new QFilter("id", "in", pkIds), new QFilter("appnum", "=", "eca")};
        DynamicObjectCollection records = QueryServiceHelper.query("aca_matalloc", "matcollect", filters);
        if (records.isEmpty())
            return;
        List<Long> ids = new ArrayList<>(records.size());
        records.forEach(p -> ids.add(p.getLong("matcollect")));

        showBillByPkId(ids);

    }

    private void showBillByPkId(List<Long> pkIds) {
        // Opens a generic list of cal_costrecord_subentity in a new tab, restricted by link query
        // to exactly the given ids.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        // 打开列表对应的单据动态表单的标识ID,必填
        param.setBillFormId("cal_costrecord_subentity");
        param.setCustomParam("sqlQuery", "true");
        param.setCustomParam("isShowTitle", "true");
        pkIds.forEach(t -> param.addLinkQueryPkId(t));// 设置主键ID的单据数据进行展示
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 设置为新页签形式打开列表
        this.getView().showForm(param);// 打开列表
    }

    /**
     * 导入材料耗用数据
     *
     * @param orgId            核算组织
     * @param costAccountList  成本账簿列表
     * @param processingId     进度条标识
     * @param appNumber        应用号（eca:成本工程）
     * @param colRptEntityName 实体标识
     *
     * @return 响应提示信息
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccountList, String processingId,
                                             String appNumber, String colRptEntityName) {

        // Calls importMatUse on matUseService through the dispatch service with the org, account
        // maps, progress id, app number and entity name, and casts the reply to a string map.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService(
                "macc", "cad", "matUseService",
                "importMatUse",
                new Object[]{orgId, costAccountList, processingId, appNumber, colRptEntityName});
    }

    /**
     * 材料耗用分配单生成入口
     *
     * @param orgId         核算组织
     * @param costAccountId 成本账簿
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> importMatAlloc(Long orgId, Long costAccountId, String appNumber, String formId,
                                               String progressId) {
        // Calls importMatAlloc on MatAllocConfigService through the dispatch service and casts the
        // reply to a string map; exceptions reach the caller, which reports them.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService(
                "macc", "cad",
                "MatAllocConfigService",
                "importMatAlloc", new Object[]{orgId, costAccountId, appNumber, formId, progressId});
    }


    @SuppressWarnings("unchecked")
    private Set<Long> getMatAllocSrcBillIds(List<Object> ids) {
        // Collects the distinct non-empty source bill ids of the given allocation rows.
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatAllocSrcBillIds", "aca_matalloc", "sourcebillid",
                new QFilter[]{filter}, null);
        Set<Long> resIds = new HashSet<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long sourcebillid = row.getLong("sourcebillid");
            if (CadEmptyUtils.isEmpty(sourcebillid)) {
                continue;
            }
            resIds.add(sourcebillid);
        }
        return resIds;
    }


    /**
     * 生成凭证的校验
     *
     * @param ids 分配结果id
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String volidate(List<Object> ids) {
        // Checks that for each source bill touched by the selection, every allocation row of that
        // source bill in the same cost account is selected. Selected rows are counted per cost
        // account and source bill, all rows are counted per source bill, and source bills whose
        // counts differ are reported with all their bill numbers. Example: source S has bills A, B
        // and C, only A and B are selected, so 2 differs from 3 and A, B and C are listed.
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("volidate", "aca_matalloc", "costaccount,sourcebillid,1 as sumcount",
                new QFilter[]{filter}, null);
        // The constant 1 summed per group turns rows into counts; three selected rows of one
        // source in one account give sumcount 3.
        dataSet = dataSet.groupBy(new String[]{"costaccount", "sourcebillid"}).sum("sumcount").finish();

        // The copy is iterated so the grouped set stays available for the join further down.
        final DataSet copyDataSet = dataSet.copy();
        Set<Long> resIds = new HashSet<>(10);
        // Only the first non-empty cost account seen is used for the full count, so the check
        // expects the selection to belong to one cost account.
        Long costAccount = 0L;
        while (copyDataSet.hasNext()) {
            Row row = copyDataSet.next();
            Long sourcebillid = row.getLong("sourcebillid");
            if (!CadEmptyUtils.isEmpty(sourcebillid)) {
                resIds.add(sourcebillid);
            }
            if (CadEmptyUtils.isEmpty(costAccount)) {
                costAccount = row.getLong("costaccount");
            }
        }

        // A selection without any source bill passes the check.
        if (CadEmptyUtils.isEmpty(resIds)) {
            return "";
        }
        filter = new QFilter("sourcebillid", "in", resIds);
        filter.and(new QFilter("costaccount", "=", costAccount));
        DataSet allDataSet = QueryServiceHelper.queryDataSet("volidate", "aca_matalloc", "billno,sourcebillid as allsourcebillid,1 as allsumcount",
                new QFilter[]{filter}, null);
        // The ungrouped copy keeps one row per bill with its billno for the final lookup.
        final DataSet copyAllDataSet = allDataSet.copy();

        allDataSet = allDataSet.groupBy(new String[]{"allsourcebillid"}).sum("allsumcount").finish();
        // The left join keeps every selected group; the filter then keeps only groups whose
        // selected count differs from the full count.
        DataSet finish = dataSet.join(allDataSet, JoinType.LEFT).on("sourcebillid", "allsourcebillid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"allsourcebillid", "allsumcount"}).finish();
        finish = finish.filter("sumcount != allsumcount");
        if (finish.isEmpty()) {
            return "";
        }

        // Joining back to the ungrouped rows expands each failing source bill into one row per
        // bill, which is where the bill numbers in the message come from.
        finish = finish.join(copyAllDataSet, JoinType.LEFT).on("sourcebillid", "allsourcebillid").
                select(finish.getRowMeta().getFieldNames(), new String[]{"billno"}).finish();

        String msg = ResManager.loadKDString("单据“%s”对应源单与本批次生成凭证的单据对应源单一致，应一并选上进行生成凭证。",
                "MatAllocateListPlugin_30", "macc-aca-formplugin", new Object[0]);

        // Bill numbers are joined with "、", e.g. A, B and C become "A、B、C".
        String billnoStr = "";
        while (finish.hasNext()) {
            Row row = finish.next();
            String billno = row.getString("billno");
            if (CadEmptyUtils.isEmpty(billnoStr)) {
                billnoStr = billno;
            } else {
                billnoStr = billnoStr + "、" + billno;
            }
        }

        return String.format(msg, billnoStr);
    }

    /**
     * 生成凭证的前提条件：分配结果的分配状态
     *
     * @param ids 分配结果id
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String volidateStatus(List<Object> ids) {
        // Collects bill numbers of selected rows whose allocstatus is not "2"; an empty set passes
        // with "", otherwise the numbers, joined with "、" in hash-set order, go into the message.
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("volidate", "aca_matalloc", "billno,allocstatus",
                new QFilter[]{filter}, null);

        Set<String> notConfirmBills = new HashSet<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String billno = row.getString("billno");
            String allocstatus = row.getString("allocstatus");
            if (!"2".equals(allocstatus)) {
                notConfirmBills.add(billno);
            }
        }

        if (CadEmptyUtils.isEmpty(notConfirmBills)) {
            return "";
        }
        String msg = ResManager.loadKDString("单据“%s”的分配状态不是已确认状态，不能生成凭证。", "MatAllocateListPlugin_31",
                "macc-aca-formplugin", new Object[0]);
        String billnoStr = "";
        for (String billno : notConfirmBills) {
            if (CadEmptyUtils.isEmpty(billnoStr)) {
                billnoStr = billno;
            } else {
                billnoStr = billnoStr + "、" + billno;
            }
        }
        return String.format(msg, billnoStr);
    }

}
