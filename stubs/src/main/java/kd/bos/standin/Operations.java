// Stand-in for the host platform: the plain effect of the standard operations on the store.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class Operations {
    static OperationResult execute(String key, Model model, View view) {
        String[] bound = Meta.operation(model.getDataEntityType().getName(), key);
        String entry = bound == null ? firstEntry(model) : bound[1];
        key = bound == null ? key : bound[0];
        DynamicObject data = model.getDataEntity();
        String entity = data.getDataEntityType().getName();
        DynamicObject stored = data.getPkValue() == null ? null : Store.get().loadSingle(entity, data.getPkValue());
        String status = stored == null ? null : stored.getString("billstatus");
        switch (key) {
            case "save":
                Store.get().put(data);
                return new OperationResult(true, null);
            case "submit":
                return setStatus(model, "B");
            case "audit":
                return "B".equals(status) ? setStatus(model, "C") : new OperationResult(false, "only a submitted bill can be audited");
            case "unaudit":
                return "C".equals(status) ? setStatus(model, "A") : new OperationResult(false, "only an audited bill can be unaudited");
            case "delete":
                return new OperationResult(stored != null && Store.get().remove(entity, data.getPkValue()), null);
            case "refresh":
                if (stored != null) {
                    model.setDataEntity(stored);
                    view.bindData();
                    model.setDataChanged(false);
                }
                return new OperationResult(true, null);
            case "newentry":
                model.createNewEntryRow(entry);
                return new OperationResult(true, null);
            case "deleteentry":
                model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                return new OperationResult(true, null);
            case "new":
                kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
                parameter.setFormId(entity);
                parameter.setAppId(view.getFormShowParameter().getAppId());
                Host.open(parameter, (View) view.getParentView());
                return new OperationResult(true, null);
            case "generatevoucher":
                return "C".equals(status) ? new OperationResult(true, null)
                        : new OperationResult(false, "only a saved and audited bill generates a voucher");
            default:
                return new OperationResult(true, null);
        }
    }

    private static String firstEntry(Model model) {
        return model.getDataEntityType().entries().isEmpty() ? null : model.getDataEntityType().entries().keySet().iterator().next();
    }

    private static OperationResult setStatus(Model model, String status) {
        model.getDataEntity().set("billstatus", status);
        Store.get().put(model.getDataEntity());
        return new OperationResult(true, null);
    }
}
