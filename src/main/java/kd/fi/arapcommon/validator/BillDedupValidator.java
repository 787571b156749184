/*
 * Ensures a sales outbound bill (im_saloutbill) is pushed to an ar_busbill at most once, using
 * table T_ARAP_BILL_DEDUP keyed by source type, source id and target type. validate() only flags
 * an ar_busbill whose source already has a recorded target with a different id and never writes.
 * The static helpers query, check-then-insert and delete records for callers outside validation.
 * Every check depends on the pushArBusBillOnlyOnce switch, which is on unless it is set to false.
 */
package kd.fi.arapcommon.validator;

import java.sql.SQLException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 单据幂等去重校验器
 * 校验销售出库单到暂估应收单的下推幂等控制
 * 查询和写入判重表：t_arap_bill_dedup
 * 配置开关：pushArBusBillOnlyOnce
 */
public class BillDedupValidator extends AbstractValidator {
    
    private static final Log LOGGER = LogFactory.getLog(BillDedupValidator.class);
    /**
     * All dedup SQL runs on the ar route.
     */
    private static final DBRoute DB_ROUTE = new DBRoute("ar");
    private static final String IM_SALOUTBILL = "im_saloutbill";
    private static final String AR_BUSBILL = "ar_busbill";
    
    /**
     * 校验逻辑：
     * 暂估应收单（ar_busbill）单据校验以下下推场景：
     * 
     * 前置开关：pushArBusBillOnlyOnce 未配置为 false
     * 幂等去重：同一源单据只能下推暂估应收单一次
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            String entityType = bill.getDynamicObjectType().getName();
            String srcBillType = bill.getString("sourcebilltype");
            
            // 暂估应收单（ar_busbill）单据校验下推场景：销售出库单（im_saloutbill）到暂估应收单
            if (!AR_BUSBILL.equals(entityType) || !IM_SALOUTBILL.equals(srcBillType)) {
                continue;
            }
           
            // 校验：销售出库单到暂估应收单
            validateImSaloutbillToArBusBill(data, bill, srcBillType);
        }
    }
    
    /**
     * 校验销售出库单下推暂估应收单
     */
    private void validateImSaloutbillToArBusBill(ExtendedDataEntity data, DynamicObject bill, String srcBillType) {
        // 前置检查：pushArBusBillOnlyOnce
        if (!isPushArBusBillOnlyOnce()) {
            return;
        }
        
        long srcBillId = bill.getLong("sourcebillid");
        // The bill's own id is compared with the recorded target, so validating the bill that
        // already owns the record passes.
        long targetBillId = bill.getLong("id");
        
        // 校验规则：查询判重表已有下推记录
        Long existTargetBillId = queryDedupRecord(srcBillType, srcBillId, AR_BUSBILL);
        if (existTargetBillId != null) {
            // No record means no earlier push is known, and nothing is written at this point.
            if (!existTargetBillId.equals(targetBillId)) {
                // A record for a different target adds a message to this entity instead of
                // throwing, so the other entities in the batch are still validated.
                this.addMessage(data,
                        ResManager.loadKDString("销售出库单已下推过暂估应收单，不允许重复下推。", "BillDedupValidator_001", "fi-arapcommon", new Object[0]));
            }
        }
    }
    
    /**
     * 判断是否开启“销售出库单下推暂估应收单只下推一次”
     */
    public static boolean isPushArBusBillOnlyOnce() {
        String paramValue = StdConfig.get("pushArBusBillOnlyOnce");
        // Any value other than "false", ignoring case, enables the check, and so does a null
        // value.
        return !"false".equalsIgnoreCase(paramValue);
    }
    
    /**
     * 查询判重表是否存在下推过的目标单据
     * 
     * @param srcBillType     源单据类型
     * @param srcBillId       源单据ID
     * @param targetBillType  目标单据类型
     * @return 已有的目标单据ID，null表示未下推
     */
    public static Long queryDedupRecord(String srcBillType, long srcBillId, String targetBillType){
        String sql = "SELECT FTARGETBILLID FROM T_ARAP_BILL_DEDUP " +
                "WHERE FSRCBILLTYPE = ? AND FSRCBILLID = ? AND FTARGETBILLTYPE = ?";
        // Only the first returned row is read, and the SQL has no ORDER BY; a SQLException while
        // reading is logged and treated as no record.
        return DbMocker.query(DB_ROUTE, sql, new Object[]{srcBillType, srcBillId, targetBillType}, rs -> {
            try {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return null;
            } catch (SQLException e) {
                LOGGER.error("查询判重表记录失败", e);
                return null;
            }
        });
    }
    
