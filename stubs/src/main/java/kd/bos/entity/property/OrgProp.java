// Stand-in for the host platform's organisation property (kd.bos.entity.property.OrgProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrgProp extends BasedataProp {

    private final String orgFunc;

    public OrgProp(String name, String alias, String baseEntityId, IDataEntityProperty refIdProp, String orgFunc) {
        super(name, alias, baseEntityId, refIdProp);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
