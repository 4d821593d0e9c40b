package kotlinx.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

public final class e {
   /**
    * Returns a Deferred typed by the block's result; the launch overloads return a Job and take
    * blocks yielding Unit.
    */
   public static final <T> Deferred<T> async(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
      return BuildersKt.async(scope, context, start, block);
   }

   /**
    * The defaultMask overloads use the defaults of the Kotlin calls: bit 0 leaves out the context,
    * bit 1 the start.
    */
   public static Deferred async(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int defaultMask, Object marker) {
      return BuildersKt.async(scope, context(context, defaultMask), start(start, defaultMask), block);
   }

   public static final Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
      return BuildersKt.launch(scope, context, start, block);
   }

   public static Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int defaultMask, Object marker) {
      return BuildersKt.launch(scope, context(context, defaultMask), start(start, defaultMask), block);
   }

   private static CoroutineContext context(CoroutineContext context, int defaultMask) {
      return (defaultMask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context;
   }

   private static CoroutineStart start(CoroutineStart start, int defaultMask) {
      return (defaultMask & 2) != 0 ? CoroutineStart.DEFAULT : start;
   }
}
