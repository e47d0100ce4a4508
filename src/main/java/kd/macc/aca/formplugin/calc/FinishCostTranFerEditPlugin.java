/*
 * Adds a "searchup" action to a finished-cost transfer bill that opens the cost record the bill
 * came from. The current user must first pass a permission check, and the bill must hold a
 * "sourcecalid" value. After a "generatevoucher" operation fails, it tells the user to look at the
 * voucher generation report.
 */
package kd.macc.aca.formplugin.calc;

import java.util.Collections;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

public class FinishCostTranFerEditPlugin extends AbstractBillPlugIn {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "searchup":
                // Checks the current user's right on the "cal" app and entity
                // "cal_costrecord_subentity" for the given permission item. A refusal stops the
                // action before the model is read.
                boolean flag = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                        "cal","cal_costrecord_subentity", "47150e89000000ac");
                if(!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“核算成本记录”的“查看”操作的功能权限。",
                            "FinishCostTranFerEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                Object sourcecalid = this.getModel().getValue("sourcecalid");
                // A null "sourcecalid" means the bill has no linked cost record to open.
                if (sourcecalid == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到改完工成本结转单的核算成本记录，请检查。",
                            "FinishCostTranFerEditPlugin_1", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                // Opens the upstream cost record list with the single linked record id.
                SrcBillShowerUtils.showSearchUpBill(this.getView(),"cal_costrecord_subentity",
                        Collections.singletonList(sourcecalid));
                break;
            default: break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        final String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "generatevoucher":
                // Only a failed result shows a tip; a successful voucher run adds no message here.
                if (!evt.getOperationResult().isSuccess()){
                    this.getView().showTipNotification(ResManager.loadKDString("凭证生成失败，错误详情请查看凭证生成报告。",
                            "FinishCostTranFerEditPlugin_2", "macc-aca-formplugin", new Object[0]));
                    break;
                }
            default: break;
        }
    }

    /**
     * Returns the "bizbillid" of the cost record whose id equals "sourcecalid". A null
     * "sourcecalid" queries id 0, and a missing record returns 0. For example, "sourcecalid" 5001
     * pointing at a record with bizbillid 77 returns 77.
     */
    private Long getFinishCostTransBills() {
        Object sourcecalId = this.getModel().getValue("sourcecalid");
        QFilter filter = new QFilter("id", "=",
                sourcecalId == null ? 0 : Long.parseLong(sourcecalId.toString()));
        DynamicObject costRecordObj = QueryServiceHelper.queryOne("cal_costrecord_subentity", "bizbillid",
                new QFilter[]{filter});
        return costRecordObj == null ? 0 : costRecordObj.getLong("bizbillid");
    }
}
