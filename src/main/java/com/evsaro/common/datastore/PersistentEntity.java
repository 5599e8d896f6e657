package com.evsaro.common.datastore;

/**
 * An entity stored by the datastore, identified by its primary key.
 */
public interface PersistentEntity {

    /**
     * For datastore-generated ids this is null until the entity is stored.
     */
    Object primaryKey();
}
