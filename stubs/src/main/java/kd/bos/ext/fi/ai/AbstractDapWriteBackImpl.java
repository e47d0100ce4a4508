// Stand-in for the host platform: the base of voucher write-backs: the voucher service first asks validate (a map of bill
// id to refusal), then calls writeBack with the bills' vouchers.
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.bos.db.DBRoute;

public abstract class AbstractDapWriteBackImpl {
    public abstract void writeBack(VoucherOperation op, String billFormId, Map<Long, Voucher> mapOfBillIdToVoucher);

    public Map<Long, String> validate(VoucherOperation operation, String billFormId, Map<Long, Voucher> mapOfBillIdToVoucher) {
        return null;
    }

    protected abstract DBRoute getDBRoute();

    protected abstract String getVchStatusField();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();
}
