// Stand-in for kotlinx.coroutines.CoroutineScope under the one-letter name ac that
// src/main/java/kotlinx/coroutines/e.java uses: every ac is a real scope.
package kotlinx.coroutines;

public interface ac extends CoroutineScope {
}
