/*
 * Plain mutable holder of three boolean flags and an int level.
 */
package core;

public final class Options {
    public boolean enabled;
    public int level;
    public boolean locked;
    public boolean visible;
}
