// Stand-in for the HR base layer's coverage marker (kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport):
// coverage tools skip members carrying an annotation whose name contains "Generated" (kept in the class files).
package kd.hr.hbp.business.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ExcludeFromJacocoGeneratedReport {
}
