package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When a schedule is due. Its schedule time is "every N minutes" (or hours; a site's interval in minutes, when set,
 * stands for N), "every Day HH:mm", or a date "yyyy-MM-dd HH:mm" that runs once, in the schedules' time zone.
 */
public class ScheduleDueChecker {

    private static final Pattern EVERY = Pattern.compile("every (\\d+) (minutes|hours)");

    private static final Pattern DAILY = Pattern.compile("every Day (\\d{1,2}):(\\d{2})");

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}");

    /**
     * @param currentTime the zone's wall-clock time as a date of this JVM's zone, as {@link ScheduleRunner} builds it
     */
    public boolean isDue(ScheduleBean bean, TimeZone zone, Date currentTime) {
        Calendar local = Calendar.getInstance();
        local.setTime(currentTime);
        Calendar now = Calendar.getInstance(zone);
        now.clear();
        // Wall-clock fields read in the JVM zone are set again in the schedule zone, giving the
        // real instant of that wall time.
        now.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        // Due when the next time is at or before now; a never-run "every N" schedule gives
        // MIN_VALUE and is due at once.
        return nextTime(bean, zone, bean.getLastTime(), now.getTime()) <= now.getTimeInMillis();
    }

    /**
     * The time at which the schedule is next due after its last run (null: never run); Long.MAX_VALUE for never.
     */
    public long nextTime(ScheduleBean bean, TimeZone zone, Date lastRun, Date now) {
        // String.valueOf turns a null schedule time into "null", which matches no pattern and so
        // never runs.
        String time = String.valueOf(bean.getScheduleTime()).trim();
        Matcher matcher = EVERY.matcher(time);
        if (matcher.matches()) {
            // "every 2 hours" gives 120. With a last run at 10:07:42 and 15 minutes, the next time
            // is 10:22:00.
            long minutes = Long.parseLong(matcher.group(1)) * ("hours".equals(matcher.group(2)) ? 60 : 1);
            // A positive site interval replaces N and counts as minutes.
            if (bean.getInterval() > 0) {
                minutes = bean.getInterval();
            }
            // whole minutes, so that a run a few seconds late does not put off the next one by a minute
            return lastRun == null ? Long.MIN_VALUE : lastRun.getTime() / 60000L * 60000L + minutes * 60000L;
        }
        matcher = DAILY.matcher(time);
        if (matcher.matches()) {
            Calendar at = Calendar.getInstance(zone);
            // A never-run daily schedule takes today's HH:mm and is due once that has passed.
            at.setTime(lastRun == null ? now : lastRun);
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
            at.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // A last run at or after that day's HH:mm moves the next time to the following day.
            if (lastRun != null && !at.getTime().after(lastRun)) {
                at.add(Calendar.DATE, 1);
            }
            return at.getTimeInMillis();
        }
        if (DATE.matcher(time).matches()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            format.setTimeZone(zone);
            try {
                Date date = format.parse(time);
                // Runs once: a last run before the date still lets it run, one at or after it
                // never again.
                return lastRun == null || lastRun.before(date) ? date.getTime() : Long.MAX_VALUE;
            } catch (ParseException e) {
                // A date that fails to parse never runs.
                return Long.MAX_VALUE;
            }
        }
        // Any other schedule text never runs.
        return Long.MAX_VALUE;
    }
}
