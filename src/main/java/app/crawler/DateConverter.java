package app.crawler;

import java.util.Date;

import org.apache.commons.beanutils.Converter;

/**
 * Reads a date of the backup XML: its epoch milliseconds.
 */
public class DateConverter implements Converter {

    @Override
    public <T> T convert(Class<T> type, Object value) {
        // Null stays null; any other value must be decimal epoch milliseconds, or Long.parseLong
        // throws.
        return value == null ? null : type.cast(new Date(Long.parseLong(value.toString())));
    }
}
