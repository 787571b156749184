/*
 * Checks that the bills behind a manual settlement carry the same field values as their source
 * tenant, and stops the settlement with one business exception that lists every mismatch. The
 * check runs only when the tenant is cross-tenant and group-level. checkCtField sends the main
 * list and then the assistant list through checkSettleVoList. That method groups the VOs by bill
 * entity and runs one CtSettleBillChecker per entity. The error rows from both sides are joined
 * with CRLF.
 */
package kd.fi.arapcommon.ct.helper.check;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工结算异构跨租户字段校验
 */

public class CtManualSettleFieldCheckHelper {

    /**
     *  判断当前租户是否异构，否则所有单据校验通过
     *  对结算的主表、副表分别校验字段
     */
    public static void checkCtField(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {

        //不是异构，直接返回
        if (!CtBotpHelper.isCt()) {
            return;
        }

        //判断是否是组织级异构
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }

        // Both sides are checked before anything is thrown, so the user sees every mismatch at
        // once, with main-side messages first.
        String allErrorMessage = Lists.newArrayList(mainList, asstList).stream()
                .map(settleVOList -> {
                    List<String> errorMessages = checkSettleVoList(settleVOList);
                    return errorMessages;
                }).filter(errorMessages -> !ObjectUtils.isEmpty(errorMessages))
                .flatMap(Collection::stream)
                .collect(Collectors.joining("\r\n"));

        // An empty joined string means no checker returned an error row, so settlement goes on.
        if (StringUtils.isNotEmpty(allErrorMessage)) {
            throw new KDBizException(allErrorMessage);
        }
    }


    /**
     * 一组SettleVO进行字段校验
     */
    private static List<String> checkSettleVoList(List<BillSettleVO> settleVOList) {
        //按billEntity分组
        Map<String, List<BillSettleVO>> billMap = settleVOList.stream().collect(Collectors.groupingBy(BillSettleVO::getBillEntity));

        List<String> errorMessages = new ArrayList<>();
        billMap.entrySet().forEach(entityListMap -> {
            String entity = entityListMap.getKey();
            // Entities whose number starts with "cas" get no checker and add no messages.
            if (entity.startsWith("cas")) {
                // 出纳单据不校验
                return;
            }
            List<BillSettleVO> billSettleVOList = entityListMap.getValue();

            // There is one checker per entity, and the entry ids are collected into a set, so an
            // entry settled twice is checked once.
            CtSettleBillChecker ctSettleBillChecker = new CtSettleBillChecker(entity,
                    billSettleVOList.stream().map(BillSettleVO::getEntryId).collect(Collectors.toSet()));

            List<CtFieldCheckerErrorRow> check = ctSettleBillChecker.check();

            errorMessages.addAll(check.stream().map(CtFieldCheckerErrorRow::getErrorMessage).collect(Collectors.toList()));
        });

        return errorMessages;
    }
}
