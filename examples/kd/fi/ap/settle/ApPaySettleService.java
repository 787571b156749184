/*
 * Example of the payables app's part: its settle template of payables against payments (relation appaysettle), which
 * also serves the settle console's manual settlement of that relation. The payables app is not here; this example
 * turns payable finance bills and payment bills into settle rows with this module's converters, and settles the
 * console's rows as they are stored now, with the console's settle entry and currency choices.
 */
package kd.fi.ap.settle;

import java.util.Arrays;
import java.util.List;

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
        settle(reload("ap_finapbill", String.join(",", FinApBillHandleHelper.getSelector()), mainBills),
                reload("cas_paybill", PayBillHandleHelper.getSelectorOfPay(), asstBills), scheme, SettleTypeEnum.MANUAL.getValue());
    }

    private static DynamicObject[] reload(String entity, String selector, DynamicObject[] rows) {
        Object[] ids = Arrays.stream(rows).map(row -> row.get("id")).toArray();
        return BusinessDataServiceHelper.load(entity, selector, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
