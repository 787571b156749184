/*
 * Base for turning matched main and associated bill entries into settlement records. initParam
 * runs first to store the scheme and settle type. build then times and logs the subclass's doBuild
 * and clears SettleMatchExtContext even if doBuild throws. buildSettleRecord spends a main entry's
 * open amount across its matched entries in list order. It writes the reduced open amounts back
 * onto the bill objects, so later records see only what is left. The fill methods copy bill fields
 * and derive local-currency amounts.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.ext.SettleMatchExtContext;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleRecordBuilder implements ISettleRecordBuilder {
    protected static final Log logger = LogFactory.getLog(AbstractSettleRecordBuilder.class);
    protected SettleSchemeVO scheme;
    /**
     * Copied onto every record by fillSettleRecord.
     */
    protected String settleType;

    @Override
    public void initParam(SettleRecordBuildParam param) {
        this.scheme = param.getScheme();
        this.settleType = param.getSettleType();
    }

    @Override
    public List<SettleRecordVO> build(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        logger.info("SettleRecordBuilder start and SettleRecordBuilder use:" + this.getClass().getSimpleName());
        long start = System.currentTimeMillis();
        List<SettleRecordVO> settleRecords;
        try {
            settleRecords = doBuild(mainList, asstList);
        } finally {
            // Runs in finally, so the extension context is cleared on both success and failure.
            // The end-time log line is skipped when doBuild throws.
            SettleMatchExtContext.remove();
        }
        long end = System.currentTimeMillis();
        logger.info("SettleRecordBuilder end---(ms)" + (end - start));

        return settleRecords;
    }

    /**
     * 构造结算记录
     */
    protected abstract List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList);


    /**
     * 设置结算记录
     */
    protected void fillSettleRecord(SettleRecordVO result, BillSettleVO main) {
        result.setOrgId(main.getOrgId());
        result.setSettleType(settleType);
        // The creator is the user of the current request context.
        result.setCreatorId(RequestContext.get().getCurrUserId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setBillNo(main.getBillNo());
        result.setBillDate(main.getBizdate());
        result.setBillType(main.getBillType());
        // 报价汇率（默认是基准本位币报价）
        String quotation = main.getQuotation();
        result.setQuotation(quotation);
        BigDecimal mainExchangeRate = main.getExchangeRate();
        result.setExchangeRate(mainExchangeRate);
        result.setBasePrecision(main.getBasePrecision());
        // Reads the total already on the result, so setTotalSettleAmt must run first. The main
        // entry's quotation, rate and base precision drive the conversion.
        BigDecimal localTotalSettleAmt = getLocamtByQuotation(quotation, result.getTotalSettleAmt(), mainExchangeRate, main.getBasePrecision());
        result.setLocalTotalSettleamt(localTotalSettleAmt);
        result.setMainPayableAmt(main.getEntryPayableAmt());
        result.setCurrencyId(main.getCurrencyId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setExpenseItemId(main.getEntryExpenseItemId());
        result.setAsstActType(main.getAsstActType());
        result.setAsstActId(main.getAsstActId());
        result.setAsstActName(main.getAsstActName());
        result.setMainBillId(main.getId());
        result.setMainBillEntryId(main.getEntryId());
        result.setCorebillId(main.getCorebillId());
        result.setCorebillEntryId(main.getCorebillEntryId());
        result.setPlanDueDate(main.getPlanDueDate());
        result.setSettleEntry(main.getSettleEntry());
        result.setBillEntity(main.getBillEntity());
        result.setPayPropertyType(main.getPayPropertyType());
        result.setPayPropertyField(main.getPayPropertyField());
        result.setExtFields(main.getExtFields());
        result.setProfitCenterId(main.getProfitCenterId());
        result.setCProfitCenterId(main.getCProfitCenterId());
        // A zero import settle id leaves the settle log entry id unset.
        if (main.getImportSettleId().longValue() != 0) {
            result.setSettleLogEntryId(main.getImportSettleId());
        }

    }

    /**
     * 设置结算记录分录
     */
    protected void fillSettleRecordEntry(SettleRecordEntryVO entry, BillSettleVO asst) {
        entry.setBillNum(asst.getBillNo());
        entry.setBillDate(asst.getBizdate());
        entry.setBillType(asst.getBillType());
        entry.setCurrencyId(asst.getCurrencyId());
        entry.setAsstActType(asst.getAsstActType());
        entry.setAsstActId(asst.getAsstActId());
        entry.setMaterialId(asst.getEntryMaterialId());
        entry.setExpenseItemId(asst.getEntryExpenseItemId());
        entry.setAsstAct(asst.getAsstActName());
        //报价汇率（默认是基准本位币报价）
        String quotation = asst.getQuotation();
        entry.setQuotation(quotation);
        entry.setExchangeRate(asst.getExchangeRate());
        entry.setBasePrecision(asst.getBasePrecision());
        // Reads the settle amount, rate and precision back from the entry. setSettleAmt and the
        // two setters above must therefore run before this line.
        BigDecimal localSettleAmt = getLocamtByQuotation(quotation, entry.getSettleAmt(), entry.getExchangeRate(), entry.getBasePrecision());
        entry.setLocalSettleAmt(localSettleAmt);
        entry.setPayableAmt(asst.getEntryPayableAmt());
        entry.setBillId(asst.getId());
        entry.setBillEntryId(asst.getEntryId());
        entry.setPlanDueDate(asst.getPlanDueDate());
        entry.setSettleEntry(asst.getSettleEntry());
        entry.setBillEntity(asst.getBillEntity());
        entry.setPayPropertyType(asst.getPayPropertyType());
        entry.setPayPropertyField(asst.getPayPropertyField());
        entry.setExtFields(asst.getExtFields());
        entry.setProfitCenterId(asst.getProfitCenterId());
        entry.setCProfitCenterId(asst.getCProfitCenterId());
    }


    /**
     * 构造结算记录
     */
    protected SettleRecordVO buildSettleRecord(BillSettleVO main, List<BillSettleVO> matchAsstList) {
        SettleRecordVO result = new SettleRecordVO();
        // 主单待结算金额
        BigDecimal mainEntryUnSettleAmt = main.getEntryUnSettleAmt();
        // 主单结算金额
        BigDecimal mainEntrySettleAmt = BigDecimal.ZERO;
        // Greedy allocation in list order: each associated entry settles the smaller absolute open
        // amount. For example, main -100 against associated 60 then 70: the first settles 60 and
        // leaves main at -40. The second settles 40, leaving main at 0 and the associated entry at
        // 30, for a total of -100.
        for (BillSettleVO asst : matchAsstList) {
            // 关联单待结算金额
            BigDecimal asstEntryUnSettleAmt = asst.getEntryUnSettleAmt();
            // 本次结算金额
            BigDecimal curSettleAmt;
            // On equal sizes the associated amount is taken, which empties both entries.
            if (mainEntryUnSettleAmt.abs().compareTo(asstEntryUnSettleAmt.abs()) >= 0) {
                curSettleAmt = asstEntryUnSettleAmt.abs();
            } else {
                curSettleAmt = mainEntryUnSettleAmt.abs();
            }
            // 匹配更新待结算金额
            BigDecimal mainDirection = new BigDecimal(mainEntryUnSettleAmt.signum());
            mainEntryUnSettleAmt = mainEntryUnSettleAmt.subtract(curSettleAmt.multiply(mainDirection));
            // Writing back to the bill object lets the same associated entry be reused by later
            // main entries with only its remainder.
            main.setEntryUnSettleAmt(mainEntryUnSettleAmt);
            // 主单结算金额（应付/应收负数）
            mainEntrySettleAmt = mainEntrySettleAmt.add(curSettleAmt.multiply(mainDirection));

            // 设置关联单待结算金额
            BigDecimal asstDirection = new BigDecimal(asstEntryUnSettleAmt.signum());
            asstEntryUnSettleAmt = asstEntryUnSettleAmt.subtract(curSettleAmt.multiply(asstDirection));
            asst.setEntryUnSettleAmt(asstEntryUnSettleAmt);
            // 关联单结算金额 (应付负数/应收正数)
            SettleRecordEntryVO entry = new SettleRecordEntryVO();
            // The entry amount carries the associated entry's own sign. It must be set before
            // fillSettleRecordEntry, which derives the local amount from it.
            entry.setSettleAmt(curSettleAmt.multiply(asstDirection));
            fillSettleRecordEntry(entry, asst);
            result.getEntrys().add(entry);
            // Stops once the main entry is used up. A main that starts at zero still yields one
            // zero-amount entry before stopping. An empty list yields a record with no entries and
            // a total of zero.
            if (mainEntryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }
        // 主单结算金额
        result.setTotalSettleAmt(mainEntrySettleAmt);
        // 其他信息
        fillSettleRecord(result, main);
        return result;
    }

    /**
     * 按报价处理本币金额
     *
     * @param quotation    报价类型
     * @param srcAmt       原币金额
     * @param exchangeRate 汇率
     * @param amtprecision 精度
     */
    private BigDecimal getLocamtByQuotation(String quotation, BigDecimal srcAmt, BigDecimal exchangeRate, int amtprecision) {
        // Quotation "1" divides by the rate; any other value, null included, multiplies. For
        // example, 100 at rate 7 with precision 2 gives 14.29 or 700.00, both rounded half up. A
        // zero rate makes the divide throw ArithmeticException.
        if ("1".equals(quotation)) {
            return srcAmt.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        } else {
            return srcAmt.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
        }
    }
}
