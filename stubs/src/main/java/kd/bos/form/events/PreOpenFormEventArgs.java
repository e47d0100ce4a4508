// Stand-in for the host platform: a form is about to open; its source is the show parameter.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }
}
