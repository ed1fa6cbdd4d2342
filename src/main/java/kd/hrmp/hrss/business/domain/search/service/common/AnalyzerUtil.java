/*
 * For text fields, sets the IK analyzers: ik_max_word for the finest split at index time and
 * ik_smart for coarser tokens at search time. Fields of other data types are left unchanged.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;

public class AnalyzerUtil {


    public static void fitAnalyzer(EsMappingProperty esMappingProperty) {
        if (EsDataType.TEXT == esMappingProperty.getDataType()) {
            esMappingProperty.setTokenizerType(EsTokenizerType.IKMAXWORD);
            esMappingProperty.setSearchTokenizerType(EsTokenizerType.IKSMART);
        }
    }

}
