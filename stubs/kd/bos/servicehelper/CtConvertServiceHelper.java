/* Stand-in for the ERP platform: cross-tenant push. The conversion rule with the push's rule id (settings.rules, as for
 * ConvertServiceHelper.push) builds the target bills from the selected source bills, which the target tenant saves, with
 * the rule's cross-tenant plug-ins ("ctPlugins") on both sides (host.CtBotp); each source -> target bill pair is then added
 * to the cross-tenant link tracker. A push the rule or a plug-in refuses, and source bills that give no target, are
 * reported as failed. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Botp;
import host.Calls;
import host.CtBotp;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtLinkItem;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;

/**
 * Runs the cross-tenant push in this process through the host's conversion engine, then builds the
 * platform result and link list from what that engine reports. No remote tenant is called, so the
 * outcome depends only on the run's settings and store.
 */
public class CtConvertServiceHelper {
    public static CtConvertOperationResult ctPush(CtPushArgs args) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        Calls.record("ctPush", "rule", args.getRuleId(), "source", args.getSourceEntityNumber(), "target", args.getTargetEntityNumber(),
            "tenant", args.gettTenantCode(), "account", args.gettAccountId(), "ids", ids);
        PushArgs push = new PushArgs();
        push.setRuleId(args.getRuleId());
        push.setSourceEntityNumber(args.getSourceEntityNumber());
        push.setTargetEntityNumber(args.getTargetEntityNumber());
        push.setSelectedRows(args.getSelectedRows());
        push.setHasRight(args.isHasRight());
        args.getCustomParams().forEach(push::addCustomParam);
        CtConvertOperationResult out = new CtConvertOperationResult();
        ConvertOperationResult result;
        try {
            result = CtBotp.sync(push, args.gettTenantCode(), args.gettAccountId());
        } catch (RuntimeException e) {
            out.setMessage(e.getMessage());
            out.getReporter().setErrorMsg(e.getMessage());
            return out;
        }
        out.setSuccess(result.isSuccess());
        out.setMessage(result.getMessage());
        for (SourceBillReport r : result.getBillReports()) {
            if (!r.isSuccess()) {
                out.getReporter().getFailIds().put(Long.valueOf(String.valueOf(r.getBillId())), r.getFailMessage());
            }
        }
        if (!result.isSuccess()) {
            out.getReporter().setErrorMsg(result.getMessage());
        }
        CtAddLinkArgs links = new CtAddLinkArgs();
        links.setsTenantCode(RequestContext.get().getTenantCode());
        links.setsAccountId(RequestContext.get().getAccountId());
        links.setsEntityKey(args.getSourceEntityNumber());
        links.setsTableId(EntityMetadataCache.loadTableDefine(args.getSourceEntityNumber(), args.getSourceEntityNumber()).getTableId());
        links.settTenantCode(args.gettTenantCode());
        links.settAccountId(args.gettAccountId());
        links.settEntityKey(args.getTargetEntityNumber());
        links.settTableId(EntityMetadataCache.loadTableDefine(args.getTargetEntityNumber(), args.getTargetEntityNumber()).getTableId());
        for (Botp.Link l : Botp.links(args.getSourceEntityNumber(), ids, false)) {
            boolean made = result.getTargetBillIds().stream().anyMatch(t -> String.valueOf(t).equals(String.valueOf(l.tBillId)));
            boolean listed = links.getCtLinkItems().stream().anyMatch(i -> String.valueOf(i.getsBillId()).equals(String.valueOf(l.sBillId))
                && String.valueOf(i.gettBillId()).equals(String.valueOf(l.tBillId)));
            if (made && !listed) {
                CtLinkItem item = new CtLinkItem();
                item.setsBillId(Long.valueOf(String.valueOf(l.sBillId)));
                item.setsId(item.getsBillId());
                item.settBillId(Long.valueOf(String.valueOf(l.tBillId)));
                item.settId(item.gettBillId());
                links.getCtLinkItems().add(item);
            }
        }
        if (!links.getCtLinkItems().isEmpty()) {
            CtBillLkServiceHelper.addCtBillLinks(links);
        }
        return out;
    }
}
