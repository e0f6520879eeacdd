/*
 * Routes log calls through a static dispatcher to each Tree in a volatile array. Each Tree formats
 * the message and passes it, with its per-thread tag, to its own output method. The static log
 * methods forward to the dispatcher, which reads the array once per call and loops over that
 * snapshot; with the initial empty array nothing is written.
 */
package logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class Log2
{
  private static final Tree[] noTrees = new Tree[0];
  private static final List<Tree> trees = new ArrayList<Tree>();

    public static void log(String mes, Object... params) {
        CustomTree.log(mes, params);
    }

    public static void log(Throwable ex) {
        CustomTree.log(ex);
    }

    /**
     * Volatile so a newly assigned array is seen by all threads; each dispatch copies the
     * reference into a local first, so one loop runs over a single array even if the field changes
     * mid-call.
     */
    volatile static Tree[] forest = noTrees;

    // Dispatches every call to all trees in the forest.
    private static final Tree CustomTree = new Tree()
    {
        @Override
        protected final void output(String tag, String message) {
            // Never reached through this dispatcher, since both log methods are overridden and
            // neither calls output.
            throw new AssertionError("Missing override for log method.");
        }

        @Override
        public final void log(String message, Object... params) {
            Tree[] forest = Log2.forest;
            for (Tree tree : forest) {
                tree.log(message, params);
            }
        }

        @Override
        public final void log(Throwable t) {
            Tree[] forest = Log2.forest;
            for (Tree tree : forest) {
                tree.log(t);
            }
        }
    };

    public static abstract class Tree {
        final ThreadLocal<String> tag = new ThreadLocal<>();

        // Builds the message and hands it, with the tag, to the output hook.
        private void logInternal(Throwable t, String message, Object... params) {
            String tag = takeTag();
            // An empty message counts as absent, so empty text with no throwable logs nothing, and
            // with a throwable logs only its stack trace.
            if (message != null && message.length() == 0) {
                message = null;
            }
            if ((message == null) && (t == null)) {
                return;
            }
            if (message == null) {
                message = stackTraceOf(t);
            } else {
                // Formatting runs only when arguments are given, so a message holding a stray
                // percent sign and no arguments passes through unchanged.
                if (params != null && params.length > 0) {
                    message = String.format(message, params);
                }
                if (t != null) {
                    message = message + "\n" + stackTraceOf(t);
                }
            }
            output(tag, message);
        }

        /**
         * Reads and clears this thread's tag, so a tag set before one call applies to that call
         * only; with none set, the tag is null.
         */
        private String takeTag() {
            String tag = this.tag.get();
            if (tag != null) {
                this.tag.remove();
            }
            return tag;
        }

        private static String stackTraceOf(Throwable t) {
            StringWriter sw = new StringWriter(256);
            PrintWriter pw = new PrintWriter(sw, false);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }

        protected abstract void output(String tag, String message);

        public void log(String mes, Object... param) {
            logInternal(null, mes, param);
        }

        public void log(Throwable ex) {
            // The null argument makes params null, which logInternal accepts because message is
            // also null and only the stack trace is used.
            logInternal(ex, null);
        }
    }
}
