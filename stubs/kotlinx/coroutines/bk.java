// Stand-in for kotlinx.coroutines.JobKt (the Job(parent) function) under the one-letter name bk
// that src/main/java/kotlinx/coroutines/bj.java calls; hands on to the real kotlinx.coroutines.
package kotlinx.coroutines;

public final class bk {
    private bk() {
    }

    /** Job(parent): a new active job, a child of parent (none when parent is null). */
    public static bf a(bf parent) {
        return f.wrap(bf.class, JobKt.Job(parent));
    }

    /** The default-argument form: bit 0 of defaultMask leaves the parent out. */
    public static bf a(bf parent, int defaultMask, Object marker) {
        return a((defaultMask & 1) != 0 ? null : parent);
    }
}
