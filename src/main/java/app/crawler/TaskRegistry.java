package app.crawler;

/**
 * Tasks by the task name of their schedules, and the run of the schedules that are due.
 */
public interface TaskRegistry {

    /**
     * Registers a task under an enum key; putTask registers it under a plain name.
     */
    void addTask(Enum<?> key, ScheduleTask task);

    void putTask(String name, ScheduleTask task);

    ScheduleTask getTask(String name);

    void runTasks();
}
