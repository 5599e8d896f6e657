package com.evsaro.plugin.bo;

import java.util.Map;

/**
 * What a file-save plugin gets: its settings, the URL of the file, and the recorder of the download.
 */
public class FileSavePluginBo {

    private final Map<String, String> params;
    private final String url;
    private final Object recorder;

    /**
     * The map and recorder are kept as given, not copied. The plugin casts recorder to whatever
     * type it expects.
     */
    public FileSavePluginBo(Map<String, String> params, String url, Object recorder) {
        this.params = params;
        this.url = url;
        this.recorder = recorder;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public Object getRecorder() {
        return recorder;
    }
}
