// Stand-in for the host platform's data entity base class (kd.bos.dataentity.entity.DataEntityBase).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    /**
     * Value of the primary key property, or null when the type has none or it is not set.
     */
    public abstract Object getPkValue();
}
