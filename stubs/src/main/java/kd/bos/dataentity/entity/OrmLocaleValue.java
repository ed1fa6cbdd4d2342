// Stand-in for the host platform's multi-language value held by a loaded DynamicObject (kd.bos.dataentity.entity.OrmLocaleValue).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
