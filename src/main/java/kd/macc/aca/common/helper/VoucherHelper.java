package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证反写核算成本记录：单据的核算成本记录（cal_costrecord_subentity.bizbillid 指向单据）
 **/
public class VoucherHelper {

    /**
     * The bills with their voucher number, cost account and cost records (costrecord, none for a
     * bill without one); null when no bill is found. Voucher created: opType "0"; deleted: "1".
     */
    public static DataSet getVoucherParamDataSet(String entity, Set<Long> ids, String opType) {
        DataSet bills = QueryServiceHelper.queryDataSet("VoucherHelper.bills", entity, "id billid,billno,vouchernum,costaccount",
                new QFilter[]{new QFilter("id", "in", ids)}, null);
        // This returns null, not an empty DataSet, so callers test for null before
        // writeBackVoucherToCostRecord.
        if (bills.isEmpty()) {
            return null;
        }
        DataSet records = QueryServiceHelper.queryDataSet("VoucherHelper.records", "cal_costrecord_subentity", "id costrecord,bizbillid",
                new QFilter[]{new QFilter("bizbillid", "in", ids)}, null);
        // The left join keeps bills without a cost record, with costrecord null. A bill with
        // several records gives one row per record.
        return bills.leftJoin(records).on("billid", "bizbillid")
                .select(new String[]{"billid", "billno", "vouchernum", "costaccount"}, new String[]{"costrecord"}).finish();
    }

    /**
     * Writes the bills' voucher to the cost records of the cost account (cleared for opType "1");
     * returns the bills that have none as the error, with nothing written, or "".
     */
    public static String writeBackVoucherToCostRecord(DataSet voucherParams, Long costAccount, String opType) {
        Map<Long, String> voucherByRecord = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        for (Row row : voucherParams) {
            // Rows of other cost accounts are skipped. costAccount must not be null, since equals
            // is called on it.
            if (!costAccount.equals(row.getLong("costaccount"))) {
                continue;
            }
            if (row.getLong("costrecord") == null) {
                missing.add(row.getString("billno"));
            } else {
                // One entry per record, in first-seen order. If two rows name the same record, the
                // later voucher number wins.
                voucherByRecord.put(row.getLong("costrecord"), row.getString("vouchernum"));
            }
        }
        // This is all or nothing: one bill without a record stops the write before any record is
        // loaded or saved.
        if (!missing.isEmpty()) {
            return String.format(ResManager.loadKDString("单据%s没有核算成本记录，凭证不能反写。", "VoucherHelper_0", "macc-aca-common"), missing);
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Map.Entry<Long, String> entry : voucherByRecord.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(entry.getKey(), "cal_costrecord_subentity");
            boolean created = "0".equals(opType);
            // Any opType other than "0" clears the record, setting vouchernum to a single space
            // and isvoucher to false.
            record.set("vouchernum", created ? entry.getValue() : " ");
            record.set("isvoucher", created);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // An empty string means every record was written.
        return "";
    }
}
