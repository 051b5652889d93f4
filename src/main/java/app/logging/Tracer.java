/*
 * Tracer's setTag and reset accept calls and do nothing.
 */
package app.logging;

public class Tracer {

    public static void setTag(String tag) {
    }

    public static void reset() {
    }

}
