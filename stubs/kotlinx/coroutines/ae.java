// Stand-in for kotlinx.coroutines.CoroutineStart under the one-letter name ae that
// src/main/java/kotlinx/coroutines/e.java uses; f hands each mode on as the real one of that name.
package kotlinx.coroutines;

public enum ae {
    DEFAULT, LAZY, ATOMIC, UNDISPATCHED
}
