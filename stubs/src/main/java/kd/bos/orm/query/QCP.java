// Stand-in for the host platform's compare-operator constants (kd.bos.orm.query.QCP).
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
