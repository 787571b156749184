/*
 * Builds, saves and fills the settlement log record of a settlement scheme run, and writes text
 * traces of settlement and unsettlement data to the application log. newSettleLog4Scheme creates
 * the header and saves it at once through saveSettleLog4Scheme, in a transaction of its own.
 * newLogEntry then adds detail rows to the header in memory; the header must be saved again for
 * them to persist. The log* methods turn value objects into multi-line info entries and swallow
 * their own exceptions, so tracing never stops a settlement.
 */
package kd.fi.arapcommon.service.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleLogExecStatusEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleLogHelper {

	/**
	 * Shared by every log* method, each of which writes whole multi-line strings as single info
	 * entries.
	 */
	public static final Log logger = LogFactory.getLog(SettleLogHelper.class);
	/**
	 *  new结算日志单据
	 * @param scheme 结算方案
	 * @param settleLogEntity 结算日志单据标识
	 */
	public static DynamicObject newSettleLog4Scheme(final DynamicObject scheme,final String settleLogEntity) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(settleLogEntity);
		// The id comes from the sequence named "t_" plus the entity identifier, so it is known
		// before the first save and detail rows can be attached at once.
		long logId = DB.genLongId("t_"+settleLogEntity);
		log.set("id", logId);
		// The bill number is the current time down to the millisecond, padded to four digits, e.g.
		// 20240101120000 followed by 0123. Two logs created in the same millisecond get the same
		// number.
		log.set("billno", new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date()));
		log.set("billstatus", "B");
		// The creator is taken from the scheme's "executer" reference, so the scheme object must
		// carry that field.
		log.set("creator", scheme.getDynamicObject("executer"));
		log.set("begintime", new Date());
		log.set("settletype", SettleTypeEnum.MATCH.getValue());
		log.set("schemename", scheme.getString("name"));
		log.set("schemeno", scheme.getString("number"));
		log.set("schemepk", scheme.getPkValue());
		log.set("executestatus", SettleLogExecStatusEnum.DOING.getValue());
		// Saving here, before any settlement work, keeps the DOING record in place even if the
		// caller's own transaction later rolls back.
		saveSettleLog4Scheme(log);
		return log;
	}
	
	/**
	 *  保存结算方案日志（独立事务，保存失败时回滚该事务）
	 * @param log 结算日志单据
	 */
	public static void saveSettleLog4Scheme(final DynamicObject log) {
		// requiresNew runs the save outside any transaction the caller has open, so it commits or
		// rolls back on its own.
		try(TXHandle requireNew = TX.requiresNew("savesettlelog4scheme");){
			try {
				SaveServiceHelper.save(new DynamicObject[] { log });
			}catch(Throwable e) {
				// Any failure, Errors included, marks this inner transaction for rollback, is
				// logged and is rethrown to the caller.
				requireNew.markRollback();
				logger.error(e);
				throw e;
			}
		}
	}
	/**
	 *  new结算日志分录行
	 */
	public static DynamicObject newLogEntry(DynamicObject log, String settleRelation,long orgId) {
		String entityName = log.getDataEntityType().getName();
		// The detail row type is read from the cached metadata of the log's own entity, so this
		// works for any log entity that has an "entryentity" collection.
		EntryProp prop = (EntryProp)EntityMetadataCache.getDataEntityType(entityName).findProperty("entryentity");
		DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
		DynamicObject entryObject = new DynamicObject(dt);
		
		// Row ids use a second sequence, "t_" plus the entity name plus "entry". For a log entity
		// named X, that is t_Xentry.
		long logEntryId = DB.genLongId("t_"+entityName+"entry");
		entryObject.set("id", logEntryId);
		entryObject.set("org", orgId);
		entryObject.set("settlerelation", settleRelation);
		DynamicObjectCollection entryRows = log.getDynamicObjectCollection("entryentity");
		// The row is only added to the in-memory collection; it reaches the database when the
		// header is saved again.
		entryRows.add(entryObject);
		return entryObject;
	}
	
	/**
	 * 处理异常信息字符串
	 */
	public static String getStackTraceMessage(Throwable e) {
		// The result starts with a line of class name, a colon and the message. A null message
		// appears as the text "null".
		StringBuilder sb = new StringBuilder();
		sb.append(e.getClass().getName()).append(':');
		sb.append(e.getMessage()).append('\n');
		StackTraceElement[] stackArray = e.getStackTrace();
		// Each frame then gets a line of its own. Causes and suppressed exceptions are not
		// included.
		for (int i = 0; i < stackArray.length; i++) {
			StackTraceElement element = stackArray[i];
			sb.append(element).append('\n');
		}
		return sb.toString();
	}
	
	/**
	 * 记录日志：开始结算处理
	 */
	public static void logBeginSettle(List<BillSettleVO> mainList,List<BillSettleVO> asstList,String settleRelation,SettleSchemeVO scheme,String settleType) {
		try {
			StringBuilder mainStr = new StringBuilder();
			// The header gives the settlement relation, the type, the scheme's toString and the
			// number of main-side rows, followed by one line per main row.
			mainStr.append(ResManager.loadKDString("-----结算关系关系:", "SettleLogHelper_0", "fi-arapcommon", new Object[0])).append(settleRelation).append(ResManager.loadKDString(" 结算类型：", "SettleLogHelper_1", "fi-arapcommon", new Object[0])).append(settleType).append("-----\r\n").append(ResManager.loadKDString("-----结算相关参数:", "SettleLogHelper_2", "fi-arapcommon", new Object[0])).append(scheme).append("-----\r\n")
				.append(ResManager.loadKDString("--主方参与结算明细数据：", "SettleLogHelper_3", "fi-arapcommon", new Object[0])).append(mainList.size()).append(ResManager.loadKDString("条，具体信息：--", "SettleLogHelper_4", "fi-arapcommon", new Object[0])).append("\r\n");
				for(BillSettleVO main:mainList) {
					mainStr.append(main).append("\r\n");
				}
			// Main and assistant sides go out as two separate entries, so very large lists do not
			// end up in one message.
			logger.info(mainStr.toString());
			
			StringBuilder asstStr = new StringBuilder();
			asstStr.append(ResManager.loadKDString("--辅方参与结算明细数据：", "SettleLogHelper_5", "fi-arapcommon", new Object[0])).append(asstList.size()).append(ResManager.loadKDString("条，具体信息：--", "SettleLogHelper_4", "fi-arapcommon", new Object[0])).append("\r\n");
			for(BillSettleVO asst:asstList) {
				asstStr.append(asst).append("\r\n");
			}
			logger.info(asstStr.toString());
		}catch(Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 *  记录日志：结算记录处理
	 */
	public static void logSettleRecord(List<SettleRecordVO> resultList) {
		try {
			StringBuilder vrStr = new StringBuilder();
			vrStr.append(ResManager.loadKDString("----本次生成结算记录：", "SettleLogHelper_6", "fi-arapcommon", new Object[0])).append(resultList.size()).append(ResManager.loadKDString("条待保存，具体信息：----", "SettleLogHelper_7", "fi-arapcommon", new Object[0])).append("\r\n");
			
			// Records are numbered from 0. The assistant label is followed straight away by the
			// first entry, with no line break before it.
			for(int i=0;i<resultList.size();i++) {
				SettleRecordVO vo = resultList.get(i);
				vrStr.append(i).append(ResManager.loadKDString("-结算记录主方：", "SettleLogHelper_8", "fi-arapcommon", new Object[0])).append(vo).append("\r\n");
				vrStr.append(ResManager.loadKDString("结算记录辅方：", "SettleLogHelper_9", "fi-arapcommon", new Object[0]));
				List<SettleRecordEntryVO> vrEntrys = vo.getEntrys();
				// A record with no entries leaves the label with nothing after it, so the next
				// record's index starts on that same line.
				for(SettleRecordEntryVO entry:vrEntrys) {
					vrStr.append(entry).append("\r\n");
				}
			}
			logger.info(vrStr.toString());
		}catch(Exception e) {
			logger.error(e);
		}
	}
	/**
	 * 记录日志：反结算处理
	 */
	public static void logUnSettle(List<SettleRecordVO> resultList,SettleSchemeVO scheme) {
		try {
			StringBuilder vrStr = new StringBuilder();
			// Unlike logSettleRecord, this trace starts with the scheme parameters used for the
			// unsettlement.
			vrStr.append(ResManager.loadKDString("--本次反结算相关参数：", "SettleLogHelper_10", "fi-arapcommon", new Object[0])).append(scheme).append("\r\n")
			.append(ResManager.loadKDString("--本次反结算记录：", "SettleLogHelper_11", "fi-arapcommon", new Object[0])).append(resultList.size()).append(ResManager.loadKDString("条，具体信息：--", "SettleLogHelper_4", "fi-arapcommon", new Object[0])).append("\r\n");
			for(int i=0;i<resultList.size();i++) {
				SettleRecordVO vo = resultList.get(i);
				vrStr.append(i).append(ResManager.loadKDString("-结算记录主方：", "SettleLogHelper_8", "fi-arapcommon", new Object[0])).append(vo).append("\r\n");
				vrStr.append(ResManager.loadKDString("结算记录辅方：", "SettleLogHelper_9", "fi-arapcommon", new Object[0]));
				List<SettleRecordEntryVO> vrEntrys = vo.getEntrys();
				for(SettleRecordEntryVO entry:vrEntrys) {
					vrStr.append(entry).append("\r\n");
				}
			}
			logger.info(vrStr.toString());
		}catch(Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * 记录日志：记录付款结算、反结算调用采购接口信息
	 * @param disposeList
	 * @param settle
	 */
	public static void logInvokeScmcParam(List<Map<String, Object>> disposeList,boolean settle) {
		try {
			// The flag only chooses the label, settlement when true and unsettlement when false.
			String name = settle?ResManager.loadKDString("应付-付款结算", "SettleLogHelper_12", "fi-arapcommon", new Object[0]):ResManager.loadKDString("应付-付款反结算", "SettleLogHelper_13", "fi-arapcommon", new Object[0]);
			StringBuilder paramStr = new StringBuilder();
			paramStr.append("-----").append(name).append(ResManager.loadKDString("调用采购接口参数集合中有", "SettleLogHelper_14", "fi-arapcommon", new Object[0])).append(disposeList.size()).append(ResManager.loadKDString("条信息：-----", "SettleLogHelper_15", "fi-arapcommon", new Object[0])).append("\r\n");
			// The header gives the full count, but at most 100 maps are written. A list of 250
			// shows "250" and then 100 lines.
			int listSize = Math.min(disposeList.size(), 100);//100条内打印数据
			for(int i=0;i<listSize;i++) {
				Map<String, Object> map = disposeList.get(i);
				// Missing keys print as "null", because Map.get returns null for them.
				paramStr.append(ResManager.loadKDString("核心单据id：", "SettleLogHelper_16", "fi-arapcommon", new Object[0])).append(map.get("mainbillid")).append(ResManager.loadKDString("核心单据行id：", "SettleLogHelper_17", "fi-arapcommon", new Object[0])).append(map.get("mainbillentryid")).append(ResManager.loadKDString("应付单据id：", "SettleLogHelper_18", "fi-arapcommon", new Object[0])).append(map.get("apbillid")).append(ResManager.loadKDString(" 应付单据分录id:", "SettleLogHelper_19", "fi-arapcommon", new Object[0])).append(map.get("apbillentryid")).append(ResManager.loadKDString("付款单币种id：", "SettleLogHelper_20", "fi-arapcommon", new Object[0])).append(map.get("currencyid")).append(ResManager.loadKDString(" 本次结算/反结算金额:", "SettleLogHelper_21", "fi-arapcommon", new Object[0])).append(map.get("paidamount")).append("\r\n");
			}
			logger.info(paramStr.toString());
		}catch(Exception e) {
			logger.error(e);
		}		
	}

}
