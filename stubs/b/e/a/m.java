// Stand-in for kotlin.jvm.functions.Function2 under the one-letter name b.e.a.m that
// src/main/java/kotlinx/coroutines/e.java uses for coroutine blocks (scope, continuation).
package b.e.a;

import kotlin.jvm.functions.Function2;

public interface m<P1, P2, R> extends Function2<P1, P2, R> {
}
