/*
 * Scheduled task that triggers label synchronisation to Elasticsearch by last update time.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class LabelSynESTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LabelSynESTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("LabelSynESTask task start==============");
        try {
            // All three arguments are passed as null.
            EsSyncServiceHelper.labelSynESByLastUpdateTime(null, null, null);
            LOGGER.info("LabelSynESTask task over==============");
        } catch (Exception exception) {
            // Failures are logged and not rethrown, so the scheduled run always finishes normally.
            LOGGER.error("LabelSynESTask eror ", exception);
        }
    }
}
