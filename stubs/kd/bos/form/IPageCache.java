/* Stand-in for the ERP platform: the text cache of one open page. */
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
