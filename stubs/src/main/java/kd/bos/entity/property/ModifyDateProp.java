// Stand-in for the host platform's modification-time property (kd.bos.entity.property.ModifyDateProp): a new row
// starts with the current time.
package kd.bos.entity.property;

import java.util.Date;

public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return new Date();
    }
}
