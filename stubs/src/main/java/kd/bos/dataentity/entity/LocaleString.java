// Stand-in for the host platform's multi-language text (kd.bos.dataentity.entity.LocaleString):
// a map from language code (zh_CN, en_US...) to text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    /**
     * Text in the current request language.
     */
    public LocaleString(String value) {
        setItem(currentLang(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get(DEFAULT_LANG);
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    static String currentLang() {
        Lang lang = Lang.get();
        return lang == null ? DEFAULT_LANG : lang.toString();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
