// Stand-in for the host platform's time property (kd.bos.entity.property.TimeProp); seconds of the day.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp(String name, String alias) {
        super(name, alias, Integer.class);
    }
}
