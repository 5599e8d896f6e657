/*
 * Answers a remote caller with this crawler's identity, stores pushed configuration entries and
 * clears the owner binding. syncConfig first compares the caller's rpcAuth token with the local
 * one and only then stores the remaining params. If a different owner is already bound locally,
 * the owner and public key are dropped from the params first, so that binding cannot be replaced.
 * getClientInfo and syncConfig return the same five-entry reply, but getClientInfo reads the
 * version through VersionReader while syncConfig reads it from the config store.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * 爬虫端版本信息获取服务
 */
public final class ClientInfoService implements ClientService {

    private AppContext app;

    public ClientInfoService(AppContext app) {
        this.app = app;
    }

    @Override
    public Map<String, String> getClientInfo(Map<String, String> params) {
        // Stays null when readVersion throws ConfigException, so the reply then carries a null
        // "version" instead of failing.
        String version = null;
        VersionReader reader = new VersionReader(app);
        try {
            version = reader.readVersion();
        } catch (ConfigException e1) {
            ErrorLogger.logException(e1);
        }

        // A "code" of "1" marks success; syncConfig builds a reply with the same keys.
        Map<String, String> map = new HashMap<String, String>(5);
        map.put("code", "1");
        map.put("version", version);
        // The digest is recomputed from the jar file at this relative path on every call.
        map.put("hex", Hashes.fileDigestHex("lib/soso-crawler-core.jar"));
        map.put("project", "CRAWLER");
        map.put("key", app.getSystemConfig().getProperty("system.property.id"));
        return map;
    }

    @Override
    public void putConfig(String key, String value) {
        app.getConfigStore().putConfig(key, value);
    }

    @Override
    public boolean handleOwnerChange(String key) {
        String keyLocal = app.getSystemConfig().getProperty("system.property.owner");
        // key must be non-null or equals throws; when no owner is set locally nothing matches and
        // nothing is removed.
        if (key.equals(keyLocal)) {
            // Both entries are removed from the persistent store and the in-memory system config,
            // so the two stay consistent.
            ConfigStore configStore = app.getConfigStore();
            configStore.removeConfig("system.property.owner");
            configStore.removeConfig("system.property.publickey");

            app.getSystemConfig().removeProperty("system.property.owner");
            app.getSystemConfig().removeProperty("system.property.publickey");
        }
        // Returns true whether or not the key matched.
        return true;
    }

    @Override
    public Map<String, String> syncConfig(Map<String, String> params) {
        // 爬虫端同步配置信息
        String version = app.getConfigStore().getConfig("system.property.version");
        String owner = params.get("system.property.owner");
        String rpcAuth = params.get("rpcAuth");

        String localRpcAuth = app.getRpcAuth();
        // Rejects when the local token is missing or empty, or differs from the caller's; for
        // example local "abc" against incoming "abd" returns only code "-1" and stores nothing.
        if (localRpcAuth == null || "".equals(localRpcAuth) || !localRpcAuth.equals(rpcAuth)) {
            Map<String, String> map = new HashMap<String, String>(5);
            map.put("code", "-1");
            return map;
        }

        // The token is taken out of params so putConfigs does not persist it.
        params.remove("rpcAuth");

        // 如果爬虫绑定状态已经是绑定状态,则不允许修改管理页用户
        String localOwner = app.getSystemConfig().getProperty("system.property.owner");
        // For example, with local owner "u1" and incoming "u2" the owner and public key are
        // dropped but other keys are still saved; a matching or unset local owner lets them
        // through.
        if (localOwner != null && !"".equals(localOwner) && !localOwner.equals(owner)) {
            params.remove("system.property.owner");
            params.remove("system.property.publickey");
        }

        // Writes only to the config store; unlike handleOwnerChange, the in-memory system config
        // is not updated here.
        app.getConfigStore().putConfigs(params);

        Map<String, String> map = new HashMap<String, String>(5);
        map.put("code", "1");
        // The version was read before putConfigs, so a version pushed in params is not reflected
        // in this reply.
        map.put("version", version);
        map.put("hex", Hashes.fileDigestHex("lib/soso-crawler-core.jar"));
        map.put("project", "CRAWLER");
        map.put("key", app.getSystemConfig().getProperty("system.property.id"));
        return map;
    }

}
