// Stand-in for the host platform's DTS destination types (kd.bos.dts.enmu.DtsDestTypeEnum); getCode() is the
// value stored in t_dts_datasyncconfig.fdestinationtype.
package kd.bos.dts.enmu;

public enum DtsDestTypeEnum {
    FULLTEXT("fulltext");

    private final String code;

    DtsDestTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
