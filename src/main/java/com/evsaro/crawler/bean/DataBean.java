package com.evsaro.crawler.bean;

import java.io.Serializable;

/**
 * One crawled value of a data row: the rule's name, the value, and whether it makes the row unique.
 */
public class DataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    /**
     * Defaults to false, so a value counts toward the row's uniqueness only when set explicitly.
     */
    private boolean unique;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
