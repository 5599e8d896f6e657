package app.crawler;

/**
 * The counters of a crawl log (per log id) and the other targets that crawl logs count.
 */
public enum LogTarget {
    CD, CDL, CS, CU, DIN, DOUT, ERRS, FD, FE, FURL, IN, LOGS, OUT, PS, RUN
}
