// Stand-in for the host platform's decimal property (kd.bos.entity.property.DecimalProp).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name, String alias) {
        super(name, alias, BigDecimal.class);
    }

    protected DecimalProp(String name, String alias, Class<?> propertyType) {
        super(name, alias, propertyType);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
