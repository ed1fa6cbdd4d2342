// Stand-in for the host platform's text field property (kd.bos.entity.property.TextProp).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp(String name, String alias) {
        super(name, alias, String.class);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
