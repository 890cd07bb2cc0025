package app.holder;

/**
 * A value with a kind code saying what it holds (1 the application context the form engine's
 * helpers use, 2 a shared instance's context, ...). shared is the holder the screens set when they
 * initialise the form engine.
 */
public final class ContextHolder {

    public static volatile ContextHolder shared;

    public final Object value;
    public final int kind;

    public ContextHolder(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}
