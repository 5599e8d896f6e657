package app.crawler;

import java.util.function.Supplier;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * A pool of reusable objects made by a supplier.
 */
public class ResourcePool<T> extends GenericObjectPool<T> {

    public ResourcePool(final Supplier<T> supplier) {
        super(new BasePooledObjectFactory<T>() {
            @Override
            public T create() {
                return supplier.get();
            }

            @Override
            public PooledObject<T> wrap(T obj) {
                // DefaultPooledObject keeps the per-object state and times the pool needs.
                return new DefaultPooledObject<T>(obj);
            }
        });
    }

    public T acquire() {
        try {
            // With the pool's defaults at most 8 objects are out at once, and a ninth acquire
            // waits until one is released.
            return borrowObject();
        } catch (Exception e) {
            // Borrow failures, the supplier's too, become unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void release(T obj) {
        // Only objects taken by acquire may come back; the pool rejects others.
        returnObject(obj);
    }
}
