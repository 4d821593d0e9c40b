// Stand-in for kotlinx.coroutines.Job under the one-letter name bf that
// src/main/java/kotlinx/coroutines/bj.java and e.java use: every bf is a real job.
package kotlinx.coroutines;

public interface bf extends Job {
}
