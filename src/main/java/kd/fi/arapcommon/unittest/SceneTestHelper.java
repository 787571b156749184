/*
 * Helpers of the scene tests. getFileContent reads a data file that ships beside a test class (a
 * resource in that class's package) as UTF-8 text; a missing file is an error naming it.
 */
package kd.fi.arapcommon.unittest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.exception.KDBizException;

public class SceneTestHelper {

    public static String getFileContent(Class<?> clazz, String fileName) {
        try (InputStream in = clazz.getResourceAsStream(fileName)) {
            if (in == null) {
                throw new KDBizException("scene file not found: " + fileName);
            }
            Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            throw new KDBizException("scene file not readable: " + fileName);
        }
    }
}
