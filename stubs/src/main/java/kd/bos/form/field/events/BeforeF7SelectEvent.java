// Stand-in for the host platform: an F7 selection list is about to open with this show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    /** The field whose F7 opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        String name = ((kd.bos.form.control.Control) getSource()).getKey();
        return () -> name;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
