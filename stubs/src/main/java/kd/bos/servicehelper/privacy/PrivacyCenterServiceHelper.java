// Stand-in for the host platform's privacy-center service (kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper):
// a field is encrypted when its schema marks it so ("encrypt": true).
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PrivacyCenterServiceHelper {

    public static boolean isEncryptField(IDataEntityProperty property) {
        return property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isEncrypt();
    }
}
