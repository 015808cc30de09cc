/*
 * Declares the lifecycle callbacks an unkeyed pool uses to make, activate, validate, passivate and
 * destroy instances. The DestroyMode variant of destroyObject drops the mode and delegates to the
 * single-argument form.
 */
package net.ixlanor.quickchat.pool2;

import org.apache.commons.pool2.DestroyMode;
import org.apache.commons.pool2.PooledObject;

public interface PooledObjectFactory<T> {
    void activateObject(PooledObject<T> pooledObject) throws Exception;

    void destroyObject(PooledObject<T> pooledObject) throws Exception;

    default void destroyObject(PooledObject<T> p, DestroyMode destroyMode) throws Exception {
        this.destroyObject(p);
    }

    PooledObject<T> makeObject() throws Exception;

    void passivateObject(PooledObject<T> pooledObject) throws Exception;

    boolean validateObject(PooledObject<T> pooledObject);
}
