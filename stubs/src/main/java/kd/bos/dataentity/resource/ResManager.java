// Stand-in for the host platform's resource manager (kd.bos.dataentity.resource.ResManager): there are no
// resource bundles, so the given (Chinese) text is the text, filled with the arguments when there are any.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        try {
            return MessageFormat.format(description, args);
        } catch (IllegalArgumentException e) {
            return description;
        }
    }
}
