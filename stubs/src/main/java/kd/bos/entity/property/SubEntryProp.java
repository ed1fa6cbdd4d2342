// Stand-in for the host platform's sub-entry property (kd.bos.entity.property.SubEntryProp): an entry inside an entry row.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
