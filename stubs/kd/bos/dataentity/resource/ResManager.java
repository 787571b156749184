/* Stand-in for the ERP platform: resource texts; this host gives each text back as written, with the arguments given
 * put in its placeholders ({0}, {1}... and %s, %1$s...). */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        try {
            return text.contains("%") ? String.format(text, args) : text;
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }

    /** The language of the run's context ("lang"), zh_CN when it names none. */
    public static String getLanguage() {
        return kd.bos.context.RequestContext.get().language();
    }
}
