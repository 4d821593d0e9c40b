// Stand-in for kotlin.coroutines.CoroutineContext under the one-letter name b.c.f that
// src/main/java/kotlinx/coroutines/e.java uses: every b.c.f is a real coroutine context.
package b.c;

import kotlin.coroutines.CoroutineContext;

public interface f extends CoroutineContext {
}
