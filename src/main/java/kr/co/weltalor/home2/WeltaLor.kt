package kr.co.weltalor.home2

import com.google.firebase.firestore.util.CustomClassMapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

fun Any.toMap(): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    var map = CustomClassMapper.convertToPlainJavaTypes(this) as HashMap<String, Any?>

    // Converts nested maps recursively and drops entries whose value is null
    fun normalizeMap(map: HashMap<String, Any?>): HashMap<String, Any?> {
        // Replacing a value under an existing key is not a structural change, so it does not break
        // this iteration. Nested maps must be HashMap instances for the cast to hold.
        for (entry in map.entries) {
            if (entry.value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                map[entry.key] = normalizeMap(entry.value as HashMap<String, Any?>)
            }
        }
        // filterValues returns a LinkedHashMap, a subclass of HashMap, so this cast holds and
        // insertion order is kept.
        return map.filterValues { it != null } as HashMap<String, Any?>
    }

    map = normalizeMap(map)

    return map
}

fun <T:Any> Any?.castTo(clazz: Class<T>): T? {
    // A null receiver returns null without calling the mapper.
    return if (this != null) CustomClassMapper.convertToCustomClass(this, clazz) else null
}

// Launches a job on the given dispatcher that runs the block asynchronously and waits for its result
fun <T> Any.launchAsync(dispatcher: CoroutineDispatcher = Dispatchers.Main,
                        block: suspend () -> T): Job {
    // Each call creates a new scope tied to no lifecycle, so only the returned Job can cancel the
    // work.
    val mainScope = CoroutineScope(dispatcher)
    return mainScope.launch { async { block() }.await() }
}

// The form the screens call: launchAsync(this) {}, launchAsync(this, dispatcher) {} or
// launchAsync(this, context = dispatcher) {}.
@JvmName("launchAsyncWith")
fun <T> launchAsync(owner: Any, context: CoroutineDispatcher = Dispatchers.Main,
                    block: suspend () -> T): Job = owner.launchAsync(context, block)

// Fragment.requireView() came after support-fragment 28: the view, or an error before onCreateView.
fun android.support.v4.app.Fragment.requireView(): android.view.View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
