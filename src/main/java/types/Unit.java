/*
 * One shared value behind a private constructor, so it can be compared by identity.
 */
package types;

/**
 * The value of an action that has nothing to return.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
