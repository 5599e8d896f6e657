package app.crawler;

import java.io.Serializable;

/**
 * A spider node to register or update in the pool: its URL, pool size, rpcAuth key and the info it reports.
 */
public class PoolRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String url;

    private String name;

    private Integer poolSize;

    private String rpcAuth;

    private String version;

    private String project;

    private String key;

    /**
     * id, url, name, poolSize and rpcAuth have no setters. Version, project and key stay null
     * until their setters run.
     */
    public PoolRequest(Long id, String url, String name, Integer poolSize, String rpcAuth) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.poolSize = poolSize;
        this.rpcAuth = rpcAuth;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public Integer getPoolSize() {
        return poolSize;
    }

    public String getRpcAuth() {
        return rpcAuth;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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
}
