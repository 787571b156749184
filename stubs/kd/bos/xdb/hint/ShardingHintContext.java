/* Stand-in for the ERP platform: a sharding hint set for the current thread until closed; one unsharded database here, so it only holds the hint. */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions);
        CURRENT.set(ctx);
        return ctx;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
