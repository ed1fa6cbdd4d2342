// Stand-in for the HR base layer's keyword count (kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo):
// a searched keyword and how often it was searched.
package kd.hr.hbp.common.model.smartsearch.searchlog;

public class SearchKeywordCountBo {

    private String keyword;

    private int sCount;

    public SearchKeywordCountBo() {
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getsCount() {
        return sCount;
    }

    public void setsCount(int sCount) {
        this.sCount = sCount;
    }

    @Override
    public String toString() {
        return keyword + "=" + sCount;
    }
}
