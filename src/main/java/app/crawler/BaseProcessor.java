package app.crawler;

/**
 * Base class of the steps of the extraction-processor chain.
 */
public abstract class BaseProcessor {
}
