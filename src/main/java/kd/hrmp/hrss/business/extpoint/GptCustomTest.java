/*
 * Sample implementation of the GPT extension point whose SQL-result method ignores both arguments
 * and always returns the same fixed QFilter parsed from a hard-coded condition on approval date,
 * performance grade, post and age. A private helper can look up a stored demo answer by exact
 * input text and turn its JSON result into a list of maps.
 */
package kd.hrmp.hrss.business.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

public class GptCustomTest implements kd.sdk.hr.hrmp.hrss.extpoint.IGptCustomPlugin {

    /**
     * 尝试查询已有demo，如有，替代gpt询问
     */
    @ExcludeFromJacocoGeneratedReport
    private List<Map<String, String>> tryQueryByTestDemo(String input) {
        // Returns null both when no demo row matches the input exactly and when the query or JSON
        // parsing throws, so a caller cannot tell a miss from an error.
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_gptextdemo");
            DynamicObject dynamicObject = serviceHelper.queryOne("input,gptresult", new QFilter("input", "=", input));
            if (dynamicObject == null) {
                return null;
            } else {
                String gptResult = dynamicObject.getString("gptresult");
                // The JSON is parsed as a plain List and cast unchecked; element types are not
                // verified here.
                return (List<Map<String, String>>) SerializationUtils.fromJsonString(gptResult, List.class);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public QFilter getGptSQLResult(String input, List<Map<String, String>> wordPropRelation) {

        // The empty parameter array means the string carries all its values as literals, with no
        // placeholders.
        return QFilter.of("apprdate >= '2023-01-01 00:00:00' AND apprdate < '2024-01-01 00:00:00' " +
                "AND apprdate < '2024-01-01 00:00:00'  AND perf = 'A'" +
                "AND (post like '%aaaaccc%' OR post like '%aaa%') " +
                "AND tdcs_age >= 25 AND tdcs_age <= 30",new Object[]{});
    }
}
