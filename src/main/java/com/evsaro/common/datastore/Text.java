package com.evsaro.common.datastore;

import java.io.Serializable;

/**
 * A long text value stored as a serialized field.
 */
public class Text implements Serializable {

    /**
     * Stored fields hold serialized Texts, so changing this makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String value;

    public Text() {
    }

    public Text(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
