// Stand-in for the host platform scheduler's object factory: hands out the scheduler's data access object.
package kd.bos.schedule.server;

public class ScheduleObjectFactory {

    private final ScheduleDao scheduleDao = new ScheduleDao();

    public ScheduleDao getScheduleDao() {
        return scheduleDao;
    }
}
