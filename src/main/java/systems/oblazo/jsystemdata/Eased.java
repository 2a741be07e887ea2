package systems.oblazo.jsystemdata;

/**
 * Tiny eased scalar for the panels that animate their meters between samples.
 *
 * Instead of storing "the sample" and drawing it raw, the panel stores a
 * <em>target</em> ({@link #target}) and every frame approaches it
 * ({@link #tick}) exponentially at a per-quantity {@code rate}, so the motion
 * is decoupled from the data interval.
 *
 * <p><b>NaN is a value</b> ("can't measure"): when the target goes NaN the
 * current value snaps to it.
 */
final class Eased {
    private double current;
    private double target;

    Eased() { this(0); }

    /**
     * current and target start equal, so nothing moves until a new target is set.
     */
    Eased(double initial) { current = target = initial; }

    /** Set the sample we're now approaching (NaN = unmeasurable: snap). */
    void target(double t) { target = t; }

    double target() { return target; }

    /**
     * Advance one frame: ease {@code current} toward {@code target} by an
     * exponential approach: {@code current += (target - current) * (1 - e^{-dt*rate})}.
     *
     * @param dt   frame step in seconds.
     * @param rate approach rate (≈ 1/time-constant).
     */
    void tick(double dt, double rate) {
        // The NaN check comes first so an unmeasurable target always wins over easing.
        if (Double.isNaN(target)) { current = Double.NaN; return; }   // unmeasurable: snap
        // Recovers from a NaN or infinite current by jumping to the new finite target.
        if (Double.isNaN(current) || Double.isInfinite(current)) { current = target; return; }
        double diff = target - current;
        // Finishes the approach, since an exponential ease never reaches the target exactly.
        if (Math.abs(diff) < 1e-4) { current = target; return; }

        // For example, dt = 1/60 and rate 8 close about 12.5% of the remaining gap each frame.
        current += diff * (1 - Math.exp(-dt * rate));
    }

    /** Jump straight to the target. */
    void snap() { current = target; }

    /** The eased value to draw this frame ({@code NaN} = unmeasurable). */
    double value() { return current; }
}
