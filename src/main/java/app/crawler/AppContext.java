package app.crawler;

import java.net.Proxy;
import java.util.Map;

public interface AppContext extends ScheduleHost {

    Map<String, Object> getServiceMap();

    int getRetryCount();

    int getTimeout();

    int getThreadCount();

    int getBatchSize();

    void setDebug(boolean debug);

    String getSpiderName();

    void setRpcAuth(String rpcAuth);

    String getRpcAuth();

    Proxy getProxy();

    void setProxy(Proxy proxy);

    void setCrawlQueue(CrawlQueue crawlQueue);

    TaskQueueConfig getTaskConfig();

    void setTaskConfig(TaskQueueConfig taskConfig);

    MessageQueue getMessageQueue();

    QueueManager getQueueManager();

}
