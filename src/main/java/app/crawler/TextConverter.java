package app.crawler;

import com.evsaro.common.datastore.Text;

import org.apache.commons.beanutils.Converter;

/**
 * Reads a long text value of the backup XML.
 */
public class TextConverter implements Converter {

    /**
     * Null stays null. A type other than Text or one of its supertypes throws ClassCastException.
     */
    @Override
    public <T> T convert(Class<T> type, Object value) {
        return value == null ? null : type.cast(new Text(value.toString()));
    }
}
