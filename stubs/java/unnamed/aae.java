/*
 * Stand-in for Play services' OptionalPendingResult (obfuscated names): OptionalResult, with sx()
 * as its result and a() to set a callback that gets it posted to the main looper.
 */
package unnamed;

public final class aae<R extends aai> extends OptionalResult<R> {

    public aae(R result) {
        super(result);
    }

    public R sx() {
        return get();
    }

    public void a(final aaj<? super R> callback) {
        AccountStore.post(new Runnable() {
            @Override
            public void run() {
                callback.a(get());
            }
        });
    }
}
