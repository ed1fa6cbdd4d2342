// Stand-in for the host platform's reference-object cache switch (kd.bos.orm.datamanager.
// CachedLoadReferenceObjectManager): the ORM stand-in keeps no cache of referenced basedata and always loads it
// fresh, so the switch has nothing to turn off.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    public static void disableRefBasedataCache(boolean disable) {
    }
}
