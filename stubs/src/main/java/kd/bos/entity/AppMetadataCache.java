// Stand-in for the host platform's application cache (kd.bos.entity.AppMetadataCache): applications are the rows of
// entity bos_devportal_bizapp (id, number, name).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AppMetadataCache {

    private static final String APP_ENTITY = "bos_devportal_bizapp";

    /**
     * The app with this number, or null.
     */
    public static AppInfo getAppInfoByNumber(String number) {
        DynamicObject app = new HRBaseServiceHelper(APP_ENTITY)
                .queryOne("id", new QFilter[]{new QFilter("number", "=", number)});
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
