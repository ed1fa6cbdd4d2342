// Stand-in for the HR base layer's GPT keyword analysis (kd.hr.hbp.common.model.smartsearch.GPTKWAnalysisBO):
// the operator and standardised value the GPT analysis gave for one keyword.
package kd.hr.hbp.common.model.smartsearch;

public class GPTKWAnalysisBO {

    /** compare operator text of the analysis, e.g. "contains" or "in" */
    private String operator;

    /** the keyword's standardised value */
    private String stdValue;

    public GPTKWAnalysisBO() {
    }

    public GPTKWAnalysisBO(String operator, String stdValue) {
        this.operator = operator;
        this.stdValue = stdValue;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getStdValue() {
        return stdValue;
    }

    public void setStdValue(String stdValue) {
        this.stdValue = stdValue;
    }

    @Override
    public String toString() {
        return "GPTKWAnalysisBO{operator=" + operator + ", stdValue=" + stdValue + '}';
    }
}
