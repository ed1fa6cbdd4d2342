// Stand-in for the host platform's DTS config record (kd.bos.dts.configoperator.DtsConfigOperatorInfo): which
// entity and fields to send to which destination, for which business type, region and mapping rule.
package kd.bos.dts.configoperator;

import kd.bos.dts.enmu.DtsDestTypeEnum;

public class DtsConfigOperatorInfo {

    private String entityNumber;
    private String[] entityFields;
    private DtsDestTypeEnum dtsDestType;
    private String region;
    private String businessType;
    private String mappingRule;
    private String enable;
    private String timingSequence;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String[] getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(String[] entityFields) {
        this.entityFields = entityFields;
    }

    public DtsDestTypeEnum getDtsDestType() {
        return dtsDestType;
    }

    public void setDtsDestType(DtsDestTypeEnum dtsDestType) {
        this.dtsDestType = dtsDestType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getMappingRule() {
        return mappingRule;
    }

    public void setMappingRule(String mappingRule) {
        this.mappingRule = mappingRule;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getTimingSequence() {
        return timingSequence;
    }

    public void setTimingSequence(String timingSequence) {
        this.timingSequence = timingSequence;
    }
}
