// Stand-in for the host platform: the editor of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key) {
        super(key);
    }
}
