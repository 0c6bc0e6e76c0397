/*
 * Completion listener with success and failure hooks; NO_OP is a shared instance whose methods do
 * nothing, used where the caller supplied no callback.
 */
package io.fabric.sdk.android;

public interface Callback<T> {
    public static final Callback NO_OP = new NoOpCallback();
    void onSuccess();
    void onFailure(Exception exception);
    static final class NoOpCallback implements Callback<Object> {

        @Override
        public final void onFailure(Exception exception) {
        }

        @Override
        public final void onSuccess() {
        }

        private NoOpCallback() {
        }
    }
}
