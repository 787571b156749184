/* Stand-in for the ERP platform: web API posts to another tenant, answered in-process. The host records each post and
 * answers it by this module's web API controller whose @ApiPostMapping serves the path (the path as posted, or without
 * its "/v2/<app>" prefix), run as the target tenant with each @ApiParam taken from the body by name; its reply goes back
 * as JSON (status, errorCode, message, data). A controller that throws gives status false with the exception's message.
 * A scenario that gives settings.replies."<path>" (the other tenant's or app's answer) gets that answer instead of a
 * controller's; with no controller for the path either, the list API of settings.listApis."<path>" (ListApis) answers,
 * else no tenant serves the path and the post fails: status false with "no tenant serves <path>". */
package host;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class WebApis {
    private static final String ROOT = "kd/fi/arapcommon";
    private static Map<String, Method> served;

    private WebApis() {
    }

    public static Object post(String tenantId, String accountId, String apiUrl, Map<String, Object> body) {
        Object reply = Settings.get("replies", apiUrl);
        Method m = reply == null ? method(apiUrl) : null;
        JSONObject list = m == null && reply == null ? ListApis.api(apiUrl) : null;
        Calls.record("webApi", "tenant", tenantId, "account", accountId, "url", apiUrl, "body", com.alibaba.fastjson.JSON.toJSON(body),
            "answeredBy", m != null ? m.getDeclaringClass().getName() : reply != null ? "settings.replies" : list != null ? "settings.listApis" : "nobody");
        if (list != null) {
            return RequestContext.callAs(tenantId, accountId, () -> ListApis.query(list.getString("entity"), list.getString("fields"), list.getString("plugin"), body));
        }
        if (m == null) {
            if (reply != null) {
                return reply;
            }
            JSONObject failed = new JSONObject(true);
            failed.put("status", false);
            failed.put("errorCode", "404");
            failed.put("message", "no tenant serves " + apiUrl);
            return failed;
        }
        return RequestContext.callAs(tenantId, accountId, () -> invoke(m, body == null ? new LinkedHashMap<>() : body));
    }

    private static Object invoke(Method m, Map<String, Object> body) {
        Object[] args = new Object[m.getParameterCount()];
        Annotation[][] notes = m.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation a : notes[i]) {
                if (a instanceof ApiParam && body.get(((ApiParam) a).value()) != null) {
                    args[i] = TypeUtils.cast(body.get(((ApiParam) a).value()), m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
            }
        }
        try {
            return Json.tree(m.invoke(m.getDeclaringClass().getDeclaredConstructor().newInstance(), args));
        } catch (InvocationTargetException e) {
            JSONObject failed = new JSONObject(true);
            failed.put("status", false);
            failed.put("errorCode", "500");
            failed.put("message", String.valueOf(e.getCause().getMessage()));
            return failed;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller method serving the path, or null. */
    private static Method method(String apiUrl) {
        Map<String, Method> all = served();
        Method m = all.get(apiUrl);
        if (m == null && apiUrl.startsWith("/v2/")) {
            int cut = apiUrl.indexOf('/', 4);
            m = cut < 0 ? null : all.get(apiUrl.substring(cut));
        }
        return m;
    }

    private static synchronized Map<String, Method> served() {
        if (served != null) {
            return served;
        }
        served = new LinkedHashMap<>();
        ClassLoader loader = WebApis.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources(ROOT);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String name : classNames(root)) {
                    try {
                        Class<?> c = Class.forName(name, false, loader);
                        if (c.isAnnotationPresent(ApiController.class)) {
                            for (Method m : c.getMethods()) {
                                ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
                                if (mapping != null) {
                                    served.put(mapping.value(), m);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // a class that cannot load serves nothing
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return served;
    }

    private static List<String> classNames(URL root) throws java.io.IOException {
        if ("jar".equals(root.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                return jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(ROOT) && n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
            }
        }
        Path dir;
        try {
            dir = new File(root.toURI()).toPath();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Path base = dir;
        for (int i = ROOT.split("/").length; i > 0; i--) {
            base = base.getParent();
        }
        Path from = base;
        try (Stream<Path> files = Files.walk(dir)) {
            return files.map(p -> from.relativize(p).toString().replace(File.separatorChar, '/'))
                .filter(n -> n.endsWith(".class")).map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
        }
    }
}
