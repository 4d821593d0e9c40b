// Stand-in for kotlin.coroutines.Continuation under the one-letter name b.c.c_2 that
// src/main/java/kotlinx/coroutines/e.java uses: every b.c.c_2 is a real continuation.
package b.c;

import kotlin.coroutines.Continuation;

public interface c_2<T> extends Continuation<T> {
}
