// Stand-in for the coroutine builders of kotlinx.coroutines (BuildersKt: async, launch) under the
// one-letter name f that src/main/java/kotlinx/coroutines/e.java calls; hands on to the real
// kotlinx.coroutines. The block gets the coroutine's scope and continuation as ac and b.c.c_2.
package kotlinx.coroutines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class f {
    private f() {
    }

    /** launch(scope, context, start, block). */
    public static bf a(ac scope, b.c.f context, ae start, b.e.a.m<? super ac, ? super b.c.c_2<? super b.l>, ? extends Object> block) {
        return a(scope, context, start, block, 0, null);
    }

    /** launch with default arguments: bit 0 of defaultMask = no context, bit 1 = default start. */
    public static bf a(ac scope, b.c.f context, ae start, b.e.a.m block, int defaultMask, Object marker) {
        return wrap(bf.class, BuildersKt.launch(scope, context(context, defaultMask), start(start, defaultMask), adapt(block)));
    }

    /** async(scope, context, start, block). */
    public static <T> ak<T> b(ac scope, b.c.f context, ae start, b.e.a.m<? super ac, ? super b.c.c_2<? super T>, ? extends Object> block) {
        return b(scope, context, start, block, 0, null);
    }

    /** async with default arguments, as launch. */
    public static ak b(ac scope, b.c.f context, ae start, b.e.a.m block, int defaultMask, Object marker) {
        return wrap(ak.class, BuildersKt.async(scope, context(context, defaultMask), start(start, defaultMask), adapt(block)));
    }

    private static CoroutineContext context(b.c.f context, int defaultMask) {
        return (defaultMask & 1) != 0 || context == null ? EmptyCoroutineContext.INSTANCE : context;
    }

    private static CoroutineStart start(ae start, int defaultMask) {
        return (defaultMask & 2) != 0 || start == null ? CoroutineStart.DEFAULT : CoroutineStart.valueOf(start.name());
    }

    /** The block as the real builders call it: (scope, continuation) handed on as ac and c_2. */
    private static Function2 adapt(b.e.a.m block) {
        return (Function2<CoroutineScope, Continuation, Object>) (scope, continuation) ->
                block.invoke((ac) scope::getCoroutineContext, new b.c.c_2<Object>() {
                    @Override
                    public CoroutineContext getContext() {
                        return continuation.getContext();
                    }

                    @Override
                    public void resumeWith(Object result) {
                        continuation.resumeWith(result);
                    }
                });
    }

    /** A real job (or deferred) seen as its one-letter type; every call goes to the real one. */
    static <T> T wrap(Class<T> type, Object real) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
