package support.nullcheck;

public abstract class NullChecks {

    /**
     * Returns the passed {@link Object object}
     * like a regular {@link java.util.Objects#requireNonNull(Object)} does.
     * But you can control a {@link NullPointerException}'s message using
     * {@link String#format(String, Object...)}.
     */
    public static Object checkNotNull(Object object, String errorMessage, Object... errorMessageArgs) {
        if (object == null) {
            // A null args array skips formatting, so the message is used verbatim; calling with no
            // args still passes an empty array and formats.
            throw errorMessageArgs == null ?
                    new NullPointerException(errorMessage) :
                    new NullPointerException(String.format(errorMessage, errorMessageArgs));
        }
        return object;
    }
}
