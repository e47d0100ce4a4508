// Stand-in for the host platform: a reference field of an entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name) {
        super(name, null);
    }
}
