package com.evsaro.plugin;

import com.evsaro.plugin.bo.FileSavePluginBo;

/**
 * A plugin that saves a file found in a crawled page and returns the URL that replaces the original one.
 */
public interface FileSavePlugin {

    /**
     * The returned URL stands in for bo's URL in the crawled page.
     */
    String execute(FileSavePluginBo bo) throws Exception;
}
