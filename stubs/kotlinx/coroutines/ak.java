// Stand-in for kotlinx.coroutines.Deferred under the one-letter name ak that
// src/main/java/kotlinx/coroutines/e.java uses: every ak is a real deferred (and a bf job).
package kotlinx.coroutines;

public interface ak<T> extends Deferred<T>, bf {
}
