/*
 * Holds per-search-object sync tuning values: a rel load limit, a join load limit and a context
 * split size. Each getter returns its default of 30000, 300000 or 4 when the stored value is below
 * 1.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

public class SyncParam {

    private int relMaxLoadSize = 30000;
    private int joinMaxLoadSize = 300000;
    private int contextSplitSize = 4;

    public int getRelMaxLoadSize() {
        // A value of 0, as a setter may store, counts as unset here.
        if (relMaxLoadSize < 1) {
            return 30000;
        }
        return relMaxLoadSize;
    }

    public void setRelMaxLoadSize(int relMaxLoadSize) {
        this.relMaxLoadSize = relMaxLoadSize;
    }

    public int getJoinMaxLoadSize() {
        if (joinMaxLoadSize < 1) {
            return 300000;
        }
        return joinMaxLoadSize;
    }

    public void setJoinMaxLoadSize(int joinMaxLoadSize) {
        this.joinMaxLoadSize = joinMaxLoadSize;
    }

    public int getContextSplitSize() {
        if (contextSplitSize < 1) {
            return 4;
        }
        return contextSplitSize;
    }

    public void setContextSplitSize(int contextSplitSize) {
        this.contextSplitSize = contextSplitSize;
    }
}
