// Stand-in for the host platform's metadata element interface (kd.bos.dataentity.metadata.IMetadata):
// anything with a name, built from the entity schema files.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
