/*
 * Marker interface for an element of a Kotlin coroutine context.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public interface aw extends CoroutineContext.Element {
}
