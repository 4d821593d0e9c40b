package kotlinx.coroutines;

public final class e {
   /**
    * Returns an ak typed by the block's result; the b overloads return bf and take blocks yielding
    * b.l.
    */
   public static final <T> ak<T> a(ac scope, b.c.f context, ae start, b.e.a.m<? super ac, ? super b.c.c_2<? super T>, ? extends Object> block) {
      return f.b(scope, context, start, block);
   }

   /**
    * The defaultMask and marker overloads forward both values to f unchanged.
    */
   public static ak a(ac scope, b.c.f context, ae start, b.e.a.m block, int defaultMask, Object marker) {
      return f.b(scope, context, start, block, defaultMask, marker);
   }

   public static final bf b(ac scope, b.c.f context, ae start, b.e.a.m<? super ac, ? super b.c.c_2<? super b.l>, ? extends Object> block) {
      return f.a(scope, context, start, block);
   }

   public static bf b(ac scope, b.c.f context, ae start, b.e.a.m block, int defaultMask, Object marker) {
      return f.a(scope, context, start, block, defaultMask, marker);
   }
}
