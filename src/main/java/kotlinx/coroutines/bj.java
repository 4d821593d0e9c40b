package kotlinx.coroutines;

/**
 * Static entry points to JobKt.Job(parent); the defaultMask overload leaves the parent out when bit 0
 * is set.
 */
public final class bj {
   public static final Job Job(Job job) {
      return JobKt.Job(job);
   }

   public static Job Job(Job job, int defaultMask, Object marker) {
      return JobKt.Job((defaultMask & 1) != 0 ? null : job);
   }
}
