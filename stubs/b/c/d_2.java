// Stand-in for kotlin.coroutines.CoroutineContext.Element under the one-letter name b.c.d_2 that
// src/main/java/kotlinx/coroutines/aw.java extends: a context element, itself a context.
package b.c;

import kotlin.coroutines.CoroutineContext;

public interface d_2 extends f, CoroutineContext.Element {
}
