/* Stand-in for the ERP platform: EC global sessions of the current request. begin starts a session (or, reentrant, keeps
 * the current one of the same scene); register adds a branch service, recorded as a call. A branch runs in-process when
 * the open transaction commits (at once when none is open): the class settings.services."<app>.<service>" names is
 * created and its doExecute(param, null) called; with no class named the branch is the other app's part and is only
 * recorded. A branch that throws is recorded as failed and leaves its transaction unfinished (TxCheckUtil). */
package kd.bos.kdtx.sdk.session.ec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Calls;
import host.Ids;
import host.Settings;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;

public class ECGlobalSession {
    public static void begin(String scenesCode, DBRoute route, GlobalSessionType type) {
        ECSession current = DtxContext.getDtxSession();
        if (type == GlobalSessionType.REENTRANT && current != null && scenesCode.equals(current.getScenesCode())) {
            return;
        }
        DtxContext.setDtxSession(new ECSession(scenesCode, "tx" + Ids.next()));
    }

    public static void setAsync(boolean async) {
        session().async = async;
    }

    public static void setBusinessType(String businessType) {
        session().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        session().businessInfo = new ArrayList<>(businessInfo);
    }

    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
        register(cloudId, appId, serviceName, param, branchScenesCode, bizId == null || bizId.isEmpty()
            ? Collections.<String>emptyList() : Collections.singletonList(bizId));
    }

    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> businessInfo) {
        ECSession s = session();
        String cls = (String) Settings.get("services", appId + "." + serviceName);
        Calls.record("ecRegister", "tx", s.txNo, "scene", s.getScenesCode(), "branchScene", branchScenesCode, "async", s.async,
            "service", cloudId + "." + appId + "." + serviceName, "businessInfo", businessInfo, "param", String.valueOf(param),
            "runBy", cls == null ? "recorded only" : cls);
        if (cls == null) {
            return;
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                try {
                    Object service = Settings.instance(cls, Object.class);
                    Method m = doExecute(service.getClass());
                    m.setAccessible(true);
                    m.invoke(service, param, null);
                } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    Calls.record("ecBranchFailed", "tx", s.txNo, "service", serviceName, "error", String.valueOf(cause));
                    TxCheckUtil.addUnfinished(s.txNo, s.businessType == null ? s.getScenesCode() : s.businessType, businessInfo);
                }
            }
        });
    }

    private static ECSession session() {
        ECSession s = DtxContext.getDtxSession();
        if (s == null) {
            throw new IllegalStateException("no EC global session begun");
        }
        return s;
    }

    private static Method doExecute(Class<?> c) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals("doExecute") && m.getParameterCount() == 2) {
                    return m;
                }
            }
        }
        throw new IllegalStateException("no doExecute(param, lastReturn) on " + c.getName());
    }
}
