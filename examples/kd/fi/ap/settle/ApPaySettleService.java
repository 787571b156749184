/*
 * Example of the payables app's part: its settle template of payables against payments (relation appaysettle), which
 * also serves the settle console's manual settlement of that relation. The payables app is not here; this example
 * turns payable finance bills and payment bills into settle rows with this module's converters, and settles the
 * console's rows as they are stored now, with the console's settle entry and currency choices; the rows of the manual
 * settle form (ApManualSettlePlugin) settle the amounts the user gave them.
 */
package kd.fi.ap.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.settle.convert.FinApSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.PaySettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleService extends AbstractSettleTemplate implements IManualSettleService {
    @Override
    public String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }

    @Override
    public List<BillSettleVO> getMainListVO(DynamicObject[] mainBills) {
        return FinApSettleVOConverter.convert2VO(mainBills, scheme);
    }

    @Override
    public List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills) {
        return PaySettleVOConverter.convert2VO(asstBills);
    }

    @Override
    public void manualSettle(DynamicObject[] mainBills, DynamicObject[] asstBills, ManualSettleParam settleParam) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setSettleEntryParam(settleParam.getSettleEntryParam());
        scheme.setDiffCurrencySettle(settleParam.isDiffCurrencySettle());
        scheme.setSettleDate(settleParam.getSettleDate());
        setScheme(scheme);
        settleByVO(toRowAmounts(getMainListVO(reload("ap_finapbill", String.join(",", FinApBillHandleHelper.getSelector()), mainBills, "")), mainBills, ""),
            toRowAmounts(getAsstListVO(reload("cas_paybill", PayBillHandleHelper.getSelectorOfPay(), asstBills, "asst_")), asstBills, "asst_"),
            scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /** The bills of the rows, with the fields the write-back and matching read: a manual settle form's assisting row names its bill asst_id. */
    private static DynamicObject[] reload(String entity, String selector, DynamicObject[] rows, String prefix) {
        Object[] ids = Arrays.stream(rows).map(row -> row.get(field(row, prefix, "id"))).toArray();
        return BusinessDataServiceHelper.load(entity, selector, new QFilter[] {new QFilter("id", "in", ids)});
    }

    private static String field(DynamicObject row, String prefix, String key) {
        return row.getDataEntityType().getProperty(prefix + key) != null ? prefix + key : key;
    }

    /**
     * A manual settle form's rows give the amount to settle now (cursettleamt, asst_ on the assisting side) of an entry
     * row (entryid), or of a whole bill (entryid 0) taken over its rows in turn: the settle rows are cut to those
     * amounts, and rows not given are left out. Rows without such an amount (the console's) settle all that is open.
     */
    private static List<BillSettleVO> toRowAmounts(List<BillSettleVO> vos, DynamicObject[] rows, String prefix) {
        if (rows.length == 0 || rows[0].getDataEntityType().getProperty(prefix + "cursettleamt") == null) {
            return vos;
        }
        Map<Long, BigDecimal> byEntry = new HashMap<>(rows.length);
        Map<Long, BigDecimal> byBill = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            long entryId = row.getLong(prefix + "entryid");
            Map<Long, BigDecimal> left = entryId != 0 ? byEntry : byBill;
            left.merge(entryId != 0 ? entryId : row.getLong(prefix + "id"), row.getBigDecimal(prefix + "cursettleamt"), BigDecimal::add);
        }
        List<BillSettleVO> out = new ArrayList<>(vos.size());
        for (BillSettleVO vo : vos) {
            Map<Long, BigDecimal> left = byEntry.containsKey(vo.getEntryId()) ? byEntry : byBill;
            long key = left == byEntry ? vo.getEntryId() : vo.getId();
            BigDecimal amt = left.get(key);
            if (amt == null || amt.signum() == 0) {
                continue;
            }
            BigDecimal take = vo.getEntryUnSettleAmt().abs().min(amt.abs());
            take = amt.signum() < 0 ? take.negate() : take;
            vo.setEntryUnSettleAmt(take);
            left.put(key, amt.subtract(take));
            out.add(vo);
        }
        return out;
    }
}
