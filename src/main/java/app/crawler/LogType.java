package app.crawler;

/**
 * The kinds of crawl log lines and the domains of the key-value stores.
 */
public enum LogType {
    CDCS, CDE, LOGS, RQTC, SPLC
}
