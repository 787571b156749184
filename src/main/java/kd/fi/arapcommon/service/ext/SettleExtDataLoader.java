/*
 * Loads the extension fields configured for settling a bill entity. The system config
 * settleRecordExtKeys.<entity> lists them comma-separated, each as billKey or billKey:recordKey
 * (for example "note,project:settleproject"); an entity without the config has none. On the
 * record entry rows the field gets the prefix e_ (see SettleRecordConverter).
 * loadSchemeSettleDefaultFilterKeys gives the bill statuses a scheme settlement takes of an entity
 * (audited bills; paid or received cashier bills), or null for an entity it does not know.
 */
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class SettleExtDataLoader {

    private static final String CONFIG_PREFIX = "settleRecordExtKeys.";

    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String entity) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>(4);
        String config = StdConfig.get(CONFIG_PREFIX + entity);
        if (StringUtils.isEmpty(config)) {
            return keys;
        }
        for (String item : config.split(",")) {
            String[] parts = item.trim().split(":");
            if (StringUtils.isEmpty(parts[0])) {
                continue;
            }
            String billKey = parts[0].trim();
            String recordKey = parts.length > 1 && StringUtils.isNotEmpty(parts[1]) ? parts[1].trim() : billKey;
            keys.add(new SettleRecordExtDataListKeyVO(billKey, recordKey));
        }
        return keys;
    }

    public static QFilter loadSchemeSettleDefaultFilterKeys(String entity) {
        switch (entity) {
            case "ar_finarbill":
            case "ap_finapbill":
            case "ar_receivedbill":
            case "ap_paidbill":
                return new QFilter("billstatus", "=", "C");
            case "cas_recbill":
                return new QFilter("billstatus", "=", "D");
            case "cas_paybill":
                return new QFilter("billstatus", "in", new String[]{"D", "F", "I"});
            default:
                return null;
        }
    }
}
