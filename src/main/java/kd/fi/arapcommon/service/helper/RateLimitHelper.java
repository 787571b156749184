/*
 * Measures objects by their Java-serialized byte length and splits a message list into batches
 * whose summed sizes stay within a 1 MiB limit. Oversized single messages still go out, each in
 * its own batch.
 */
package kd.fi.arapcommon.service.helper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RateLimitHelper {
    private static Log logger = LogFactory.getLog(RateLimitHelper.class);

    public static byte[] toBytes(Object object) {
        if (object == null) {
            // Null input returns null; a serialization failure, such as an object that is not
            // serializable, is logged and also returns null.
            return null;
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(1024)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                // 写入对象
                oos.writeObject(object);
                // 将数据刷新到ByteArrayOutputStream中
                oos.flush();
                // 转换为字节数组并返回
                return baos.toByteArray();
            }
        } catch (Exception ex) {
            logger.error("Transform object to byte array failed :", ex);
        }
        return null;
    }

    /**
     * 1024 × 1024 = 1,048,576 bytes per batch.
     */
    private static final long MQ_MSG_MAX_SIZE = 1024L * 1024;

    public static long getSize(Object obj) {
        byte[] bytes = RateLimitHelper.toBytes(obj);
        // A null or unserializable object counts as size 0, so it never by itself starts a new
        // batch.
        return null == bytes ? 0 : bytes.length;
    }

    public static List<List<Object>> splitMQMsgList(List<Object> msgList) {
        List<List<Object>> result = new ArrayList<>();
        if (null == msgList) {
            return result;
        }
        long totalSize = 0;
        List<Object> curList = new ArrayList<>();
        for (Object msg : msgList) {
            if (null == msg) {
                continue;
            }
            long objSize = getSize(msg);
            // 超过上限时另起一批，空批次不提交
            if (totalSize + objSize > MQ_MSG_MAX_SIZE && !curList.isEmpty()) {
                result.add(curList);
                curList = new ArrayList<>();
                totalSize = 0;
            }
            curList.add(msg);
            totalSize += objSize;
        }
        // The last open batch is added only if it holds messages, so null input or an all-null
        // list yields an empty result.
        if (curList.size() > 0) {
            result.add(curList);
        }
        return result;
    }
}
