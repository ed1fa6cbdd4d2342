// Stand-in for the host platform's business-app service (kd.bos.servicehelper.devportal.BizAppServiceHelp): the app
// of a form is the bizappid of its bos_entityobject row (filled from the schema files' "app").
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.orm.EntityStore;
import kd.bos.entity.EntityMetadataCache;

public class BizAppServiceHelp {

    /** The app id of the form (entity) with this number, or null when the form or its app is unknown. */
    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject entityObject =
                EntityStore.loadByPk(EntityMetadataCache.getDataEntityType("bos_entityobject"), formNumber);
        if (entityObject == null) {
            return null;
        }
        Object appId = entityObject.get("bizappid_id");
        return appId == null ? null : appId.toString();
    }
}
