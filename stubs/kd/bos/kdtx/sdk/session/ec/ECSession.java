/* Stand-in for the ERP platform: an EC global session: its scene code, whether its branches run asynchronously, its
 * business type and info, and the branch services registered in it. */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

public class ECSession {
    private final String scenesCode;
    final String txNo;
    boolean async;
    String businessType;
    List<String> businessInfo = new ArrayList<>();

    ECSession(String scenesCode, String txNo) {
        this.scenesCode = scenesCode;
        this.txNo = txNo;
    }

    public String getScenesCode() {
        return scenesCode;
    }
}
