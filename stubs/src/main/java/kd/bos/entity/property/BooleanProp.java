// Stand-in for the host platform's boolean property (kd.bos.entity.property.BooleanProp); stored as '1'/'0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, String alias) {
        super(name, alias, Boolean.class);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
