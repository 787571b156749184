/*
 * The settle log of one org and rule of an RPA scheme run. newSettleLog creates it (running, with
 * the scheme, org, relation and bills of the rule) and every method after that saves it at once,
 * each save in a transaction of its own, so the log keeps what was done even when a settle batch
 * rolls back. The counts are the candidates found (updateCount) and the progress made
 * (updateProgress: the bills settled so far, and the records and amounts of each report added
 * up); a failure marks the log as failed and keeps its message (the first 250 characters in
 * exceptioninfo, the whole in exceptioninfo_tag). A user stops a running log by setting its
 * isstop flag, which isStop reads from the store.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleLogExecStatusEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;

public class RPASchemeSettleLogService {

	public static DynamicObject newSettleLog(DynamicObject scheme, long orgId, DynamicObject ruleEntry, String settleLogEntity, boolean isManual) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(settleLogEntity);
		log.set("id", DB.genLongId("t_" + settleLogEntity));
		log.set("billno", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		log.set("billstatus", "B");
		log.set("creator", RequestContext.get().getCurrUserId());
		log.set("settletype", SettleTypeEnum.RPAMATCH.getValue());
		log.set("schemepk", scheme.getPkValue());
		log.set("schemeno", scheme.getString("number"));
		log.set("schemename", scheme.getString("name"));
		log.set("org", orgId);
		log.set("settlerelation", ruleEntry.getString("settlerelation"));
		log.set("mainbill", ruleEntry.getString("mainbill"));
		log.set("asstbill", ruleEntry.getString("asstbill"));
		log.set("ismanual", isManual);
		log.set("begintime", new Date());
		log.set("executestatus", SettleLogExecStatusEnum.DOING.getValue());
		log.set("maincount", 0);
		log.set("mainentrycount", 0);
		log.set("asstcount", 0);
		log.set("asstentrycount", 0);
		log.set("mainsuccesscount", 0);
		log.set("asstsuccesscount", 0);
		log.set("settlerecordcount", 0);
		log.set("mainsettleamt", BigDecimal.ZERO);
		log.set("asstsettleamt", BigDecimal.ZERO);
		save(log);
		return log;
	}

	public static void updateCount(DynamicObject log, int mainCount, int mainEntryCount, int asstCount, int asstEntryCount) {
		log.set("maincount", mainCount);
		log.set("mainentrycount", mainEntryCount);
		log.set("asstcount", asstCount);
		log.set("asstentrycount", asstEntryCount);
		save(log);
	}

	/**
	 * mainSuccessCount and asstSuccessCount are the bills settled so far; the record count and
	 * amounts are those of this report and are added to the log's.
	 */
	public static void updateProgress(DynamicObject log, int mainSuccessCount, int asstSuccessCount, int settleRecordCount,
			BigDecimal mainSettleAmt, BigDecimal asstSettleAmt) {
		log.set("mainsuccesscount", Math.max(log.getInt("mainsuccesscount"), mainSuccessCount));
		log.set("asstsuccesscount", Math.max(log.getInt("asstsuccesscount"), asstSuccessCount));
		log.set("settlerecordcount", log.getInt("settlerecordcount") + settleRecordCount);
		log.set("mainsettleamt", amount(log, "mainsettleamt").add(mainSettleAmt));
		log.set("asstsettleamt", amount(log, "asstsettleamt").add(asstSettleAmt));
		save(log);
	}

	public static void updateSuccess(DynamicObject log) {
		if (!log.getBoolean("isexception")) {
			log.set("executestatus", SettleLogExecStatusEnum.DONE.getValue());
		}
		save(log);
	}

	/**
	 * Marks the log failed and keeps the message; a later message is added on a new line.
	 */
	public static void catchException(DynamicObject log, String message) {
		String text = message == null ? "" : message;
		String before = log.getString("exceptioninfo_tag");
		String all = before == null || before.isEmpty() ? text : before + "\n" + text;
		log.set("isexception", Boolean.TRUE);
		log.set("executestatus", SettleLogExecStatusEnum.FAILED.getValue());
		log.set("exceptioninfo", all.substring(0, Math.min(all.length(), 250)));
		log.set("exceptioninfo_tag", all);
		save(log);
	}

	public static boolean isStop(DynamicObject log) {
		DynamicObject stored = QueryServiceHelper.queryOne(log.getDataEntityType().getName(), "id,isstop",
				new QFilter[] { new QFilter("id", "=", log.getPkValue()) });
		return stored != null && stored.getBoolean("isstop");
	}

	public static void updateProgressComplete(DynamicObject log) {
		log.set("endtime", new Date());
		if (SettleLogExecStatusEnum.DOING.getValue().equals(log.getString("executestatus"))) {
			log.set("executestatus", SettleLogExecStatusEnum.DONE.getValue());
		}
		save(log);
	}

	private static BigDecimal amount(DynamicObject log, String key) {
		BigDecimal value = log.getBigDecimal(key);
		return value == null ? BigDecimal.ZERO : value;
	}

	private static void save(DynamicObject log) {
		try (TXHandle tx = TX.requiresNew("rpasettlelog")) {
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	}
}
