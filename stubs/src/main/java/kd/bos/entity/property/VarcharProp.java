// Stand-in for the host platform's varchar property (kd.bos.entity.property.VarcharProp), also used for text primary keys.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {

    public VarcharProp(String name, String alias) {
        super(name, alias);
    }
}
