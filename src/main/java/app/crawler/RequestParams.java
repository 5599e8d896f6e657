/*
 * Holds one crawl request's id, URL, headers, rate, key and a string parameter map. The builder
 * writes straight into the instance made in builder(), and getExtra hands out the parameter map.
 */
package app.crawler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 任務執行單元.
 */
public final class RequestParams extends PoolEntryBase {

    private static final long serialVersionUID = -8139022076982091661L;

    /**
     * Stays null until setParams or putParam runs. setParams keeps the caller's map as given,
     * without wrapping or copying it.
     */
    private Map<String, String> params;

    /**
     * 建立任務執行單元建立物件.
     *
     * @return 執行單元建立物件
     */
    public static RequestParams.Builder builder() {
        // Builder is an inner class, so it needs an enclosing RequestParams. The target itself
        // serves as that enclosing instance and is also passed in as the object to fill.
        RequestParams rp = new RequestParams();
        return rp.new Builder(rp);
    }

    /**
     * 任務執行單元建立類別.
     */
    public class Builder {

        private RequestParams rp;

        public Builder(RequestParams rp) {
            this.rp = rp;
        }

        public RequestParams.Builder setId(Long id) {
            this.rp.setId(id);
            return this;
        }

        public RequestParams.Builder setUrl(String url) {
            this.rp.setUrl(url);
            return this;
        }

        public RequestParams.Builder setHeaders(Map<String, String> headers) {
            this.rp.setHeaders(headers);
            return this;
        }

        public RequestParams.Builder setRate(String rate) {
            this.rp.setRate(rate);
            return this;
        }

        public RequestParams.Builder setKey(String key) {
            this.rp.setKey(key);
            return this;
        }

        /**
         * Stores the constant's declared name, so a constant FOO gives the key "FOO". A null enum
         * throws NullPointerException.
         */
        public RequestParams.Builder setKey(Enum<?> key) {
            this.rp.setKey(key.name());
            return this;
        }

        public RequestParams.Builder setParams(Map<String, String> params) {
            this.rp.setParams(params);
            return this;
        }

        /**
         * Returns the same object on every call, so setter calls made after build still change it.
         */
        public RequestParams build() {
            return rp;
        }

    }

    private void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParamMap() {
        return params;
    }

    public void putParam(String key, String value) {
        // Creates a synchronized map only when none exists yet. A map given through setParams is
        // used as it is.
        if (params == null) {
            params = Collections.synchronizedMap(new HashMap<>());
        }
        params.put(key, value);
    }

    @Override
    public Object getExtra() {
        // Can return null when no parameter was ever set.
        return getParamMap();
    }

}
