// Stand-in for the host platform's multi-language text interface (kd.bos.dataentity.entity.ILocaleString).
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /**
     * The text in the current request language (falling back to zh_CN, then to any language).
     */
    String getLocaleValue();
}
