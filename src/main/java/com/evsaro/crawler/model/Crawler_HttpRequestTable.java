package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;
import com.evsaro.common.datastore.Text;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * An HTTP request profile: encoding, method, headers, user agent and timeout used to fetch a site's pages.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@FetchGroup(name = "serializedField", members = {@Persistent(name = "requestHeaders")})
public class Crawler_HttpRequestTable implements PrimaryKeyed, Serializable {

    // Kept fixed so that instances serialized earlier still deserialize.
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    // The index is not unique, so two request profiles may share a name.
    @Persistent
    @Index(name = "idx_HttpRequest_name")
    private String name;

    @Persistent
    private String encoding;

    @Persistent
    private String method;

    // Null when unset, and unboxing a null into an int throws NullPointerException. This class
    // does not fix the unit.
    @Persistent
    private Integer timeout;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String userAgent;

    // A plain string, neither indexed nor unique.
    @Persistent
    private String uuid;

    // payload and cookie each hold at most 10000 characters.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 10000)
    private String payload;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 10000)
    private String cookie;

    // Stored as one serialized value, so queries cannot filter on its contents. The
    // "serializedField" fetch group names it so that callers can load it through that group.
    @Persistent(serialized = "true")
    private Text requestHeaders;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    // Returns the generated id, so it is null before the object is persisted.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public Text getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Text requestHeaders) {
        this.requestHeaders = requestHeaders;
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
}
