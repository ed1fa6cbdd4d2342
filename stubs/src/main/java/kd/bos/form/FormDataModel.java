// Stand-in for the host platform's form data model (the type of IFormView.getModel()): the page's data, one
// DynamicObject of an entity with its entries, edited by field key and entry row index.
package kd.bos.form;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;

public class FormDataModel {

    private final DynamicObject dataEntity;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** New, empty data of the entity. */
    public FormDataModel(String entityNumber) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * Starts a batch of programmatic edits. The stand-in raises no field-change events, so there is nothing to hold
     * back until endInit.
     */
    public void beginInit() {
        // no change events in the stand-in
    }

    public void endInit() {
        // no change events in the stand-in
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Appends an empty row to the entry and returns its index. */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        return rows.size() - 1;
    }

    /** Removes the rows at these indexes (as they are before the call; order and repeats do not matter). */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rowIndexes).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    /**
     * Sets a field of the header, or of the given row of the entry that owns the field. A reference field also takes
     * the referenced pk.
     */
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty property = dataEntity.getDataEntityType().findProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("Field '" + key + "' does not exist in "
                    + dataEntity.getDataEntityType().getName());
        }
        DynamicObjectType owner = property.getParent();
        if (owner instanceof EntryType) {
            getEntryEntity(owner.getName()).get(rowIndex).set(key, value);
        } else {
            dataEntity.set(key, value);
        }
    }
}
