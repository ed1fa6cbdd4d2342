// Stand-in for the HR base layer's organisation helper (kd.hr.hbp.business.util.OrgServiceUtil): the id of the root
// of the HR organisation tree, a setting of this machine.
package kd.hr.hbp.business.util;

public class OrgServiceUtil {

    /** System property holding the root HR organisation id; 1 (the default request context's org) when unset. */
    public static final String ROOT_ORG_PROPERTY = "hr.rootorg.id";

    private OrgServiceUtil() {
    }

    public static long getHRRootOrgId() {
        return Long.getLong(ROOT_ORG_PROPERTY, 1L);
    }
}
