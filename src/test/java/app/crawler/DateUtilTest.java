package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    private static Date at(String datetime) throws Exception {
        return DateUtil.parseDateTime(datetime);
    }

    @Test
    void formatsInZoneAndReformatsAfternoonHours() throws Exception {
        assertEquals("1970-01-01 08:00",
                DateUtil.formatDateInZone(new Date(0), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8")));
        assertEquals(at("2024-03-05 15:30:00"), DateUtil.reformatDate(at("2024-03-05 15:30:45"), "yyyy-MM-dd HH:mm"));
        assertEquals(at("2024-03-05 00:00:00"), DateUtil.reparseWithPattern(at("2024-03-05 15:30:45"), "yyyyMMdd"));
    }
}
