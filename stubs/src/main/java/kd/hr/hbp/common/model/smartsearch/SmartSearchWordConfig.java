// Stand-in for the HR base layer's word configuration (kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig):
// the weights configured for one AI word category, with the GPT analysis of the keyword when there is one.
package kd.hr.hbp.common.model.smartsearch;

import java.util.List;

public class SmartSearchWordConfig {

    /** number of the AI word category (hrss_aiwordcategory.number) */
    private String aiField;

    private List<SmartSearchBoostGroup> boostGroupList;

    private GPTKWAnalysisBO gptkwAnalysisBO;

    public SmartSearchWordConfig() {
    }

    public SmartSearchWordConfig(String aiField) {
        this.aiField = aiField;
    }

    public String getAiField() {
        return aiField;
    }

    public void setAiField(String aiField) {
        this.aiField = aiField;
    }

    public List<SmartSearchBoostGroup> getBoostGroupList() {
        return boostGroupList;
    }

    public void setBoostGroupList(List<SmartSearchBoostGroup> boostGroupList) {
        this.boostGroupList = boostGroupList;
    }

    public GPTKWAnalysisBO getGptkwAnalysisBO() {
        return gptkwAnalysisBO;
    }

    public void setGptkwAnalysisBO(GPTKWAnalysisBO gptkwAnalysisBO) {
        this.gptkwAnalysisBO = gptkwAnalysisBO;
    }

    @Override
    public String toString() {
        return "SmartSearchWordConfig{aiField=" + aiField + ", boostGroupList=" + boostGroupList
                + ", gptkwAnalysisBO=" + gptkwAnalysisBO + '}';
    }
}
