// Stand-in for the host platform's date/datetime property (kd.bos.entity.property.DateTimeProp).
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String alias) {
        super(name, alias, Date.class);
    }
}
