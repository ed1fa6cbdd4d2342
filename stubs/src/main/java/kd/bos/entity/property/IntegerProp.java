// Stand-in for the host platform's integer property (kd.bos.entity.property.IntegerProp); a numeric (decimal) kind,
// as SearchObjEsOperateService.convertPropertyType expects.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

    public IntegerProp(String name, String alias) {
        super(name, alias, Integer.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
