package org.xx.armory.commons;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Observer for those objects implemented {@link LifeCycle} interface.
 *
 * @param <T>
 *     the actual object type.
 */
public class LifeCycleObserver<T extends LifeCycle> {
    /**
     * Insertion order is kept, so dumpAll lists objects in the order they were initialized.
     */
    private Set<T> objects = new LinkedHashSet<>();

    /**
     * Observes objects after they've been initialized.
     *
     * @param o
     *     the object.
     */
    public synchronized void afterInitialized(final T o) {
        objects.add(o);
    }

    /**
     * Observes objects before they're being disposed.
     *
     * @param o
     *     the object.
     */
    public synchronized void beforeDisposing(final T o) {
        objects.remove(o);
    }

    /**
     * Dumps all living managed objects.
     *
     * @return list of objects.
     */
    public synchronized List<T> dumpAll() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(objects);
    }
}
