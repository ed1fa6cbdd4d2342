// Stand-in for the host platform's long property (kd.bos.entity.property.LongProp), also used for long primary keys.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name, String alias) {
        super(name, alias, Long.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
