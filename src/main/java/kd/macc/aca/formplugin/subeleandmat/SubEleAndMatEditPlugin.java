/*
 * Drives the edit form for a table that maps cost sub-elements to materials or material groups for
 * an accounting organisation. Registration sets up F7 filters on the header organisation fields
 * and on the detail grid's material, version, group and group-standard columns, and most lookups
 * are cancelled with a tip while their prerequisite field is empty. Binding seeds the accounting
 * and manufacturing orgs from the caller, then hides and clears the manufacturing org and defaults
 * the group standard for new bills. Property changes lock material or material group in a row when
 * the other is filled, and fill element from sub-element. Switching the group standard asks for
 * confirmation, and confirmCallBack acts on the answer.
 */
package kd.macc.aca.formplugin.subeleandmat;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.business.subelemat.SubElementAndMatBiz;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本子要素与物料对应表编辑界面插件
 */
public class SubEleAndMatEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**切换物料分类标准确认框回调标识*/
    private static final String CHANGE_GROUP_STANDARD = "changeGroupStandard";

    /**
     * 获取单据实体标识
     */
    protected String getBillEntityId() {
        // Returns the name of the bound data entity type; the manufacturing-org F7 passes it as
        // the entity key when asking which production orgs the user may access.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        // 注册行表格点击事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The plugin itself is the row-click listener for the detail grid entryentity, as declared
        // by its RowClickEventListener interface.
        entryGrid.addRowClickListener(this);
        // 为制造组织注册侦查事件
        BasedataEdit manuorgEdit = this.getControl("manuorg");
        // Manufacturing-org F7: limits the list to production orgs the user has permission on
        // under the chosen accounting org, for this bill's entity and the form's app; without an
        // accounting org the lookup is cancelled with a tip.
        manuorgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) createorg.getPkValue(), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
                if(!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrgIds)){
                    // The cast to Long makes this remove(Object), so the selected org is dropped
                    // by value rather than by index; e.g. permitted [11, 12, 13] with 12 selected
                    // leaves the filter id in [11, 13]. Skipped when nothing is selected or the
                    // permitted list is empty.
                    manuOrgIds.remove((Long)manuorg.getPkValue());
                }
                qFilters.add(new QFilter("id", "in", manuOrgIds));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SubEleAndMatEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        });
        // 为物料编码列注册F7事件
        BasedataEdit material = this.getControl("material");
        // Material F7: adds the platform's base-data filter for bd_material under the accounting
        // org, so only materials that org may use are listed.
        material.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
                qFilters.add(qfMat);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SubEleAndMatEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        });
        // 物料版本F7侦查事件
        BasedataEdit matversion = this.getControl("matversion");
        matversion.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The version lookup works per row: evt.getRow() picks the material in the same detail
            // row, and only versions whose material equals it are offered; a row without material
            // cancels the lookup.
            int row = evt.getRow();
            DynamicObject materialDy = (DynamicObject) this.getModel().getValue("material",row);
            if (materialDy != null) {
                qFilters.add(new QFilter("material", "=", materialDy.getPkValue()));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择填写物料编码。", "SubEleAndMatEditPlugin_5", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        });
        // 物料分类F7侦查事件
        BasedataEdit materialgroup = this.getControl("materialgroup");
        // Material-group F7 stacks several filters: groups already used in any detail row are
        // excluded, the master-data service limits groups to those for the accounting org, and the
        // header group standard narrows to that standard. Without an accounting org or a header
        // group standard the lookup is cancelled with a tip.
        materialgroup.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                setF7QFilter(qFilters, "materialgroup");
                List<Long> orgList = new ArrayList<>();
                orgList.add(createorg.getLong("id"));
                // Calls the bd master-data service getGroupByOrgs with the material entity and a
                // one-element org list, and adds the returned QFilter as it is.
                QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, null, true});
                qFilters.add(groupFilter);
                // 往qfiter里塞入物料分类标准的过滤条件
                DynamicObject groupStandardData = getModel().getDataEntity().getDynamicObject("groupstandard");
                // 没有选择物料分类标准并在分类F7里领出提醒
                if (groupStandardData == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "SubEleAndMatEditPlugin_3", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    qFilters.add(new QFilter("standard","=",groupStandardData.getLong("id")));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SubEleAndMatEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        });

        // 物料分类标准
        BasedataEdit groupStandard = this.getControl("groupstandard");
        // Group-standard F7: standards already used by this accounting org take priority over all
        // standards available to it, so once any is in use only those can be picked.
        groupStandard.addBeforeF7SelectListener(evt->{
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SubEleAndMatEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long orgId = org.getLong("id");
            List<Long> groupStandardSet = MaterialGroupHelper.getGroupStandard("bd_material", orgId, Boolean.TRUE);
            List<Long> usedMatGroupStandard = new SubElementAndMatBiz().getUsedMatGroupStandard(orgId);

            // Example: used [301] and available [301, 302] gives id in [301]; used empty and
            // available [301, 302] gives id in [301, 302]; with both empty the filter falls back
            // to the condition 1 != 1, which no row satisfies.
            if(!CadEmptyUtils.isEmpty(usedMatGroupStandard) && usedMatGroupStandard.size() > 0) {
                qFilters.add(new QFilter("id", "in", usedMatGroupStandard));
            } else if(!CadEmptyUtils.isEmpty(groupStandardSet)){
                qFilters.add(new QFilter("id", "in", groupStandardSet));

            } else {
                qFilters.add(new QFilter("1","!=","1"));
            }

        });
    }

    /**
     * Runs inside beginInit/endInit so the seeded values do not fire propertyChanged. The
     * accounting org comes from the custom parameter orgId and the manufacturing org from the
     * parent view's page cache key manuorgMine; each is applied only while its field is empty, and
     * the manufacturing org only if checkManuOrg accepts it for that accounting org.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        this.getModel().beginInit();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String acctOrg = (String) formShowParameter.getCustomParam("orgId");
        if(acctOrg != null && this.getModel().getValue("org") == null){
            this.getModel().setValue("org",acctOrg);
        }
        if(parentView != null){
            String manuorg = parentView.getPageCache().get("manuorgMine");
            if(manuorg != null && this.getModel().getValue("manuorg") == null && this.checkManuOrg(acctOrg,manuorg)){
                this.getModel().setValue("manuorg",manuorg);
            }
        }

        this.getModel().endInit();
    }

    /**
     * 校验制造组织是否符合当前核算组织
     */
    private boolean checkManuOrg(String acctOrg,String manuorg){
        // Rejects a missing accounting org and a missing or empty manufacturing org before
        // parsing; both strings must hold numeric ids, because Long.parseLong throws
        // NumberFormatException otherwise.
        if(acctOrg==null || manuorg == null ||"".equals(manuorg)){
            return false;
        }
        // Accepts the manufacturing org only when it is among the orgs getAllToOrg returns for the
        // accounting org with the two fixed codes.
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", Long.parseLong(acctOrg), true);
        if(productOrgs.contains(Long.parseLong(manuorg))){
            return true;
        }
        return false;
    }


    /**
     * Order matters: manufacturing-org handling runs under init so clearing it raises no change
     * event, then per-row enable states are applied from the loaded rows, and last the group
     * standard default is filled for new bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().beginInit();
        this.changeManuorgStatus();
        this.getModel().endInit();
        this.changeEntryStatus();
        setGroupDefaultVal(e);
    }

    /**
     * Acts only on a new bill with an accounting org: the first standard already used by that org
     * wins, otherwise the first standard available to it, and with neither the field is left as it
     * is. setDataChanged(false) keeps the default from counting as a user edit. This setValue runs
     * outside beginInit, so it passes through propertyChanged, which prompts only if detail rows
     * already carry material groups.
     */
    private void setGroupDefaultVal(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();

        if (OperationStatus.ADDNEW.equals(status)){
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(org != null){
                Long orgId = org.getLong("id");
                List<Long> groupStandardSet = MaterialGroupHelper.getGroupStandard("bd_material", orgId, Boolean.TRUE);
                List<Long> usedMatGroupStandard = new SubElementAndMatBiz().getUsedMatGroupStandard(orgId);
                if(!CadEmptyUtils.isEmpty(usedMatGroupStandard) && usedMatGroupStandard.size() > 0) {
                    getModel().setValue("groupstandard", usedMatGroupStandard.get(0));
                    getModel().setDataChanged(false);
                }else if (!CadEmptyUtils.isEmpty(groupStandardSet)&&groupStandardSet.size()>0){
                    getModel().setValue("groupstandard", groupStandardSet.get(0));
                    getModel().setDataChanged(false);
                }
            }
        }

    }

    private void changeEntryStatus() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Visits every loaded detail row; with zero rows the loop body does not run.
        if (rowCount >= 0) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
                DynamicObject materialgroup = (DynamicObject) this.getModel().getValue("materialgroup", i);
                changeFieldEnableStatus(i,material,materialgroup);
            }

        }

    }

    /**
     * A filled material group takes precedence: it locks material and unlocks the group; otherwise
     * a filled material locks the group. A row with neither keeps whatever enable state it already
     * had.
     */
    private void changeFieldEnableStatus(int i, DynamicObject material, DynamicObject materialgroup) {
        if (materialgroup != null) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"material"});
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"materialgroup"});
        } else if (material != null) {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"material"});
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"materialgroup"});
        }
    }

    /**
     * 设置制造组织字段是否可见
     */
    private void changeManuorgStatus() {
        Object org = this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            // The multi-factory flag is fixed at false here, so with an accounting org set the
            // manufacturing org is cleared and hidden, and without one it is hidden and cleared as
            // well.
            boolean enableMulFactory = false;
            if (!enableMulFactory) {
                this.getModel().setValue("manuorg", null);
            }
            this.getView().setVisible(enableMulFactory, "manuorg");
        } else {
            this.getView().setVisible(false, "manuorg");
            this.getModel().setValue("manuorg", null);
        }
        DynamicObject subelement = (DynamicObject) this.getModel().getValue("subelement");
        if (subelement != null) {
            QFilter subElementIdFilter = new QFilter("subelement", "=", subelement.getPkValue());
            // Re-derives element from the sub-element by reading the element column of the
            // cad_elementdetail record that references it; setDataChanged(false) stops this
            // derived value from marking the bill as modified.
            DynamicObject elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
            if (elementAndSubelement != null) {
                this.getModel().setValue("element", elementAndSubelement.getLong("element"));
                this.getView().updateView("element");
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, giving the old value, the new value and
        // the row index used by the row-wise cases below.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "subelement":
                // Fills element from the cad_elementdetail record of the new sub-element and
                // leaves element unchanged if no record exists; clearing the sub-element clears
                // element.
                if (newValue != null) {
                    QFilter subElementIdFilter = new QFilter("subelement", "=", ((DynamicObject) newValue).getPkValue());
                    DynamicObject elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
                    if (elementAndSubelement != null) {
                        this.getModel().setValue("element", elementAndSubelement.getLong("element"));
                        this.getView().updateView("element");
                    }
                } else {
                    this.getModel().setValue("element", null);
                }
                break;
            case "material":
                // Re-evaluates every row from 0 through the changed row, not only the changed one:
                // a row with material locks its material group and an empty row unlocks it. Rows
                // after rowIndex are not touched, and the material field's own state is left
                // alone.
                for (int i = 0; i <= rowIndex; i++) {
                    DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
                    if(material != null){
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"materialgroup"});
                    }else{
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"materialgroup"});
                    }
                }
                break;
            case "materialgroup":
                // Mirrors the material case: each row up to the changed one locks material when it
                // has a group and unlocks it when it does not.
                for (int i = 0; i <= rowIndex; i++) {
                    if(this.getModel().getValue("materialgroup", i) != null){
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"material"});
                    }else{
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"material"});
                    }
                }
                break;
                // 物料分类标准改变
            case "groupstandard":

                // Clearing the standard returns without a prompt; confirmCallBack takes this path
                // too when it resets the standard to null after a refusal.
                if(newValue == null){
                    return;
                }
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                // 明细没有数据不提示
                if(!CadEmptyUtils.isEmpty(entries)){
                    // 判断是否配置了物料分类
                    boolean isMatGroupConfigured = false;
                    // Scans all rows; one row with a material group is enough to require
                    // confirmation, and with no group anywhere the new standard is kept without
                    // asking.
                    for (DynamicObject entry : entries) {
                        DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                        if(materialGroup != null){
                            isMatGroupConfigured = true;
                        }
                    }
                    // 未配置物料分类不弹窗提示
                    if(isMatGroupConfigured){
                        // The previous standard's primary key travels as the confirm's custom
                        // value, or the text null when there was none, so confirmCallBack can undo
                        // the switch. Example: switching from 301 to 302 passes 301.
                        this.getView().showConfirm(ResManager.loadKDString("切换物料分类标准将清空明细信息物料分类，是否确认切换？","SubEleAndMatEditPlugin_4", "macc-aca-formplugin", new Object[0]),
                                "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener(CHANGE_GROUP_STANDARD), new HashMap(),
                                oldValue == null ? "null" : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                    }


                }


                break;

            default:

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String customValue = messageBoxClosedEvent.getCustomVaule();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CHANGE_GROUP_STANDARD.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // On Yes, each row holding a material group has it set to null while material and the
            // other columns are kept; each of these setValue calls runs through the materialgroup
            // case of propertyChanged, which unlocks material for the rows up to that one.
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                if(!CadEmptyUtils.isEmpty(entries)){
                    for (int i = 0; i < entries.size(); i++) {
                        DynamicObject entry = entries.get(i);
                        DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                        if(materialGroup != null){
                            this.getModel().setValue("materialgroup", null, i);
                        }
                    }
                }
            } else {
                // 未确认切换且原值为空时，清空物料分类标准；否则恢复原值，不再提示
                if ("null".equals(customValue)) {
                    this.getModel().setValue("groupstandard", null);
                } else {
                    // The restore runs between beginInit and endInit so it raises no groupstandard
                    // change and no second prompt, and updateView then repaints the field that was
                    // changed silently. Example: custom value 301 puts standard 301 back.
                    this.getModel().beginInit();
                    this.getModel().setValue("groupstandard", Long.valueOf(customValue));
                    this.getModel().endInit();
                    this.getView().updateView("groupstandard");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                // The new operation is cancelled with a tip unless the current user holds new
                // permission on aca_subelementandmat in the app resolved from this view.
                boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), AppIdHelper.getCurAppNum(getView()), "aca_subelementandmat");
                if (flag == false) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“成本子要素与物料对应表”的“新增”操作的功能权限。", "SubEleAndMatEditPlugin_2", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            default:

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch(operateKey){
            // After audit or unaudit the refresh operation is invoked to reload the bill shown in
            // the form.
            case "audit":
            case "unaudit":
                this.getView().invokeOperation("refresh");
                break;
            case "newentry":
                int i = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (i < 0) {
                    return;
                }
                break;
            default:
        }

    }

    /**
     * 根据分录数据设置F7允许选择范围
     *
     * @param f7Key 对应分录中f7列的key
     */
    private void setF7QFilter(List<QFilter> qFilters, String f7Key) {
        // Collects the ids under f7Key from every detail row into a set and excludes them from the
        // F7, so a value used in one row cannot be chosen in another, and the current row's own
        // value is excluded too. Example: rows holding groups 5, 7 and 5 give id not in {5, 7}.
        // With no rows, or no filled values, no filter is added.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        Set<Long> existsSet = new HashSet(8);
        entryentity.forEach(r -> {
            DynamicObject matDyn = r.getDynamicObject(f7Key);
            if (matDyn != null) {
                existsSet.add(matDyn.getLong("id"));
            }
        });
        if (existsSet.size() >= 1) {
            qFilters.add(new QFilter("id", "not in", existsSet));
        }
    }

}
