/* Stand-in for the ERP platform: the open pages of the user's session, by page id, and the session's main page. A run
 * opens them from its "pages" (page id -> form, entity, pk or data, pageCache) and "mainPage" (pageCache). */
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;

public final class Pages {
    private Pages() {
    }

    private static Map<String, View> pages() {
        return Settings.state("pages", LinkedHashMap::new);
    }

    public static View main() {
        return Settings.state("mainPage", () -> open("main", new JSONObject()));
    }

    public static View get(String pageId) {
        return pages().get(pageId);
    }

    /** Opens the run's pages (without plug-ins) before its job starts. */
    public static void load(JSONObject run) {
        JSONObject main = run.getJSONObject("mainPage");
        if (main != null) {
            main().getPageCache();
            main.getJSONObject("pageCache").forEach((k, v) -> main().getPageCache().put(k, String.valueOf(v)));
        }
        JSONObject pages = run.getJSONObject("pages");
        if (pages != null) {
            for (String pageId : pages.keySet()) {
                pages().put(pageId, open(pageId, pages.getJSONObject(pageId)));
            }
        }
    }

    private static View open(String pageId, JSONObject page) {
        String formId = page.getString("form") == null ? pageId : page.getString("form");
        String entity = page.getString("entity") == null ? formId : page.getString("entity");
        MainEntityType type = Meta.type(entity);
        DynamicObject data = page.get("pk") != null ? Store.copy(Store.get(entity, page.get("pk"))) : new DynamicObject(type);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        View view = new View(parameter, new AbstractFormDataModel(type, data) {
        }, null);
        view.setPageId(pageId);
        JSONObject cache = page.getJSONObject("pageCache");
        if (cache != null) {
            cache.forEach((k, v) -> view.getPageCache().put(k, String.valueOf(v)));
        }
        return view;
    }

    /** Makes an open form's view findable by its page id (a background job started from it finds it so). */
    public static void put(String pageId, View view) {
        pages().put(pageId, view);
    }
}
