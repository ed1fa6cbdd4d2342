// Stand-in for the host platform's combo (drop-down) property (kd.bos.entity.property.ComboProp) with its items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String alias, List<ValueMapItem> comboItems) {
        super(name, alias, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
