// Stand-in for the host platform's creation-time property (kd.bos.entity.property.CreateDateProp): a new row
// starts with the current time.
package kd.bos.entity.property;

import java.util.Date;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return new Date();
    }
}
