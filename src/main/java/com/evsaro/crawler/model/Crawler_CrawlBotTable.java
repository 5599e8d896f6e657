package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A spider (crawl bot) registered with this server: its URL, pool size (rate) and state.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // Lookups by url and by status each have an index of their own.
    @Index(name = "idx_CrawlBot_url", members = {"url"}),
    @Index(name = "idx_CrawlBot_status", members = {"status"})
})
public class Crawler_CrawlBotTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    // The column holds URLs of up to 3000 characters.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String url;

    // The pool size; a wrapper type, so it may be null.
    @Persistent
    private Integer rate;

    @Persistent
    private String name;

    @Persistent
    private String rpcAuth;

    @Persistent
    private String ver;

    @Persistent
    private String project;

    @Persistent
    private String key;

    // A Boolean, so null is a third state distinct from false.
    @Persistent
    private Boolean isSpiderPool;

    @Persistent
    private String status;

    @Persistent
    private String remark;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    // Needed because the second constructor removes Java's implicit no-argument one, and JDO
    // builds instances with it.
    public Crawler_CrawlBotTable() {
    }

    // Sets only these five fields; all others stay null until their setters run.
    public Crawler_CrawlBotTable(Long id, String url, Integer rate, String name, String rpcAuth) {
        this.id = id;
        this.url = url;
        this.rate = rate;
        this.name = name;
        this.rpcAuth = rpcAuth;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRpcAuth() {
        return rpcAuth;
    }

    public void setRpcAuth(String rpcAuth) {
        this.rpcAuth = rpcAuth;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getIsSpiderPool() {
        return isSpiderPool;
    }

    public void setIsSpiderPool(Boolean isSpiderPool) {
        this.isSpiderPool = isSpiderPool;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    // Null until the datastore assigns the id on insert.
    @Override
    public Object primaryKey() {
        return id;
    }
}
