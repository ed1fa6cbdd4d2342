// Stand-in for the host platform's multi-language property interface (kd.bos.dataentity.metadata.ILocaleProperty).
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends IDataEntityProperty {
}
