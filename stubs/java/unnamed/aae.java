/*
 * Stand-in for Play services' OptionalPendingResult (obfuscated names). The stand-in sign-in
 * answers at once, so it is always done: sx() is the result, and a callback set with a() gets it
 * posted to the main looper.
 */
package unnamed;

public final class aae<R extends aai> {

    private final R result;

    public aae(R result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public R sx() {
        return result;
    }

    public void a(final aaj<? super R> callback) {
        AccountStore.post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
