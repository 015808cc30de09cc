/*
 * Declares the callbacks a keyed pool uses to make, activate, validate, passivate and destroy
 * instances, each tied to its key. The DestroyMode variant ignores the mode and forwards to the
 * two-argument destroyObject.
 */
package net.ixlanor.quickchat.pool2;

import org.apache.commons.pool2.DestroyMode;
import org.apache.commons.pool2.PooledObject;

public interface KeyedPooledObjectFactory<K, V> {
    void activateObject(K key, PooledObject<V> pooledObject) throws Exception;

    void destroyObject(K key, PooledObject<V> pooledObject) throws Exception;

    default void destroyObject(K key, PooledObject<V> p, DestroyMode destroyMode) throws Exception {
        this.destroyObject(key, p);
    }

    PooledObject<V> makeObject(K key) throws Exception;

    void passivateObject(K key, PooledObject<V> pooledObject) throws Exception;

    boolean validateObject(K key, PooledObject<V> pooledObject);
}
