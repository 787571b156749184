package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Loads a scenario from src/test/resources/scenarios and runs it through the host runner. */
public final class Scenarios {
    private Scenarios() {
    }

    public static JSONObject load(String name) {
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name)) {
            return JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject run(String name) {
        return Runner.run(load(name));
    }

    /** Runs a scenario with its run section's params (or args) replaced. */
    public static JSONObject runWith(String name, String key, Object value) {
        JSONObject s = load(name);
        s.getJSONObject("run").put(key, value);
        return Runner.run(s);
    }
}
