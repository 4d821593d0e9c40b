package kotlinx.coroutines;

/**
 * Adds no members; all of its contract comes from the extended interface.
 */
public interface aw extends b.c.d_2 {
}
