// Stand-in for kotlinx.coroutines.Dispatchers under the one-letter name `as` that the app's Kotlin
// code imports: a() is the dispatcher for the blocking work its callers do off the main thread
// (contacts query, local store, backend calls), the real Dispatchers.IO.
package kotlinx.coroutines;

public final class as {
    private as() {
    }

    public static CoroutineDispatcher a() {
        return Dispatchers.getIO();
    }
}
