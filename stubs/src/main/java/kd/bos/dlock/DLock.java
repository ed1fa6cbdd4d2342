// Stand-in for the host platform's distributed lock (kd.bos.dlock.DLock): named locks held inside this JVM.
// A name is held by at most one DLock object at a time; unlock by an object that does not hold it does nothing.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        DLock holder = HELD.putIfAbsent(name, this);
        return holder == null || holder == this;
    }

    public void unlock() {
        HELD.remove(name, this);
    }
}
