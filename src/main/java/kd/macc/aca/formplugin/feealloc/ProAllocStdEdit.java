/*
 * Drives the edit form of an allocation-standard bill whose header holds an org and a cost account
 * and whose allocentry grid owns productsubentry sub-rows. Field edits arrive in propertyChanged,
 * which clears and locks or unlocks dependent cells, checks detail codes against the row's
 * costdriver, the sub-element type and the org, and writes the old value back when a check fails.
 * beforeBindData, row clicks and grid binding reapply the same enable rules from saved data. F7
 * pickers get filters built from the header org, the rows already filled and other bills on the
 * same cost account. The page cache carries the previous cost account id and a change counter
 * between getCostAccountToPageCache, the costaccount branch of propertyChanged and
 * confirmCallBack, so an account switch can ask before both grids are cleared.
 */
package kd.macc.aca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.business.wipallocstd.WipAllocStdService;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ProAllocStdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分配標準(カード画面)のプラグイン
 *
 */
public class ProAllocStdEdit extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    // 原価要素
    private static final String ELEMENT = "element";

    // 原価子要素
    private static final String SUBELEMENT = "subelement";

    // 明細分配標準：組件清単
    private static final String ASSEMBLEY = "3";

    // 算定方法：固定値
    private static final String FIXED_VALUE = "1";

    /**
     * Key of the calculation-method field on allocentry rows; the same text is the callback id
     * that confirmCallBack matches after the fixed-value prompt raised in propertyChanged.
     */
    private static final String CALMETHOD = "calmethod";

    // 行追加ボタンのID
    private static final String ADD_ROW = "advconbaritemap2";

    /**
     * 画面初期化時
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // org and costaccount are taken from the opener's custom params only when the model still
        // has none, so a saved bill keeps its stored values.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object acctOrg = formShowParameter.getCustomParam("orgId");
        Object costaccount = formShowParameter.getCustomParam("costaccount");
        Object org = this.getModel().getValue("org");
        if (acctOrg != null && org == null) {
            this.getModel().setValue("org", acctOrg);
        }
        Object costaccObj = this.getModel().getValue("costaccount");
        if (costaccount != null && costaccObj == null) {
            // Seeds the page-cache counter to 1 before the setValue below, because the costaccount
            // branch of propertyChanged parses that counter; the model value is still null here,
            // so no account id is cached and that branch finds nothing to prompt about.
            this.getCostAccountToPageCache();

            this.getModel().setValue("costaccount", costaccount);
        }
        this.hideCostType();

        // 行追加ボタンの制御
        DynamicObjectCollection allocEntry = this.getModel().getEntryEntity("allocentry");
        // The add-row button state is taken from the first allocentry row; an empty grid leaves
        // the button as the form defines it.
        if (!CadEmptyUtils.isEmpty(allocEntry)) {
            this.viewAddRow(allocEntry.get(0));
        }

        // Stores the app id of the opened form in appnum; getCostagentFilter filters on that same
        // app id.
        getModel().setValue("appnum", getView().getFormShowParameter().getAppId());

        // Marks the model unchanged so the values written above do not count as user edits;
        // confirmCallBack reads getDataChanged when the user declines a cost account switch.
        getModel().setDataChanged(false);
    }

    /**
     * 明細分配標準に応じてコスト種別、総合分配標準に応じて受益者と計算方式の編集可否を設定します。
     */
    private void hideCostType() {
        // For each allocentry row, costagent and calmethod are enabled only when its costdriver is
        // "6". In the sub-grid, costtype is enabled only for sub-rows whose costdriverdetail is
        // "5". A null collection leaves every cell as it is.
        DynamicObjectCollection allocEntry = this.getModel().getEntryEntity("allocentry");
        if (allocEntry != null) {
            for (int j = 0; j < allocEntry.size(); j++) {
                DynamicObject entry = allocEntry.get(j);
                DynamicObjectCollection productSubEntry = entry.getDynamicObjectCollection("productsubentry");
                // The sub-grid shows the sub-rows of the current alloc row, so only those decide.
                if (productSubEntry != null && j == this.getModel().getEntryCurrentRowIndex("allocentry")) {
                    for (int i = 0; i < productSubEntry.size(); i++) {
                        DynamicObject subEntry = productSubEntry.get(i);
                        String costDriverDetail = subEntry.getString("costdriverdetail");
                        // Here i is the sub-grid row, so setEnable addresses a productsubentry
                        // cell and not an allocentry cell.
                        this.getView().setEnable("5".equals(costDriverDetail), i, new String[]{"costtype"});
                    }
                }

                String costdriver = entry.getString("costdriver");
                this.getView().setEnable("6".equals(costdriver), j, new String[]{"costagent"});
                this.getView().setEnable("6".equals(costdriver), j, new String[]{CALMETHOD});
            }
        }
    }

    /**
     * 分配標準エントリの行クリック時
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reapplies the rules of hideCostType for the clicked row only, then sets the add-row
        // button from that row's calmethod. Only the first selected index is used; the loop just
        // finds the row with that index, so an index past the last row changes nothing.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        DynamicObjectCollection allocentry = getModel().getEntryEntity("allocentry");
        for (int i = 0; i < allocentry.size(); i++) {
            if (selectRow == i) {
                DynamicObject entry = allocentry.get(i);
                DynamicObjectCollection productsubentry = entry.getDynamicObjectCollection("productsubentry");
                for (int j = 0; j < productsubentry.size(); j++) {
                    DynamicObject subEntry = productsubentry.get(j);
                    String costdriverdetail = subEntry.getString("costdriverdetail");
                    // Sub-row j gets costtype only when its detail code is "5"; a null or other
                    // code disables it.
                    if ("5".equals(costdriverdetail)) {
                        this.getView().setEnable(true, j, new String[]{"costtype"});
                    } else {
                        this.getView().setEnable(false, j, new String[]{"costtype"});
                    }
                }

                String costdriver = entry.getString("costdriver");
                if ("6".equals(costdriver)) {
                    this.getView().setEnable(true, i, new String[]{"costagent"});
                    this.getView().setEnable(true, i, new String[]{CALMETHOD});
                } else {
                    this.getView().setEnable(false, i, new String[]{"costagent"});
                    this.getView().setEnable(false, i, new String[]{CALMETHOD});
                }

                // viewAddRow runs on each click, so the button follows whichever allocentry row
                // was clicked last.
                this.viewAddRow(entry);
            }
        }
    }

    /**
     * 計算方式によって、「行追加」の表示制御
     *
     * @param entry
     */
    private void viewAddRow(final DynamicObject entry) {
        // A null row leaves the button unchanged. Otherwise the button is disabled only when
        // calmethod equals FIXED_VALUE: "1" disables it, while "0" or an empty value enables it.
        if (entry == null) {
            return;
        }

        String calmethod = entry.getString(CALMETHOD);
        if (FIXED_VALUE.equals(calmethod)) {
            this.getView().setEnable(false, new String[]{ADD_ROW});
        } else {
            this.getView().setEnable(true, new String[]{ADD_ROW});
        }
    }

    /**
     * Applies the costtype, costagent and calmethod rules of hideCostType to the single allocentry
     * row whose index equals the event's start index; other rows of the bound range are not
     * touched here.
     */
    @Override
    /**
     * データバインド時に行の編集可否を設定します。
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        int startIndex = e.getStartIndex();
        DynamicObjectCollection allocentry = getModel().getEntryEntity("allocentry");
        for (int i = 0; i < allocentry.size(); i++) {
            if (startIndex == i) {
                DynamicObject entry = allocentry.get(i);
                DynamicObjectCollection productsubentry = entry.getDynamicObjectCollection("productsubentry");
                for (int j = 0; j < productsubentry.size(); j++) {
                    DynamicObject subEntry = productsubentry.get(j);
                    String costdriverdetail = subEntry.getString("costdriverdetail");
                    if ("5".equals(costdriverdetail)) {
                        this.getView().setEnable(true, j, new String[]{"costtype"});
                    } else {
                        this.getView().setEnable(false, j, new String[]{"costtype"});
                    }
                }

                String costdriver = entry.getString("costdriver");
                if ("6".equals(costdriver)) {
                    this.getView().setEnable(true, i, new String[]{"costagent"});
                    this.getView().setEnable(true, i, new String[]{CALMETHOD});
                } else {
                    this.getView().setEnable(false, i, new String[]{"costagent"});
                    this.getView().setEnable(false, i, new String[]{CALMETHOD});
                }
            }
        }
    }

    @Override
    /**
     * F7選択フィルタとエントリのリスナーを登録します。
     */
    public void registerListener(EventObject e) {
        // Hooks the allocentry grid to this plugin for row clicks and binding. Each base-data
        // field then gets a before-F7 listener that adds QFilters to the picker's list filter, so
        // filters already on the picker remain.
        super.registerListener(e);

        BasedataEdit costAccount = this.getControl("costaccount");
        BasedataEdit costCenter = this.getControl("costcenter");
        BasedataEdit subElement = this.getControl(SUBELEMENT);
        BasedataEdit costtype = this.getControl("costtype");
        BasedataEdit costagent = this.getControl("costagent");
        BasedataEdit costagentdetail = this.getControl("costagentdetail");

        // 分配標準エントリへの参照
        EntryGrid allocentry = this.getControl("allocentry");
        allocentry.addRowClickListener(this);
        allocentry.addDataBindListener(this);

        costAccount.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Re-caches the current account and resets the counter to 1 each time the picker
                // opens, so the next costaccount change is treated as the first and may prompt.
                getCostAccountToPageCache();
                QFilter filters = getCostAccountFilter();
                List<QFilter> qFilters = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.add(filters);
            }

        });

        costCenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // As for the cost type, the header org comes first.
                if (getModel().getDataEntity().getDynamicObject("org") == null) {
                    beforeF7SelectEvent.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "ProAllocStdEdit_17",
                            "macc-aca-formplugin"));
                    return;
                }
                // Reached only with a header org, which getCostCenterFilter reads without a null
                // check.
                QFilter[] filters = getCostCenterFilter();
                List<QFilter> qFilters = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(Arrays.asList(filters));
            }

        });

        subElement.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                QFilter idFilter = getSubElementFilter();

                // Only enabled sub-elements are listed; when no row has a sub-element yet,
                // getSubElementFilter returns null and this is the only filter added.
                QFilter enableFilter = new QFilter("enable", "=", "1");
                listShowParameter.getListFilterParameter().getQFilters().add(enableFilter);
                if (idFilter != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                }
            }
        });
        // 組織に応じてコスト種別フィルタを設定します。コスト種別項目を入力する前に必ず組織項目を入力する必要があります。
        costtype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "ProAllocStdEdit_17",
                        "macc-aca-formplugin"));
                return;
            }
            // 会计主体id
            List<Long> costTypeIds = CostTypeHelper.getCostTypeIdsByOrg(org.getLong("id"));
            ListShowParameter listShowParameter =
                    (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // An empty id list adds no id filter, so the picker is then not narrowed by org.
            if (!CadEmptyUtils.isEmpty(costTypeIds)) {
                QFilter idQFilter = new QFilter("id", "in", costTypeIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
            }
        });

        costagent.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // costagent and costagentdetail use the same condition list, built anew for each
                // pick.
                List<QFilter> qFilters = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(getCostagentFilter());
            }
        });

        costagentdetail.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<QFilter> qFilters = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(getCostagentFilter());
            }
        });

    }

    /**
     * Returns the name of the data entity type of the view's model.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Save and submit both go through showConfirmForm, which cancels the operation through e when
     * another effective bill already uses the same cost account; other operation keys pass
     * unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        RefObject<String> afterConfirm = new RefObject<>();
        switch (operateKey) {
            // 「保存」ボタン
            case "save":
                this.showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_0", "save");
                break;
            // 提出ボタン
            case "submit":
                this.showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_1", "submit");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles the two YesNo prompts raised in propertyChanged; the callback id picks the
        // branch, and any other id does nothing here.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "costaccount":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Yes clears the rows of both allocentry and productsubentry, since they were
                    // entered for the previous cost account.
                    this.deleteProAllocStdData();
                } else { // 如果不切换，则将成本账簿恢复成原成本账簿
                    // The cached id was written by getCostAccountToPageCache; it is written back
                    // only when the model reports changes.
                    if (this.getModel().getDataChanged()) {
                        this.getModel().setValue("costaccount", this.getPageCache().get("costaccount"));
                    }
                }
                break;
            case "calmethod":
                // calmethod is read again, without a row index, so the sub-rows are cleared only
                // when the value is still FIXED_VALUE at the moment the user answers Yes.
                String calmethod = String.valueOf(getModel().getValue(CALMETHOD));
                if (MessageBoxResult.Yes.equals(e.getResult()) && FIXED_VALUE.equals(calmethod)) {
                    getModel().deleteEntryData("productsubentry");
                    getView().setEnable(false, new String[]{ADD_ROW}); // 一行も追加できない
                } else { // 計算方式を0に戻す
                    // Any other answer resets calmethod to "0", not to the value it had before the
                    // change, and reopens the add-row button.
                    getModel().setValue(CALMETHOD, "0");
                    this.getView().setEnable(true, new String[]{ADD_ROW});
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first entry of the change set is used, so rowIndex is the row of that first
        // change; the switch then dispatches on the field key.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        switch (proName) {
            case SUBELEMENT:
                // フィールド：原価子要素
                this.setElement(e);
                break;
            case "costdriver":
                // フィールド：総合分配標準
                this.getView().setEnable(false, rowIndex, new String[]{"costagent"});
                this.getView().setEnable(false, rowIndex, new String[]{CALMETHOD});
                this.getView().setEnable(true, new String[]{ADD_ROW});

                if (newValue == null) {
                    break;
                }

                // A changed costdriver clears costagent and calmethod on the same row, so values
                // picked for the old driver do not stay.
                this.getModel().setValue("costagent", null, rowIndex);
                this.getModel().setValue(CALMETHOD, null, rowIndex);

                // Only costdriver "6" reopens the two cells and starts calmethod at "0"; the
                // button state then follows the calmethod value read back, and updateView redraws
                // both cells.
                if ("6".equals(newValue.toString())) {
                    this.getView().setEnable(true, rowIndex, new String[]{"costagent"});
                    this.getView().setEnable(true, rowIndex, new String[]{CALMETHOD});
                    getModel().setValue(CALMETHOD, "0");
                    if (FIXED_VALUE.equals(getModel().getValue(CALMETHOD))) {
                        getView().setEnable(false, new String[]{ADD_ROW});
                    } else {
                        getView().setEnable(true, new String[]{ADD_ROW});
                    }
                    this.getView().updateView("costagent", rowIndex);
                    this.getView().updateView(CALMETHOD, rowIndex);
                }

               break;
            case "costaccount":
                // フィールド：成本账簿。初回の切替で元の成本账簿がある場合、確認プロンプトが表示されます。
                String count = this.getPageCache().get("count");
                // This expects the counter to have been seeded by getCostAccountToPageCache. The
                // prompt shows only when the counter is exactly 1 and an account id was cached.
                // Example: opening the F7 caches the account with count 1; the change that follows
                // prompts and sets count to 2, and a further change without reopening the picker
                // finds 2 and passes silently.
                String costaccount = this.getPageCache().get("costaccount");
                if (Integer.parseInt(count) == 1 && costaccount != null) {
                    this.getView().showConfirm(ResManager.loadKDString("切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？",
                            "ProAllocStdEdit_0", "macc-aca-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("costaccount", this));
                }
                int nextCount = Integer.parseInt(count) + 1;
                this.getPageCache().put("count", String.valueOf(nextCount));

                break;
            case "costdriverdetail":
                // フィールド：明細分配標準
                this.getView().setEnable(false, rowIndex, new String[]{"costtype"});
                this.getView().setEnable(false, rowIndex, new String[]{"costagentdetail"});
                this.getView().setEnable(false, rowIndex, new String[]{"calmethoddetail"});

                if (newValue == null) {
                    break;
                }

                // Clears the three cells so values tied to the previous detail code are dropped.
                this.getModel().setValue("costtype", null, rowIndex);
                this.getModel().setValue("costagentdetail", null, rowIndex);
                this.getModel().setValue("calmethoddetail", null, rowIndex);

                // rowIndex is the productsubentry row that changed; currentRowIndex is the
                // allocentry row that owns the sub-grid, used for the costdriver and costcenter
                // checks.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");

                // Code "3" needs a costdriver on the parent row, a header org and a sub-element on
                // the selected sub-row, then asks WipAllocStdService whether that sub-element type
                // is allowed, passing the cost center when the parent row has one.
                if (ASSEMBLEY.equals(newValue.toString())) {
                    // コストセンター
                    DynamicObject costCenterDy = (DynamicObject) this.getModel().getValue("costcenter", currentRowIndex);
                    // 総合分配標準が未選択の場合はエラー
                    String costDriver = (String) this.getModel().getValue("costdriver", currentRowIndex);
                    if (StringUtils.isEmpty(costDriver)) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。",
                                        "ProAllocStdEdit_14", "macc-aca-formplugin"),
                                        String.valueOf(currentRowIndex + 1)));
                        // Each failed check writes oldValue back between beginInit and endInit, so
                        // the restore is applied as initialization rather than handled again as a
                        // user edit, and then leaves the switch.
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // 会計主体id
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "ProAllocStdEdit_17",
                                "macc-aca-formplugin"));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    EntryGrid subGrid = this.getView().getControl("productsubentry");
                    // subRow is the first selected row of the sub-grid, which can differ from
                    // rowIndex; its sub-element is the one checked.
                    int subRow = subGrid.getSelectRows()[0];
                    // 原価子要素
                    DynamicObject subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
                    if (subElementDy == null) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。",
                                        "ProAllocStdEdit_15", "macc-aca-formplugin"),
                                        String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // 要素種別を取得します
                    String type = subElementDy.getString("type");
                    if(costCenterDy!=null){
                       //成本中心有值时，按组织和成本中心校验
                       String errorMsg = WipAllocStdService.isAllowAssemblyByOrgCc(org.getLong("id"), costCenterDy.getLong("id"), costCenterDy.getString("name"), type);

                       if(StringUtils.isNotEmpty(errorMsg)){//有错误提示
                           this.getView().showErrorNotification(errorMsg);
                           this.getModel().beginInit();
                           this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                           this.getModel().endInit();
                           break;
                       }
                   } else {
                       String errorMsg = WipAllocStdService.isAllowAssemblyByOrgCc(org.getLong("id"), type);
                       //错误提示
                       if (StringUtils.isNotEmpty(errorMsg)){
                           // When the service returns its not-material message, it is replaced by
                           // one naming the sub-row; any other text is shown as returned. Both
                           // sides are loaded through ResManager, so they compare in the same
                           // language.
                           if (errorMsg.equals(ResManager.loadKDString("成本子要素类型不为物料。", "WipAllocStdService_2", "macc-aca-business"))) {
                               this.getView().showErrorNotification(String
                                       .format(ResManager.loadKDString("成本子要素明细第%s行成本子要素属性不为物料，不能选择完工材料成本按组件清单计算。",
                                               "ProAllocStdEdit_21", "macc-aca-formplugin"),
                                               String.valueOf(subRow + 1)));
                           } else {
                               this.getView().showErrorNotification(errorMsg);
                           }
                           this.getModel().beginInit();
                           this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                           this.getModel().endInit();
                           break;
                       }
                   }
                    // 原価子要素とコストセンターを編集不可にします
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{SUBELEMENT});
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"costcenter"});
                } else if ("4".equals(newValue.toString())) {
                    // 総合分配標準が未選択の場合はエラー
                    String costDriver = (String) this.getModel().getValue("costdriver", currentRowIndex);
                    if (StringUtils.isEmpty(costDriver)) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。",
                                        "ProAllocStdEdit_14", "macc-aca-formplugin"),
                                        String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // Unlike code "3", code "4" needs no org and no service call; the sub-element
                    // type alone decides, and only "001" passes.
                    EntryGrid subGrid = this.getView().getControl("productsubentry");
                    int subRow = subGrid.getSelectRows()[0];
                    // 原価子要素
                    DynamicObject subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
                    if (subElementDy == null) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。",
                                        "ProAllocStdEdit_15", "macc-aca-formplugin"),
                                        String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // 要素種別を取得します
                    String type = subElementDy.getString("type");

                    // 「物料」種別でのみ選択可能です。
                    if (!"001".equals(type)) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("成本子要素明细第%s行成本子要素属性不为物料，不能选择在产品成本按材料盘点计算。",
                                        "ProAllocStdEdit_22", "macc-aca-formplugin"),
                                        String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }

                    // Same locking as for code "3": sub-element on the sub-row, cost center on the
                    // parent row.
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{SUBELEMENT});
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"costcenter"});
                } else if ("5".equals(newValue.toString())) {
                    // For code "5", the sub-grid selection is read before the costdriver check;
                    // the checks and the "001" type rule are the same as for code "4".
                    EntryGrid subGrid = this.getView().getControl("productsubentry");
                    int subRow = subGrid.getSelectRows()[0];
                    String costDriver = (String) this.getModel().getValue("costdriver", currentRowIndex);
                    if (StringUtils.isEmpty(costDriver)) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。",
                                        "ProAllocStdEdit_14", "macc-aca-formplugin"),
                                        String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // 原価子要素
                    DynamicObject subElementDy = (DynamicObject) this.getModel().getValue(SUBELEMENT, subRow);
                    if (subElementDy == null) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。",
                                        "ProAllocStdEdit_15", "macc-aca-formplugin"),
                                        String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // 要素種別を取得します
                    String type = subElementDy.getString("type");

                    // 「物料」種別でのみ選択可能です。
                    if (!"001".equals(type)) {
                        this.getView().showErrorNotification(String
                                .format(ResManager.loadKDString("成本子要素明细第%s行成本子要素属性不为物料，不能选择完工材料成本按成本BOM计算。",
                                        "ProAllocStdEdit_19", "macc-aca-formplugin"),
                                        String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }

                    // Code "5" is the only detail code that opens costtype; every other path
                    // leaves it locked after the reset above.
                    this.getView().setEnable(true, rowIndex, new String[]{"costtype"});

                    // 如果组织下只有一个成本种类，则将该组织下的唯一成本种类默认带出.
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org"); // 会計主体的id
                    if (org != null) {
                        List<Long> costTypeIds = CostTypeHelper.getCostTypeIdsByOrg(org.getLong("id")); // 会計主体idに応じたコスト種別を取得します。
                        // Example: an org whose list is [42] gets 42 on the row, while a list of
                        // two ids or none leaves costtype empty for the user.
                        if (costTypeIds.size() == 1) {
                            this.getModel().setValue("costtype", costTypeIds.get(0), rowIndex);
                        }
                    }
                    // Redraws the row's costtype cell after the enable change and the possible
                    // fill.
                    this.getView().updateView("costtype", rowIndex);
                } else if ("6".equals(newValue.toString())) {
                    // Code "6" opens the two detail cells and starts calmethoddetail at "0"; it
                    // leaves any lock on the sub-element or cost center as it is.
                    this.getView().setEnable(true, rowIndex, new String[]{"costagentdetail"});
                    this.getView().setEnable(true, rowIndex, new String[]{"calmethoddetail"});
                    this.getModel().setValue("calmethoddetail", "0");
                    this.getView().updateView("costagentdetail", rowIndex);
                    this.getView().updateView("calmethoddetail", rowIndex);
                } else {
                    // Any other non-null code reopens the sub-element and the cost center, undoing
                    // a lock left by codes "3" or "4".
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{SUBELEMENT});
                    this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{"costcenter"});
                }
                break;
            case CALMETHOD:
                // Switching calmethod to FIXED_VALUE asks first, and confirmCallBack then clears
                // the sub-rows or resets the value; any other value just reopens the add-row
                // button. String.valueOf turns a null new value into "null", which takes the else
                // path.
                if (FIXED_VALUE.equals(String.valueOf(newValue))) {
                    ConfirmCallBackListener confirmCallBackListener =
                            new ConfirmCallBackListener("calmethod", this);
                    this.getView().showConfirm(ResManager.loadKDString("自定义在产品分配标准计算方式=固定值时，不能设置明细分配标准，是否继续？", "ProAllocStdEdit_20",
                            "macc-aca-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    this.getView().setEnable(true, new String[]{ADD_ROW});
                }
            default:
            break;
        }
    }

    /**
     * 成本账簿をページキャッシュに保存します。
     */
    private void getCostAccountToPageCache() {
        // Caches the id of the model's current cost account, if any, and resets the counter to 1
        // on every call. A null account leaves any id cached earlier in place.
        DynamicObject tempCostAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (tempCostAccount != null) {
            this.getPageCache().put("costaccount", tempCostAccount.getString("id"));
        }
        int count = 1;
        this.getPageCache().put("count", String.valueOf(count));
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // After an import, asks ProAllocStdHelper for bills other than this one that already use
        // the imported cost account; a non-empty result cancels the import with a message listing
        // them. A row with no cost account is not checked.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            // 同じ成本账簿が既に他の単据で使用されている場合、インポートを取り消します。
            String billNos = ProAllocStdHelper.checkExistProAllocStd(costAccountDy.getPkValue(), pkValue, "aca_proallocstd");

            if (!CadEmptyUtils.isEmpty(billNos)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("保存失败：该成本账簿已经被单据“%s”使用，无法新增。",
                        "ProAllocStdEdit_5", "macc-aca-formplugin"), billNos));
            }
        }

    }

    /**
     * 「成本账簿」で保存または送信できる単券は1つしかありません。
     *
     * @param e 操作イベントパラメータ
     * @param operate オペレーションボタン
     * @param afterConfirm 未使用
     */
    private void showConfirmForm(BeforeDoOperationEventArgs e, FormOperate operate, RefObject<String> afterConfirm,
            String resourceID, String callBackId) {
        // 画面の現在のIDを取得する
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // Looks up other effective bills on the same cost account; a match shows a tip listing
        // their bill numbers and cancels the operation through e. A bill with no cost account
        // passes.
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            // 現在成本账簿に対応するデータ（自分以外、有効のみ）を取得します。
            QFilter qFilter = new QFilter("costaccount", "=", costAccountDy.getPkValue());
            // A new bill has no key yet; comparing with 0L then lets every existing bill on the
            // account match.
            QFilter pkFilter = new QFilter("id", "!=", pkValue == null ? 0L : pkValue);
            // Only bills whose effectstatus is "1" block the save or submit.
            QFilter effectStatusFilter = new QFilter("effectstatus", "=", "1");
            QFilter[] filter = new QFilter[]{qFilter, pkFilter, effectStatusFilter};

            DynamicObjectCollection proallostds = QueryServiceHelper.query("aca_proallocstd", "billno", filter);
            // 除自己以外，当前成本账簿是否存在单据
            if (!CollectionUtils.isEmpty(proallostds)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (DynamicObject proallocstd : proallostds) {
                    stringBuilder.append(proallocstd.getString("billno")).append("，");
                }
                int length = stringBuilder.length();
                // This removes the trailing full-width comma; the message quotes the list. Example:
                // bills A1 and A2 give “A1，A2”. The list is never empty here, so the length is at
                // least 2.
                stringBuilder.setLength(length - 1);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("保存失败：该成本账簿已经被单据“%s”使用，无法新增。",
                                "ProAllocStdEdit_5", "macc-aca-formplugin"),
                        stringBuilder.toString()));
                e.setCancel(true);
            }

        }
    }

    /**
     * エントリを削除します
     */
    private void deleteProAllocStdData() {
        // Clears all rows of both grids; it is called only after the user confirms a cost account
        // switch.
        getModel().deleteEntryData("allocentry");
        getModel().deleteEntryData("productsubentry");
    }

    private void setElement(PropertyChangedArgs e) {
        // Fills the element of the changed sub-row from the cad_elementdetail record keyed by the
        // chosen sub-element. An empty change set, a cleared sub-element or no matching record
        // changes nothing.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        DynamicObject row = changeData.getDataEntity();

        DynamicObject subelement = row.getDynamicObject(SUBELEMENT);
        if (subelement == null) {
            return;
        }
        QFilter subeleIdFilter = new QFilter("subelement", "=", subelement.getLong("id"));
        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id AS element",
                new QFilter[]{subeleIdFilter});
        if (elementDetail != null) {
            // 当前的行号
            int seq = row.getInt("seq");
            // 设置原价要素列的值
            int rowIndex = seq - 1;

            // seq is 1-based and the row index 0-based, so a row with seq 3 gets its element
            // written into row 2.
            this.getModel().setValue(ELEMENT, elementDetail.getLong(ELEMENT), rowIndex);
        }
    }

    /**
     * 選択済みの原価子要素を除外するフィルターの取得
     *
     */
    private QFilter getSubElementFilter() {
        // Collects the sub-element ids already on productsubentry rows so the picker hides them,
        // the edited row's own value included. Returns null when none is set, and the caller then
        // adds no id filter. Example: rows holding ids 7 and 9 plus one empty row give id not in
        // [7, 9].
        List<Long> ids = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("productsubentry");
        for (int row = 0; row < rowCount; row++) {
            DynamicObject subelement = (DynamicObject) this.getModel().getValue(SUBELEMENT, row);
            if (subelement != null) {
                ids.add((Long) subelement.getPkValue());
            }
        }
        if (CadEmptyUtils.isEmpty(ids)) {
            return null;
        }
        return new QFilter("id", "not in", ids);
    }

    /**
     * コストセンター属性フィルターの取得
     *
     */
    private QFilter[] getCostCenterFilter() {
        // Builds the cost center picker filters: centers not yet used on any allocentry row, whose
        // accountorg is the header org, with orgduty 4L; the caller adds all three. Example: rows
        // holding centers 5 and 8 give id not in [5, 8].
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> ids = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("allocentry");
        for (int row = 0; row < rowCount; row++) {
            DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", row);
            if (costcenter != null) {
                ids.add((Long) costcenter.getPkValue());
            }
        }
        QFilter idFilter = new QFilter("id", "not in", ids);
        // The cost center picker needs a header org, which its listener checks. Cost centers
        // already used on other rows are filtered out; with no rows the list is empty.
        QFilter orgFilter = new QFilter("accountorg", "=", org.getPkValue());
        QFilter orgDutyFilter = new QFilter("orgduty", "=", 4L);
        return new QFilter[]{idFilter, orgFilter, orgDutyFilter};
    }

    /**
     * 受益者フィルターを取得する
     *
     */
    private List<QFilter> getCostagentFilter() {
        // Nothing here depends on the rows or the header, only on the app id of the opened form,
        // so the costagent and costagentdetail pickers always get the same conditions.
        List<QFilter> qList = new ArrayList<>();
        List<String> allocclassList = new ArrayList<>();
        allocclassList.add("COSTCENTER");// コストセンタ
        allocclassList.add("COSTOBJECT");// コストオブジェクト

        qList.add(new QFilter("enable", "=", "1"));// 有効
        qList.add(new QFilter("status", "=", "C"));// ステータス
        qList.add(new QFilter("costtype", "=", 0L));// コスト種別
        qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));// アプリケーション番号
        qList.add(new QFilter("isrelatedwork", "=", "0"));// isrelatedwork：いいえ
        qList.add(new QFilter("islinkresource", "=", "0"));// サービスリソースをリンクするかどうか：いいえ
        qList.add(new QFilter("allocclass", "in", allocclassList));// 受給者タイプ:コストセンタ，コストオブジェクト

        return qList;
    }

    /**
     * 成本账簿フィルターを取得する
     *
     */
    private QFilter getCostAccountFilter() {
        // Lists the cost accounts enabled in sca_startstdcost for the header org under app aca,
        // then removes accounts already held by other aca_proallocstd bills of the same org.
        // Example: enabled [10, 11, 12] with another bill on 11 gives id in [10, 12]. Without an
        // org, the org filter compares with 0L.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> ids = new ArrayList<>();
        List<Long> costaccountIds = new ArrayList<>();

        QFilter orgFilter = new QFilter("org", "=", org == null ? Long.valueOf(0L) : org.getPkValue());
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");

        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id", new QFilter[] {orgFilter, isStartStdCostFilter, qfAppNum});
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }

        // A saved bill excludes itself, so its own account stays selectable; a new bill has no
        // key, and every bill of the org counts.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter[] filter = new QFilter[]{orgFilter};
        if (pkValue != null) {
            QFilter pkFilter = new QFilter("id", "!=", pkValue);
            filter = new QFilter[]{orgFilter, pkFilter};
        }

        DynamicObjectCollection proallostds = QueryServiceHelper.query("aca_proallocstd", "costaccount.id id", filter);
        for (DynamicObject proallocstd : proallostds) {
            ids.add(proallocstd.getLong("id"));
        }

        // If every enabled account is taken, the list is empty and the id filter is built with an
        // empty list.
        costaccountIds.removeAll(ids);

        return new QFilter("id", "in", costaccountIds);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Runs for a new row in either grid; only the first row of the event is handled. The three
        // detail cells are locked by row index, whichever grid got the row.
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        RowDataEntity rowDataEntity = rowDataEntities[0];
        int rowIndex = rowDataEntity.getRowIndex();

        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"costtype"});
        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"costagentdetail"});
        this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"calmethoddetail"});

        String entryProp = String.valueOf(e.getEntryProp());
        // A new allocentry row starts with costagent and calmethod locked, since its costdriver is
        // empty, and the add-row button is opened.
        if ("allocentry".equals(entryProp)) {
            this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"costagent"});
            this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{CALMETHOD});
            this.getView().setEnable(Boolean.valueOf(true), new String[]{ADD_ROW});
        } else if ("productsubentry".equals(entryProp)) {
            // A new sub-row re-enables the productsubentry grid when calmethod, read without a row
            // index, is "0".
            if ("0".equals(this.getModel().getValue(CALMETHOD))) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"productsubentry"});
            }
        }
    }
}
