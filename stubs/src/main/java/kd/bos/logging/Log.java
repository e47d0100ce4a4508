// Stand-in for the host platform: a logger writing to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Arguments are appended as a list, never substituted into the message.
     */
    public void info(String message, Object... args) {
        System.err.println("INFO " + name + " " + message + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }

    public void error(Throwable error) {
        System.err.println("ERROR " + name + " " + error);
    }

    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + " " + message + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }
}
