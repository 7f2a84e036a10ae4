/*
 * Stand-in for the publisher's start-up loader (not rebuilt here); there is nothing to load.
 */
package lakoo;

public final class Loader {
    public static void load() {
    }
}
