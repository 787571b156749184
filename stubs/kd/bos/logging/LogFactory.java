/* Stand-in for the ERP platform: loggers that write to standard error; info and debug only when host.log=debug. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return getLog(c.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // Unlike a configured platform logger, the level comes only from host.log, read once
            // when the logger is made.
            private final boolean verbose = "debug".equals(System.getProperty("host.log"));

            private void out(String level, String msg, Object[] args, Throwable t) {
                if (!verbose && ("INFO".equals(level) || "DEBUG".equals(level))) {
                    return;
                }
                StringBuilder s = new StringBuilder(level).append(' ').append(name).append(": ").append(msg);
                if (args != null) {
                    for (Object a : args) {
                        if (a instanceof Throwable) {
                            t = (Throwable) a;
                        } else {
                            int at = s.indexOf("{}");
                            if (at >= 0) {
                                s.replace(at, at + 2, String.valueOf(a));
                            } else {
                                s.append(' ').append(a);
                            }
                        }
                    }
                }
                System.err.println(s);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg, Object... args) {
                out("INFO", msg, args, null);
            }

            public void debug(String msg, Object... args) {
                out("DEBUG", msg, args, null);
            }

            public void warn(String msg, Object... args) {
                out("WARN", msg, args, null);
            }

            public void warn(String msg, Throwable t) {
                out("WARN", msg, null, t);
            }

            public void error(String msg, Object... args) {
                out("ERROR", msg, args, null);
            }

            public void error(String msg, Throwable t) {
                out("ERROR", msg, null, t);
            }

            public void error(Throwable t) {
                out("ERROR", String.valueOf(t), null, t);
            }

            public boolean isDebugEnabled() {
                return verbose;
            }
        };
    }
}
