package kotlin;

/**
 * Stand-in for the Kotlin runtime's Result, under Java-callable names: a boxed value that is
 * either a success value or a Failure holding its exception.
 */
public final class Result {

    /** The value of a failed result. */
    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    private final Object value;

    private Result(Object value) {
        this.value = value;
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    /**
     * Two boxes of equal values are not equal here, since equals is not overridden, unlike
     * Kotlin's Result, whose equals compares the wrapped values.
     */
    public static Result box_impl(Object value) {
        return new Result(value);
    }

    public Object unbox_impl() {
        return value;
    }

    public static boolean isFailure_impl(Object value) {
        return value instanceof Failure;
    }

    public static Throwable exceptionOrNull_impl(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
