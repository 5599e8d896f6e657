package app.crawler;

/**
 * The codes of the counters and statistics that the crawler keeps.
 */
public enum StatisticType {
    CB, CD, CDL, CHR, CS, CU, DAU, DFD, DIN, DOUT, ERRS, FD, FE, FILES, FURL, FURLF, IN, OUT, PS
}
