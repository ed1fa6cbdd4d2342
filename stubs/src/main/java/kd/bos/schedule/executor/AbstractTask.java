// Stand-in for the host platform's scheduled-task base class (kd.bos.schedule.executor.AbstractTask): the scheduler
// makes the task with its no-arg constructor and calls execute with the job's context and params.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
