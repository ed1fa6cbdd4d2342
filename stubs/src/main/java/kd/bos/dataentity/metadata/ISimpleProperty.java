// Stand-in for the host platform's simple (column) property interface (kd.bos.dataentity.metadata.ISimpleProperty).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /**
     * The column name of the property.
     */
    String getAlias();
}
