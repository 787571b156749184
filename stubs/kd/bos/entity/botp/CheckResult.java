/* Stand-in for the ERP platform: the outcome of checking a condition: passed, or the messages of what is wrong. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
    private final List<String> messages = new ArrayList<>();

    public boolean isPass() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }
}
