/* Stand-in for the ERP platform: what the print stand-ins print. A printed file is plain text, not a PDF: the
 * template's number, then each printed bill as the JSON of its stored object (a bill not in the store prints empty). */
package host;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Prints {
    private Prints() {
    }

    public static byte[] render(String template, String entity, List<Object> pks) {
        StringBuilder text = new StringBuilder("template ").append(template).append('\n');
        for (Object pk : pks) {
            Object bill = entity == null ? null : Store.get(entity, pk);
            text.append(bill == null ? "{}" : Json.write(Json.tree(bill), false)).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