    /**
     * 校验判重表并在无记录时写入下推记录
     * 
     * @param srcBillType      源单据类型
     * @param srcBillId        源单据ID
     * @param srcBillNo        源单据编号
     * @param targetBillType   目标单据类型
     * @param targetBillId     目标单据ID
     * @param targetBillNo     目标单据编号
     */
    public static void insertOrValidateDedupRecord(String srcBillType, long srcBillId, String srcBillNo,
                                                 String targetBillType, long targetBillId, String targetBillNo
                                                )
    {
        // 未开幂等或非“销售出库 -> 暂估应收单”场景时，不做任何写入或校验
        if (!IM_SALOUTBILL.equals(srcBillType) || !AR_BUSBILL.equals(targetBillType)) {
            return;
        }
        if (!isPushArBusBillOnlyOnce()) {
            return;
        }
        // 存在下推记录：同一目标单据直接放行，其他目标单据拦截
        Long existTargetBillId = queryDedupRecord(srcBillType, srcBillId, targetBillType);
        if (existTargetBillId != null) {
            // targetBillId is boxed to Long, so equals compares the values.
            if (existTargetBillId.equals(targetBillId)) {
                // 同一单据重复下推直接通过
                return;
            }
            throw new KDBizException(ResManager.loadKDString("销售出库单已下推过暂估应收单，不允许重复下推。", "BillDedupValidator_001", "fi-arapcommon", new Object[0]));
        }
        // 不存在下推记录：写入记录，写入失败时抛出异常拦截
        insertDedupRecord(srcBillType, srcBillId, srcBillNo, targetBillType, targetBillId, targetBillNo);
    }
    
    /**
     * 下推后写入判重表记录
     * 
     * @param srcBillType      源单据类型
     * @param srcBillId        源单据ID
     * @param srcBillNo        源单据编号
     * @param targetBillType   目标单据类型
     * @param targetBillId     目标单据ID
     * @param targetBillNo     目标单据编号
     * @return true-写入成功, false-写入失败
     */
    public static boolean insertDedupRecord(String srcBillType, long srcBillId, String srcBillNo,
                                             String targetBillType, long targetBillId, String targetBillNo) throws KDBizException{
        String sql = "INSERT INTO T_ARAP_BILL_DEDUP " +
                "(FSRCBILLTYPE, FSRCBILLID, FSRCBILLNO, FTARGETBILLTYPE, FTARGETBILLID, FTARGETBILLNO, FCREATETIME) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)";
        try {
           // FCREATETIME is set to the current time, and the result of DbMocker.execute is
           // returned as is.
           return DbMocker.execute(DB_ROUTE, sql,
                    new Object[]{srcBillType, srcBillId, srcBillNo, targetBillType, targetBillId, targetBillNo, new Date()}
            );
        } catch (Exception e) {
            LOGGER.error("插入判重表记录失败: srcBillType=" + srcBillType + ", srcBillId=" + srcBillId + ", targetBillType=" + targetBillType, e);
            // Every insert failure is reported with the duplicate-push message, whatever its
            // cause.
            throw new KDBizException(ResManager.loadKDString("销售出库单已下推过暂估应收单，不允许重复下推。", "BillDedupValidator_001", "fi-arapcommon", new Object[0]));
        }
    }
    
    /**
     * 删除判重表记录
     * 
     * @param srcBillType     源单据类型
     * @param srcBillId       源单据ID
     * @param targetBillType  目标单据类型
     * @param targetBillId    目标单据ID
     * @return true-删除成功, false-删除失败
     */
    public static boolean deleteDedupRecord(String srcBillType, long srcBillId, String targetBillType,
                                            long targetBillId) {
        // The filter also matches on target id, so only the record for that exact target is
        // removed.
        String sql = "DELETE FROM T_ARAP_BILL_DEDUP " +
                "WHERE FSRCBILLTYPE = ? AND FSRCBILLID = ? AND FTARGETBILLTYPE = ? AND FTARGETBILLID = ?";
        try {
            return DbMocker.execute(DB_ROUTE, sql,
                    new Object[]{srcBillType, srcBillId, targetBillType, targetBillId});
        } catch (Exception e) {
            LOGGER.error("删除判重表记录失败", e);
            // Failures are logged and return false instead of throwing.
            return false;
        }
    }
}
