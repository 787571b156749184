/* Stand-in for the ERP platform: the distributed-transaction session of the current request (per run), or null. */
package kd.bos.kdtx.sdk.context;

import host.Settings;
import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxContext {
    public static ECSession getDtxSession() {
        return session()[0];
    }

    public static void setDtxSession(ECSession s) {
        session()[0] = s;
    }

    private static ECSession[] session() {
        return Settings.state("dtxSession", () -> new ECSession[1]);
    }
}
