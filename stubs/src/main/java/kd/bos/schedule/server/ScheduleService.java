// Stand-in for the host platform's scheduler service (kd.bos.schedule.server.ScheduleService): gives access to the
// scheduler's storage through its object factory.
package kd.bos.schedule.server;

public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ScheduleObjectFactory objectFactory = new ScheduleObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ScheduleObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
