/*
 * Builds settlement records between rows of different currencies, settled by their value in the
 * local (base) currency. Each main row with an unsettled amount is paired, in list order, with
 * the assisting rows of its org that the scheme's matcher accepts. For each pair the smaller of
 * the two local values is settled; each side gives up that local value turned back into its own
 * currency at its own rate, or all it has left when the value uses it up, so no side keeps a
 * rounding remainder. The record's total is in the main currency, each entry's amount in its
 * assisting row's currency, and the local amounts are the settled local values, so main and
 * entries balance in local currency before CommonSettleServiceHelper spreads any exchange gain or
 * loss.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class DiffCurrencySettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        List<SettleRecordVO> resultList = new ArrayList<>(16);
        ISettleMatcher matcher = MatchManager.getMatcher(scheme);
        for (BillSettleVO main : mainList) {
            if (main.getEntryUnSettleAmt().signum() == 0) {
                continue;
            }
            List<BillSettleVO> matchAsstList = new ArrayList<>(8);
            for (BillSettleVO asst : asstList) {
                if (asst.getOrgId() == main.getOrgId() && asst.getEntryUnSettleAmt().signum() != 0 && matcher.match(main, asst)) {
                    matchAsstList.add(asst);
                }
            }
            if (!matchAsstList.isEmpty()) {
                resultList.add(buildByLocal(main, matchAsstList));
            }
        }
        return resultList;
    }

    private SettleRecordVO buildByLocal(BillSettleVO main, List<BillSettleVO> matchAsstList) {
        SettleRecordVO result = new SettleRecordVO();
        BigDecimal mainDirection = new BigDecimal(main.getEntryUnSettleAmt().signum());
        BigDecimal mainSettleAmt = BigDecimal.ZERO;
        BigDecimal mainLocalSettleAmt = BigDecimal.ZERO;
        // The main row's local value is taken once and spent down, so its parts add up to it.
        BigDecimal mainLocal = toLocal(main, main.getEntryUnSettleAmt().abs());
        for (BillSettleVO asst : matchAsstList) {
            BigDecimal mainLeft = main.getEntryUnSettleAmt().abs();
            BigDecimal asstLeft = asst.getEntryUnSettleAmt().abs();
            BigDecimal asstLocal = toLocal(asst, asstLeft);
            BigDecimal curLocal = mainLocal.min(asstLocal);
            BigDecimal curMain = curLocal.compareTo(mainLocal) == 0 ? mainLeft : toOriginal(main, curLocal).min(mainLeft);
            BigDecimal curAsst = curLocal.compareTo(asstLocal) == 0 ? asstLeft : toOriginal(asst, curLocal).min(asstLeft);

            main.setEntryUnSettleAmt(main.getEntryUnSettleAmt().subtract(curMain.multiply(mainDirection)));
            mainSettleAmt = mainSettleAmt.add(curMain.multiply(mainDirection));
            mainLocalSettleAmt = mainLocalSettleAmt.add(curLocal.multiply(mainDirection));
            mainLocal = mainLocal.subtract(curLocal);

            BigDecimal asstDirection = new BigDecimal(asst.getEntryUnSettleAmt().signum());
            asst.setEntryUnSettleAmt(asst.getEntryUnSettleAmt().subtract(curAsst.multiply(asstDirection)));
            SettleRecordEntryVO entry = new SettleRecordEntryVO();
            entry.setSettleAmt(curAsst.multiply(asstDirection));
            fillSettleRecordEntry(entry, asst);
            entry.setLocalSettleAmt(curLocal.multiply(asstDirection));
            result.getEntrys().add(entry);
            if (main.getEntryUnSettleAmt().signum() == 0) {
                break;
            }
        }
        result.setTotalSettleAmt(mainSettleAmt);
        fillSettleRecord(result, main);
        result.setLocalTotalSettleamt(mainLocalSettleAmt);
        return result;
    }

    /**
     * Quotation "1" gives the foreign amount per unit of local currency, any other quotation the
     * local amount per unit of foreign currency.
     */
    private static BigDecimal toLocal(BillSettleVO vo, BigDecimal amt) {
        if ("1".equals(vo.getQuotation())) {
            return amt.divide(vo.getExchangeRate(), vo.getBasePrecision(), RoundingMode.HALF_UP);
        }
        return amt.multiply(vo.getExchangeRate()).setScale(vo.getBasePrecision(), RoundingMode.HALF_UP);
    }

    private static BigDecimal toOriginal(BillSettleVO vo, BigDecimal localAmt) {
        if ("1".equals(vo.getQuotation())) {
            return localAmt.multiply(vo.getExchangeRate()).setScale(vo.getPrecision(), RoundingMode.HALF_UP);
        }
        return localAmt.divide(vo.getExchangeRate(), vo.getPrecision(), RoundingMode.HALF_UP);
    }
}
