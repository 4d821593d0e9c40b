/*
 * Runs the two builder calls on e from Java against kotlinx.coroutines. The launch call gets a
 * Tag, and the test expects the block to find that Tag under KEY; the async block's value is
 * awaited and compared. Java cannot call suspend functions directly, so each lambda takes the
 * continuation as its second argument, and runBlocking does the waiting on the test thread.
 */
package kotlinx.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

/** e.launch and e.async run blocks on the real kotlinx.coroutines. */
public class OneLetterBuildersTest {
    /**
     * One static anonymous key: the Tag registers itself under this instance, and get(KEY) inside
     * the block looks it up by this same object.
     */
    private static final CoroutineContext.Key<Tag> KEY = new CoroutineContext.Key<Tag>() {
    };

    private static final class Tag extends AbstractCoroutineContextElement implements aw {
        Tag() {
            super(KEY);
        }
    }

    @Test
    public void launchRunsTheBlockInItsContextAndAsyncGivesTheBlocksResult() throws Exception {
        // A scope with an empty context, written as a lambda because getCoroutineContext is
        // CoroutineScope's only abstract member.
        CoroutineScope scope = () -> EmptyCoroutineContext.INSTANCE;
        Tag tag = new Tag();
        // Carries what the block sees back to the test thread; get with a 5-second limit fails the
        // test instead of hanging.
        CompletableFuture<Object> seen = new CompletableFuture<>();

        Job job = e.launch(scope, tag, CoroutineStart.DEFAULT, (blockScope, continuation) -> {
            seen.complete(blockScope.getCoroutineContext().get(KEY));
            return Unit.INSTANCE;
        });
        assertSame(tag, seen.get(5, TimeUnit.SECONDS));

        // The raw Function2 cast lets a plain lambda stand where the suspend block type is
        // expected; the block returns "opened " + 300, that is "opened 300".
        Deferred<?> deferred = e.async(scope, null, null, (Function2) (blockScope, continuation) -> "opened " + 300, 3, null);
        Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (runScope, continuation) -> deferred.await(continuation));
        assertEquals("opened 300", result);
        // Joining inside runBlocking waits for the launched job, so isCompleted is checked only
        // after it has ended.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (runScope, continuation) -> job.join(continuation));
        assertTrue(job.isCompleted());
    }
}
