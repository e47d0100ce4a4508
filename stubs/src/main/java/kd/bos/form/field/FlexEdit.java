// Stand-in for the host platform: a flex field's editor (auxiliary properties).
package kd.bos.form.field;

public class FlexEdit extends FieldEdit {
    public FlexEdit(String key) {
        super(key);
    }
}
