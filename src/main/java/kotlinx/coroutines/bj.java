package kotlinx.coroutines;

/**
 * Static entry points that pass their arguments to bk unchanged.
 */
public final class bj {
   public static final bf a(bf job) {
      return bk.a(job);
   }

   public static bf a(bf job, int defaultMask, Object marker) {
      return bk.a(job, defaultMask, marker);
   }
}
