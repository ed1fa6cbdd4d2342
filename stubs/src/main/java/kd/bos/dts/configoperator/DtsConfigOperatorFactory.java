// Stand-in for the host platform's DTS config operator factory (kd.bos.dts.configoperator.DtsConfigOperatorFactory).
package kd.bos.dts.configoperator;

import kd.bos.dts.operator.DtsConfigOperatorImpl;

public class DtsConfigOperatorFactory {

    private static final DtsConfigOperator DEFAULT = new DtsConfigOperatorImpl();

    public static DtsConfigOperator getDefault() {
        return DEFAULT;
    }
}
