package io.fabric.sdk.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * A kit's place in the start-up order: the holders it waits for, and its own finished mark.
 */
final class DependencyHolder {
    private final List<DependencyHolder> dependencies = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);

    void addDependency(DependencyHolder dependency) {
        dependencies.add(dependency);
    }

    void markFinished() {
        finished.countDown();
    }

    /** Returns once every dependency has finished; one that finished already counts as met. */
    void await() throws InterruptedException {
        for (DependencyHolder dependency : dependencies) {
            dependency.finished.await();
        }
    }
}
