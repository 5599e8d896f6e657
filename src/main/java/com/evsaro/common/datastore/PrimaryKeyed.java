package com.evsaro.common.datastore;

/**
 * An entity with an application-assigned primary key.
 */
public interface PrimaryKeyed extends PersistentEntity {
}
