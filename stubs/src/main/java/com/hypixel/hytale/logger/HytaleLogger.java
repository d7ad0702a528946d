// Stand-in of the game server API: a logger that prints one line a message, with its level and class.
package com.hypixel.hytale.logger;

public final class HytaleLogger {

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    /** A logger named after the class that asks for it. */
    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    public Api atInfo() {
        return new Api("INFO");
    }

    public Api atWarning() {
        return new Api("WARN");
    }

    public final class Api {
        private final String level;

        private Api(String level) {
            this.level = level;
        }

        public void log(String message) {
            System.out.println("[" + level + "] [" + name + "] " + message);
        }
    }
}
