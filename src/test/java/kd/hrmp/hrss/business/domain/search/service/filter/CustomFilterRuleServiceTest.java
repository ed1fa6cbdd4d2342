/*
 * Checks two ways of turning a filter item into a QFilter on a given field, once from the rule
 * text of a demo custom filter and once from a class name, and the compare-operator list of the
 * filter page. Each test starts DemoEnv itself. Each filter is checked by evaluating it against a
 * one-field row built by age.
 */
package kd.hrmp.hrss.business.domain.search.service.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterEvaluator;
import kd.hrmp.hrss.business.domain.search.service.ai.OperatorService;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.Test;

/**
 * A custom filter rule (loaded through CustomFilterServiceHelper) and a custom filter class each give
 * their QFilter on the field; an unknown class name fails with the code's own error. The filter page's
 * compare operators (OperatorService.getOperatorList) are the hrss_comoperator rows.
 */
class CustomFilterRuleServiceTest {

    /** A customer's filter class: over 50 on the field. */
    public static class OverFiftyFilter implements IFilterItemQFilter {

        /**
         * param is the field name; the comparison is strict, so 50 fails and 51 passes.
         */
        @Override
        public QFilter getQFilter(String param) {
            return new QFilter(param, ">", 50);
        }
    }

    @Test
    void ruleAndClassGiveTheirFilterAndUnknownClassFails() throws Exception {
        DemoEnv.start();
        // Demo custom filter "demo_agerange", item "middle": ${field} >= 30 AND ${field} < 40.
        DynamicObject item = CustomFilterServiceHelper.getCustomFilterDy(12601L)
                .getDynamicObjectCollection("entryentity").stream()
                .filter(row -> "middle".equals(row.getString("filternumber"))).findFirst().orElseThrow();

        // The rule's ${field} is filled with "age"; 35 lies inside, 40 falls on the strict upper
        // bound and 29 below the lower one.
        QFilter byRule = CustomFilterRuleService.getQFilterByRule(item.getString("filterrule"), "age");
        assertTrue(QFilterEvaluator.matches(byRule, age(35)));
        assertFalse(QFilterEvaluator.matches(byRule, age(40)));
        assertFalse(QFilterEvaluator.matches(byRule, age(29)));

        // The nested class is named by its binary name from getName, the form that class lookup
        // expects.
        QFilter byClass = CustomFilterRuleService.getQFilterByClass(OverFiftyFilter.class.getName(), "age");
        assertEquals("age", byClass.getProperty());
        assertTrue(QFilterEvaluator.matches(byClass, age(51)));
        assertFalse(QFilterEvaluator.matches(byClass, age(50)));

        // An unknown class name comes out as ClassNotFoundException itself, not wrapped.
        assertThrows(ClassNotFoundException.class,
                () -> CustomFilterRuleService.getQFilterByClass("kd.hrmp.hrss.NoSuchFilter", "age"));
    }

    @Test
    void operatorListGivesEachOperatorRowItsNameAndValue() {
        DemoEnv.start();
        List<Map<String, String>> operators = OperatorService.getOperatorList();
        // The list keeps the order of the operator rows; index 7 is "not contains".
        assertEquals(List.of("=", "!=", ">", ">=", "<", "<=", "contains", "not contains", "in", "not in"),
                operators.stream().map(operator -> operator.get("value")).collect(Collectors.toList()));
        assertEquals(Map.of("name", "不包含", "value", "not contains"), operators.get(7));
    }

    /**
     * Row lookup that gives value for the path "age" and null for any other path.
     */
    private static Function<String, Object> age(int value) {
        return path -> "age".equals(path) ? value : null;
    }
}
