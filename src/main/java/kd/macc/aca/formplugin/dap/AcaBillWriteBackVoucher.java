/*
 * Writes voucher numbers back onto cost-accounting bills when vouchers are created, deleted,
 * submitted or renumbered. writeBack picks a branch by operation and runs SQL against the bill
 * table on the route from getDBRoute. For aca_finishcosttranfer and aca_matalloc it also sets or
 * clears fcreatvoucher. For those two types it then passes the change on to sibling
 * material-allocation bills and to cost records through VoucherHelper, with ids grouped by cost
 * account. For aca_matalloc this last step can be switched off with the matAllocVhSyncCal
 * parameter. An error text from the cost-record step is thrown only after all SQL in the branch
 * has run, and validate checks only deletions, asking PeriodHelper whether the voucher is in the
 * current period.
 */
package kd.macc.aca.formplugin.dap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.helper.VoucherHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class AcaBillWriteBackVoucher extends AbstractDapWriteBackImpl {

    private static final Log logger = LogFactory.getLog(AcaBillWriteBackVoucher.class);

    /**
     * Dispatches on op: Create and Delete touch the bill table, sibling bills and cost records,
     * while Submit and AdjustBillno only rewrite the voucher number column; res stays empty unless
     * a cost-record write-back reports an error.
     */
    @Override
    public void writeBack(VoucherOperation op, String billFormId, Map<Long /* billId */, Voucher> mapOfBillIdToVoucher) {
        logger.info("AcaBillWriteBackVoucher is starting");
        String res = "";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        if (VoucherOperation.Create.equals(op)) {
            // Each parameter row is {voucherNo, billId}, in the same order as the two
            // placeholders, so one batch updates every bill in the map.
            List<Object[]> params = mapOfBillIdToVoucher.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            String sql = "update " + mainEntityType.getAlias() + " set fvouchernum = ?  where fid = ? ";
            // Only these two bill types carry the fcreatvoucher flag, so for other types the
            // shorter statement is kept.
            if ("aca_finishcosttranfer".equals(billFormId) || "aca_matalloc".equals(billFormId)) {
                sql = "update " + mainEntityType.getAlias() + " set fvouchernum = ? , fcreatvoucher = '1'  where fid = ? ";
            }
            DB.executeBatch(getDBRoute(), sql, params);
            if (params != null && !params.isEmpty()) {
                params.forEach(e -> logger.info("VoucherNun is " + e[0]));
            }
            // 物料分配生成凭证是否和核算成本记录绑定，绑定传 1，不绑定传 0
            boolean updateCal = true;
            if ("aca_matalloc".equals(billFormId)) {
                // With no stored value the parameter reads as "1", so the sibling and cost-record
                // sync runs unless it has been set to something else.
                String matAllocVhSyncCal = CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal", "1");
                if (!"1".equals(matAllocVhSyncCal)) {
                    updateCal = false;
                }
            }
            // This runs after the batch update because updateOtherBillVoucherNum copies each
            // bill's stored vouchernum to its siblings, so the new number must already be written.
            if (updateCal) {
                // 同步其他分配单据的凭证字号
                updateOtherBillVoucherNum(billFormId, mapOfBillIdToVoucher.keySet(), "0");
                res = writeBackVoucherToCostRecord(billFormId, mapOfBillIdToVoucher.keySet(), "0");
            }
        } else if (VoucherOperation.Delete.equals(op)) {
            // 物料分配生成凭证是否和核算成本记录绑定，绑定传 1，不绑定传 0
            boolean updateCal = true;
            if ("aca_matalloc".equals(billFormId)) {
                String matAllocVhSyncCal = CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal", "1");
                if (!"1".equals(matAllocVhSyncCal)) {
                    updateCal = false;
                }
            }
            // On deletion the cost records and sibling bills are reset first, and only then are
            // this bill's own number and flag cleared below.
            if (updateCal) {
                // 改第一批分配单据的凭证状态时，也会同步其他分配单据的凭证状态
                res = writeBackVoucherToCostRecord(billFormId, mapOfBillIdToVoucher.keySet(), "1");
                updateOtherBillVoucherNum(billFormId, mapOfBillIdToVoucher.keySet(), "1");
            }
            // The number is reset to a single space, the same value updateOtherBillVoucherNum
            // writes to siblings on deletion.
            String sql = "update " + mainEntityType.getAlias() + " set fvouchernum = ' ' ";
            if ("aca_finishcosttranfer".equals(billFormId) || "aca_matalloc".equals(billFormId)) {
                sql = sql + " ,fcreatvoucher = '0' ";
            }
            // The bill ids are joined into a literal IN list, e.g. bills 11 and 12 give "where fid
            // in (11,12)".
            sql = sql + " where fid in (" + StringUtils.join(mapOfBillIdToVoucher.keySet().toArray(), ',') + ")";
            DB.execute(getDBRoute(), sql);
        } else if (VoucherOperation.Submit.equals(op)) {
            //提交只更新凭证字号
            List<Object[]> params = mapOfBillIdToVoucher.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            // Submit changes only the number: fcreatvoucher and the cost records stay as they are.
            DB.executeBatch(getDBRoute(), "update " + mainEntityType.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        } else if (VoucherOperation.AdjustBillno.equals(op)) {
            List<Object[]> params = mapOfBillIdToVoucher.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            DB.executeBatch(getDBRoute(), "update " + mainEntityType.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        }

        logger.info("AcaBillWriteBackVoucher is endding");
        // The exception is raised after the branch's SQL has run, and res serves as the default
        // text of the localised message.
        if (!CadEmptyUtils.isEmpty(res)) {
            throw new KDBizException(ResManager.loadKDString(res, "AcaBillWriteBackVoucher_1", "AcaBillWriteBackVoucher_0"));
        }
    }

    @Override
    protected DBRoute getDBRoute() {
        // Every SQL statement in writeBack runs on the route named "cal".
        return DBRoute.of("cal");
    }

    /**
     * Only deletions are checked: each bill id is mapped to its voucher id and PeriodHelper
     * decides per bill; every other operation returns null.
     */
    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billFormId, Map<Long, Voucher> mapOfBillIdToVoucher) {
        if (!VoucherOperation.Delete.equals(operation)) {
            return null;
        }
        Map<Long, Long> billToVchId = mapOfBillIdToVoucher.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getId()));
        return PeriodHelper.voucherInCurrentPeriod(billFormId, billToVchId);
    }

    /**
     * No voucher status field or status values are given here; writeBack keeps fcreatvoucher
     * itself with its own SQL.
     */
    @Override
    protected String getVchStatusField() {
        return null;
    }

    @Override
    protected Object getVchEnableStatus() {
        return null;
    }

    @Override
    protected Object getVchDisableStatus() {
        return null;
    }

    /**
     * 物料分配单凭证反写时，同步更新同一来源单据、同一核算成本下其他分配单据的凭证状态、凭证字号
     *
     * @param entity 实体
     * @param ids    单据ids
     * @param opType 凭证操作类型，生成：0 删除：1
     */
    private void updateOtherBillVoucherNum(String entity, Set<Long> ids, String opType) {
        // Only material-allocation bills have siblings to keep in step, and for any other entity
        // this method does nothing.
        if ("aca_matalloc".equals(entity)) {
            QFilter filter = new QFilter("id", "in", ids);
            DataSet dataSet = QueryServiceHelper.queryDataSet("updateOtherBillVoucherNum", entity, "sourcebillid,vouchernum,costaccount", new QFilter[]{filter}, null);
            Map<Long, String> billVoucherMap = new HashMap<>(16);
            Set<Long> costAccountIds = new HashSet<>(2);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long sourcebillId = row.getLong("sourcebillid");
                // The map is keyed by source bill, so if two written-back bills share a source,
                // the row read last sets the number for that source.
                billVoucherMap.put(sourcebillId, row.getString("vouchernum"));
                costAccountIds.add(row.getLong("costaccount"));
            }
            // Loads every bill whose source bill and cost account are among those just read, the
            // written-back bills included. For example, bills 1 and 2 with source 100 and cost
            // account 7 both load when only bill 1 got a voucher.
            filter = new QFilter("sourcebillid", "in", billVoucherMap.keySet());
            filter.and("costaccount", "in", costAccountIds);
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "sourcebillid,creatvoucher,vouchernum", new QFilter[]{filter});
            // 生成凭证
            // 将sourcebillid对应的单据的凭证字号给过去
            if ("0".equals(opType)) {
                // Each loaded bill takes the number of its source bill, so in that example bill 2
                // gets bill 1's voucher number and is marked as having a voucher.
                for (DynamicObject bill : bills) {
                    long sourcebillId = bill.getLong("sourcebillid");
                    bill.set("creatvoucher", Boolean.TRUE);
                    bill.set("vouchernum", billVoucherMap.get(sourcebillId));
                }
            } else if ("1".equals(opType)) {
                // On deletion every loaded bill is reset the same way, so the number map is not
                // used.
                for (DynamicObject bill : bills) {
                    bill.set("creatvoucher", Boolean.FALSE);
                    bill.set("vouchernum", " ");
                }
            }
            // All changed siblings are saved in one call.
            SaveServiceHelper.update(bills);
        }
    }

    /**
     * 反写核算成本记录：期末成本结转单、物料分配单
     *
     * @param entity 实体
     * @param ids    单据ids
     * @param opType 凭证操作：生成：0 删除：1
     */
    private String writeBackVoucherToCostRecord(String entity, Set<Long> ids, String opType) {
        // Cost records exist only for these two bill types, so for any other type writeBack gets
        // an empty result, meaning no error.
        if (!("aca_finishcosttranfer".equals(entity) || "aca_matalloc".equals(entity))) {
            return "";
        }
        //按核算成本分组单据
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getVoucherParamDataSet", entity, "id,costaccount", new QFilter[]{filter}, null);
        Map<Long, Set<Long>> costaccountIdMap = new HashMap<>();

        // Groups bill ids by cost account, e.g. bills 1, 2 and 3 with accounts 7, 7 and 8 become
        // {7: {1, 2}, 8: {3}}, which gives two write-back calls.
        for (Row row : dataSet) {
            costaccountIdMap.computeIfAbsent(row.getLong("costaccount"), t -> new HashSet<>(10)).add(row.getLong("id"));
        }
        String res = "";
        for (Map.Entry<Long, Set<Long>> entry : costaccountIdMap.entrySet()) {
            res = writeBackVoucherToCostRecord(entity, entry.getKey(), entry.getValue(), opType);
            // Stops at the first group that returns an error, so groups after it are not written
            // back.
            if (!CadEmptyUtils.isEmpty(res)) {
                return res;
            }
        }
        return res;
    }

    /**
     * Writes back one cost account's bills; an empty return means success or nothing to write.
     */
    private String writeBackVoucherToCostRecord(String entity, Long costAccount, Set<Long> ids, String opType) {
        if (!("aca_finishcosttranfer".equals(entity) || "aca_matalloc".equals(entity))) {
            return "";
        }
        logger.info("凭证反写核算成本记录开始。实体：{}，单据ids：{}，操作类型：{}", entity, ids, opType);
        DataSet voucherParamDataSet = VoucherHelper.getVoucherParamDataSet(entity, ids, opType);
        // A null parameter set is taken as nothing to write back, not as an error.
        if (voucherParamDataSet == null) {
            return "";
        }
        // VoucherHelper returns an error text, or an empty one on success, and that text passes up
        // unchanged to writeBack.
        String res = VoucherHelper.writeBackVoucherToCostRecord(voucherParamDataSet, costAccount, opType);

        if (!CadEmptyUtils.isEmpty(res)) {
            logger.info("凭证反写核算成本记录错误信息：{}", res);
            return res;
        }
        logger.info("凭证反写核算成本记录结束。实体：{}，单据ids：{}，操作类型：{}", entity, ids, opType);
        return res;
    }
}
