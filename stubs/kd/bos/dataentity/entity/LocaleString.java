/* Stand-in for the ERP platform: a text with a value per language; this host knows one language, zh_CN. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return get(LANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(LANG);
    }

    @Override
    public String toString() {
        return getLocaleValue() == null ? "" : getLocaleValue();
    }
}
