// Stand-in for the host platform: the root of a form's controls.
package kd.bos.form.container;

public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}
