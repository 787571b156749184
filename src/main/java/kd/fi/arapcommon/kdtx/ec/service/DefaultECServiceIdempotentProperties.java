/*
 * Builds idempotency settings for a service call. generate joins the class name and the JSON form
 * of the parameter into one string and hashes it with encode into a fixed-length key. It then
 * fills an IdempotentProperties with that key and fixed values: a lifetime, the "ar" database
 * route, DB storage and the QUICK_RETURN concurrency policy. Two calls whose class name and
 * serialized parameter match therefore get the same key.
 */
package kd.fi.arapcommon.kdtx.ec.service;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

/**
 * 默认构造的幂等配置
 *
 */
public class DefaultECServiceIdempotentProperties {
    /**
     * Only the key varies between calls; every other setting is a constant. The lifetime 40 *
     * 60000L works out to 2,400,000.
     */
    public static IdempotentProperties generate(String className, Object param) {
        // The key follows the serialized text, not object identity, so any change in how the
        // parameter serializes, such as field order, gives a different key.
        String keyStr = className + "#" + JSON.toJSONString(param);
        IdempotentProperties idemProp = new IdempotentProperties();

        /* 设置业务键 */
        idemProp.setIdempotentKey(encode(keyStr));
        /* 设置超时时间 */
        idemProp.setAlivedTime(40 * 60000L);
        /* 设置路由 */
        idemProp.setDbRoute(new DBRoute("ar"));
        /* 存储策略 */
        idemProp.setStorageStrategy(StorageStrategyEnum.DB);
        /* 并发策略 */
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);

        return idemProp;
    }

    /**
     * Any input length yields a 32-byte SHA-256 digest, which Base64 turns into a 44-character
     * string, so long parameters still give short keys.
     */
    private static String encode(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 ships with every Java platform, so this branch only wraps an unexpected
            // lookup failure; the message includes the unhashed input.
            throw new KDBizException(
                    String.format("IM-SHA256Base64Util:[%s] args:[%s]", e.getMessage(), message));
        }
    }
}
