// Stand-in for the host platform's DTS config operator (kd.bos.dts.configoperator.DtsConfigOperator).
package kd.bos.dts.configoperator;

public interface DtsConfigOperator {

    /**
     * Whether a full sync of this config (entity, region, destination type code, mapping rule) is running now.
     */
    boolean isFullSync(String entityNumber, String region, String destType, String mappingRule);
}
