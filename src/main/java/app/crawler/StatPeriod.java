package app.crawler;

/**
 * The period of a stored statistic: day, month, year, or the active one.
 */
public enum StatPeriod {
    ACTIVE, D, M, Y
}
