package app.crawler;

/**
 * Task names of the schedules: the system tasks and a site's crawl.
 */
public enum TaskType {
    /**
     * The constants' names are the schedules' task names, so renaming one renames the task.
     */
    CRAWL, EVERY_MINS_TASK, PERSISTENT_CACHE, REMOVE_DATA, RETRY_DEPOLY, STATISTIC_INFO
}
