// Stand-in for kotlin.Unit under the one-letter name b.l that src/main/java/kotlinx/coroutines/e.java
// uses as the result type of launched blocks: the one unit value.
package b;

public final class l {
    public static final l a = new l();

    private l() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
