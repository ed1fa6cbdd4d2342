/*
 * Common signature for services that each turn a search request, a complex-object context and an
 * optional input analysis into one bool query fragment.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

import org.elasticsearch.index.query.BoolQueryBuilder;

public interface ISearchBuilderItemService {


    BoolQueryBuilder  createSearchBuilder(SearchParam searchParam, HRComplexObjContext complexObjContext, InputFilterAnalysisRst inputFilterAnalysisRst);
}
