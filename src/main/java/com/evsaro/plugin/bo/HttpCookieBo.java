package com.evsaro.plugin.bo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A cookie of a crawl session. Two cookies are the same cookie when name, domain and path match.
 */
public class HttpCookieBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String domain;
    private String path;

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

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * value is left out, so a cookie with a new value equals the old one and can take its place in
     * a set or map. Null fields compare as equal.
     */
    @Override
    public boolean equals(Object o) {
        // Also false for null.
        if (!(o instanceof HttpCookieBo)) {
            return false;
        }
        HttpCookieBo other = (HttpCookieBo) o;
        return Objects.equals(name, other.name) && Objects.equals(domain, other.domain)
                && Objects.equals(path, other.path);
    }

    /**
     * Hashes exactly the fields equals compares, so equal cookies always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, domain, path);
    }
}
