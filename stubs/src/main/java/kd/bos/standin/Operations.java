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
            // Save here only puts the object in the store, with no validation, whereas the
            // platform's save first checks the bill, for example its mandatory fields, and fails
            // when a check does not pass.
            case "save":
                Store.get().put(data);
                return new OperationResult(true, null);
            case "submit":
                return set(model, "billstatus", "B");
            case "unsubmit":
                return "B".equals(status) ? set(model, "billstatus", "A") : new OperationResult(false, "only a submitted bill can be unsubmitted");
            case "audit":
                return "B".equals(status) ? set(model, "billstatus", "C") : new OperationResult(false, "only a submitted bill can be audited");
            case "unaudit":
                return "C".equals(status) ? set(model, "billstatus", "A") : new OperationResult(false, "only an audited bill can be unaudited");
            case "set":
                return stored != null && bound[2].equals(stored.getString(bound[1])) ? set(model, bound[1], bound[3])
                        : new OperationResult(false, bound[1] + " is not " + bound[2]);
            case "copy":
                model.setDataEntity(copyOf(data));
                view.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
                view.bindData();
                model.setDataChanged(false);
                return new OperationResult(true, null);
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

    /** A new, unsaved bill holding a bill's fields and entry rows: no ids, no bill number, status A. */
    static DynamicObject copyOf(DynamicObject bill) {
        DynamicObject copy = Store.copy(bill, false);
        copy.set("billno", null);
        copy.set("billstatus", "A");
        return copy;
    }

    private static OperationResult set(Model model, String field, String value) {
        model.getDataEntity().set(field, value);
        Store.get().put(model.getDataEntity());
        return new OperationResult(true, null);
    }
}
