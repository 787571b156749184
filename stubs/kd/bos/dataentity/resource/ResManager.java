/* Stand-in for the ERP platform: resource texts; this host gives each text back as written. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
