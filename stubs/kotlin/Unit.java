package kotlin;

/** Stand-in for the Kotlin runtime's Unit. */
public final class Unit {
    /**
     * toString is not overridden here, unlike Kotlin's Unit, which prints kotlin.Unit.
     */
    public static final Unit INSTANCE = new Unit();

    private Unit() {}
}
