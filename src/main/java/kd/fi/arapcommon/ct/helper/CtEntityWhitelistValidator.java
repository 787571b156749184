/*
 * Checks entity keys, premium entity keys, settlement record entities and operation keys against
 * comma-separated whitelists read from StdConfig. Each check rejects empty input first, then reads
 * its own configured string on every call. It parses that string with parseWhitelist and tests for
 * exact membership, logging a warning when a value is rejected. A missing or empty whitelist
 * parses to an empty set, so every value is rejected.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 跨租户实体标识白名单校验工具类
 * <p>
 * 通过全局参数配置实体标识白名单，校验传入的实体标识是否合法。
 * 用于防止越权处理未授权的实体。
 * </p>
 */
public class CtEntityWhitelistValidator {

    private static final Log logger = LogFactory.getLog(CtEntityWhitelistValidator.class);

    /**
     * 校验实体标识是否在白名单中
     *
     * @param entityKey 实体标识
     * @return true表示合法，false表示不合法
     */
    public static boolean validateEntityKey(String entityKey) {
        // An empty key fails before configuration is read, so it can never match a whitelist
        // entry.
        if (ObjectUtils.isEmpty(entityKey)) {
            logger.warn("CtEntityWhitelistValidator: entityKey is empty");
            return false;
        }

        String whitelistStr = StdConfig.getCtEntityKeyWhitelist();
        // The whitelist is read and parsed on every call with no caching, so a configuration
        // change applies to the next check.
        Set<String> whitelist = parseWhitelist(whitelistStr);

        // Matching is exact and case-sensitive: entries are trimmed, but the key is not, so "
        // ap_payapply" would not match "ap_payapply".
        boolean valid = whitelist.contains(entityKey);
        if (!valid) {
            logger.warn("CtEntityWhitelistValidator: entityKey [" + entityKey + "] is not in whitelist " + whitelist);
        }
        return valid;
    }

    /**
     * 校验高级操作的实体标识是否在白名单中
     *
     * @param entityKey 实体标识
     * @return true表示合法，false表示不合法
     */
    public static boolean validatePremiumEntityKey(String entityKey) {
        if (ObjectUtils.isEmpty(entityKey)) {
            logger.warn("CtEntityWhitelistValidator: entityKey is empty for premium operation");
            return false;
        }

        String premiumWhitelistStr = StdConfig.getCtPremiumEntityKeyWhitelist();
        Set<String> premiumWhitelist = parseWhitelist(premiumWhitelistStr);

        // Premium keys are checked only against the premium list; a key in the ordinary entity
        // list does not pass here.
        boolean valid = premiumWhitelist.contains(entityKey);
        if (!valid) {
            logger.warn("CtEntityWhitelistValidator: entityKey [" + entityKey + "] is not in premium whitelist " + premiumWhitelist);
        }
        return valid;
    }

    /**
     * 校验结算记录实体标识是否在白名单中
     *
     * @param settleRecordEntity 结算记录实体标识
     * @return true表示合法，false表示不合法
     */
    public static boolean validateSettleRecordEntity(String settleRecordEntity) {
        if (ObjectUtils.isEmpty(settleRecordEntity)) {
            logger.warn("CtEntityWhitelistValidator: settleRecordEntity is empty");
            return false;
        }

        String whitelistStr = StdConfig.getCtSettleRecordEntityWhitelist();
        Set<String> whitelist = parseWhitelist(whitelistStr);

        // Settlement record entities have their own list, separate from the entity key list.
        boolean valid = whitelist.contains(settleRecordEntity);
        if (!valid) {
            logger.warn("CtEntityWhitelistValidator: settleRecordEntity [" + settleRecordEntity + "] is not in whitelist " + whitelist);
        }
        return valid;
    }

    /**
     * 校验操作标识是否在白名单中
     *
     * @param operateKey 操作标识
     * @return true表示合法，false表示不合法
     */
    public static boolean validateOperateKey(String operateKey) {
        if (ObjectUtils.isEmpty(operateKey)) {
            logger.warn("CtEntityWhitelistValidator: operateKey is empty");
            return false;
        }

        String whitelistStr = StdConfig.getCtOperateKeyWhitelist();
        Set<String> whitelist = parseWhitelist(whitelistStr);

        // Operation keys use a separate list too, so an operation must be whitelisted there
        // regardless of which entity it runs on.
        boolean valid = whitelist.contains(operateKey);
        if (!valid) {
            logger.warn("CtEntityWhitelistValidator: operateKey [" + operateKey + "] is not in whitelist " + whitelist);
        }
        return valid;
    }

    /**
     * 解析逗号分隔的白名单字符串为Set集合
     *
     * @param whitelistStr 逗号分隔的白名单字符串
     * @return 解析后的Set集合
     */
    static Set<String> parseWhitelist(final String whitelistStr) {
        // An empty configuration gives an empty set, and every validator then returns false.
        if (ObjectUtils.isEmpty(whitelistStr)) {
            return new HashSet<>(0);
        }

        Set<String> result = new HashSet<>();
        // For example, " ap_payapply, ,ar_busbill," splits into " ap_payapply", " " and
        // "ar_busbill" (String.split drops the trailing empty piece). These are then trimmed to
        // {ap_payapply, ar_busbill}, with the blank piece skipped.
        String[] items = whitelistStr.split(",");
        for (String item : items) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
