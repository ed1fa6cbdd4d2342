// Stand-in for the host platform's multi-language text property (kd.bos.entity.property.MuliLangTextProp).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ILocaleProperty;

public class MuliLangTextProp extends FieldProp implements ILocaleProperty {

    public MuliLangTextProp(String name, String alias) {
        super(name, alias, ILocaleString.class);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }
}
