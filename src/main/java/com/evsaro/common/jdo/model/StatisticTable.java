package com.evsaro.common.jdo.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A stored statistic of one type.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class StatisticTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the datastore on insert; primaryKey() returns null until the row is stored.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * Indexed so lookups by statistic type do not scan the table.
     */
    @Persistent
    @Index(name = "idx_StatisticTable_statisticType")
    private String statisticType;

    @Override
    public Object primaryKey() {
        return id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatisticType() {
        return statisticType;
    }

    public void setStatisticType(String statisticType) {
        this.statisticType = statisticType;
    }
}
