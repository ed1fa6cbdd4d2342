/*
 * Records each search and serves keyword statistics built from those records. For every search it
 * writes a full log row (keyword, readable and serialized filters, optional GPT filter and
 * Elasticsearch DSL) and also keeps a per-user list of recent keywords, trimmed to the ten newest.
 * The caller's user id, time and trace id are read before a one-off pool task is started, and that
 * task does the page lookup and both writes. The query and remove methods first turn the page
 * number into a hrss_searchconfig id through checkParamQuerySearchPageId. They then run raw SQL on
 * the hmp route, either to count keywords across all users or to list one user's newest keywords.
 */
package kd.hrmp.hrss.business.domain.search.service.searchlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.ai.EsSearchByGptService;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * @Description 用户搜索日志
 */
public class UserSearchLogService {
    private static final Log LOGGER = LogFactory.getLog(UserSearchLogService.class);

    /**
     * Entity numbers for the full log table and the recent-keyword table, used with
     * HRBaseServiceHelper.
     */
    private static final String PAGE_HRSS_USERSEARCHLOG = "hrss_usersearchlog";
    private static final String PAGE_HRSS_USERLASTSEARCHKEY = "hrss_userlastsearchkey";
    // 最大log大小
    private static final int MAX_TEXT_LENGTH = 1000 * 100;

    /**
     * 保存用户搜索日志
     *
     * @param searchParam       入参信息
     * @param qFilters          搜索条件
     * @param allSearchFieldList 所有的搜索字段信息
     * @param gptFilterResult gpt返回条件
     * @param queryBuilder 查询dsl
     */
    public static void asynSaveUserSearchLog(SearchParam searchParam, QFilter[] qFilters, List<SearchFieldBo> allSearchFieldList,
                                             QFilter gptFilterResult, QueryBuilder queryBuilder) {
        Long sceneId = searchParam.getSceneId();
        String searchPageNumber = searchParam.getPermCtlDymNum();
        String searchKey = searchParam.getSearchContent();

        // The user id and date are taken on the caller thread before the task starts, so both rows
        // share one timestamp and belong to the searching user.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        LOGGER.info("DO_SEARCH_LOGasynSaveUserSearchLog param:[userId:{}, sceneId:{}, searchPageNumber:{}, searchKey:{}]",
                currUserId, sceneId, searchPageNumber, searchKey);
        String traceId = RequestContext.get().getTraceId();

        // The caller returns at once without waiting for the task. Both saves catch and log their
        // own exceptions, so a failed write never reaches the search. The log row is written even
        // when the page id resolves to 0L, but the recent-keyword row is not.
        ThreadPools.executeOnce("asynSaveUserSearchLog", ()->{
            LOGGER.info("DO_SEARCH_LOGasynSaveUserSearchLog trigger-traceId:{}", traceId);
            Long searchPageId = queryPageConfPk(searchPageNumber);
            saveUserSearchLog(sceneId, searchPageId, searchKey, qFilters, allSearchFieldList, currUserId, date, gptFilterResult, queryBuilder);
            saveUserLastSearchKey(sceneId, searchPageId, searchKey, currUserId, date);
        });
    }

    /**
     * Deletes any existing row with the same keyword, inserts a new one and then trims the list,
     * all in one new transaction. A repeated keyword therefore moves to the top instead of
     * appearing twice. Any failure rolls back all three steps and is only logged.
     */
    private static void saveUserLastSearchKey(Long sceneId, Long searchPageId, String searchKey, long currUserId, Date searchTime) {
        if (HRStringUtils.isEmpty(searchKey)) {
            LOGGER.info("saveUserLastSearchKey searchKey is EMPTY donothing");
            return;
        }
        // The page id comes from queryPageConfPk, which returns 0L rather than null when no config
        // row is found.
        if (searchPageId.equals(0L)) {
            LOGGER.info("saveUserLastSearchKey searchPageId is EMPTY donothing");
            return;
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // searchKey was checked as non-empty above, so only rows with this exact keyword
                // are deleted, not the user's whole list.
                removeUserKeywords(sceneId, searchPageId, currUserId, searchKey);
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(PAGE_HRSS_USERLASTSEARCHKEY);
                DynamicObject dynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                dynamicObject.set("user", currUserId);
                dynamicObject.set("searchtime", searchTime);
                dynamicObject.set("searchscene", sceneId);
                dynamicObject.set("searchpage", searchPageId);
                dynamicObject.set("searchkey", searchKey);
                baseServiceHelper.saveOne(dynamicObject);
                // Keeps the 10 newest rows. Example: a user has 10 rows and a new keyword is
                // inserted, giving 11; the delete then removes the row with the oldest
                // fsearchtime.
                clearOverbrimData(sceneId, searchPageId, currUserId, 10);
            } catch (Exception e) {
                txHandle.markRollback();
                LOGGER.error("saveUserLastSearchKey exception:", e);
            }
        }
    }

    /**
     * retain is an int joined into the SQL text. The scene, page and user filters appear twice,
     * once in the outer DELETE and once in the inner TOP query, so the parameter array repeats the
     * three values in that order. Rows outside the newest retain for this scene, page and user are
     * removed.
     */
    private static void clearOverbrimData(Long sceneId, Long searchPageId, long currUserId, int retain) {
        String sql = "DELETE FROM t_hrss_userlastsearchkey " +
                " WHERE fsearchsceneid = ? AND fsearchpageid = ? AND fuserid = ? " +
                " AND fid not in ( SELECT fid from ( SELECT TOP " + retain + " fid " +
                " FROM t_hrss_userlastsearchkey " +
                " WHERE fsearchsceneid = ? AND fsearchpageid = ? AND fuserid = ? " +
                " ORDER BY fsearchtime DESC ) AS subquery ) ";
        HRDBUtil.execute(DBRoute.of("hmp"), sql,
                new Object[]{sceneId, searchPageId, currUserId, sceneId, searchPageId, currUserId});
    }

    /**
     * Writes one row per search with no explicit transaction. An exception is logged and
     * swallowed, so a failed insert loses only this log entry.
     */
    private static void saveUserSearchLog(Long sceneId, Long searchPageId, String searchKey,
                                          QFilter[] qFilters, List<SearchFieldBo> allSearchFieldList,
                                          long currUserId, Date searchTime,QFilter gptFilterResult, QueryBuilder queryBuilder) {
        try {
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(PAGE_HRSS_USERSEARCHLOG);
            DynamicObject dynamicObject = baseServiceHelper.generateEmptyDynamicObject();
            dynamicObject.set("user", currUserId);
            dynamicObject.set("searchtime", searchTime);
            dynamicObject.set("searchscene", sceneId);
            dynamicObject.set("searchpage", searchPageId);
            dynamicObject.set("searchkey", searchKey);
            // The readable filter text is cut to the limit with an ellipsis. The serialized filter
            // is passed with execDiscard true, so when it is too long the stored value becomes
            // empty instead of holding a partial serialized string.
            dynamicObject.set("viewfilter", subMaxText(QFilterSaveLogHelper.qfilterArrTransString(sceneId, qFilters, allSearchFieldList),false));
            dynamicObject.set("runfilter", subMaxText(QFilterSaveLogHelper.qfilterArrSerializedString(qFilters), true));
            if(gptFilterResult != null){
                List<Map<String, String>> wordCategoryMap = EsSearchByGptService.getWordCategoryMap(sceneId);
                // The serialized GPT filter is stored without the subMaxText length check. Only
                // its readable form is limited.
                dynamicObject.set("gptreturn", gptFilterResult.toSerializedString());
                dynamicObject.set("gptreturnstr", subMaxText(QFilterSaveLogHelper.qFilterArrTransString(wordCategoryMap, gptFilterResult),false));
            }
            if(queryBuilder != null){
                String queryDsl = queryBuilder.toString();
                if(HRStringUtils.isNotEmpty(queryDsl)) {
                    // Removes triple backticks, line breaks and every space, including spaces
                    // inside values in the DSL, before limiting the length.
                    String newDsl = queryDsl.replace("```", "").replace("\n", "").replace(" ", "");
                    dynamicObject.set("dsl", subMaxText(newDsl,false));
                }
            }
            baseServiceHelper.saveOne(dynamicObject);
        } catch (Exception e) {
            LOGGER.error("saveUserSearchLog exception:", e);
        }
    }

    /**
     * Null or empty text, and text of 100000 characters or fewer, is returned unchanged. Example:
     * 100001 characters with execDiscard false gives the first 100000 characters plus the
     * two-character ellipsis, 100002 characters in all. With execDiscard true the result is an
     * empty string.
     */
    private static String subMaxText(String text, boolean execDiscard){
        if(HRStringUtils.isNotEmpty(text) && text.length() > MAX_TEXT_LENGTH){
            if(execDiscard){
                return "";
            }else{
                return text.substring(0, MAX_TEXT_LENGTH) + "……";
            }
        }
        return text;
    }

    /**
     * Returns the topN most frequent keywords across all users for the scene and page. A null
     * startTime or endTime leaves that side of the time range open, and both bounds are inclusive.
     */
    public static List<SearchKeywordCountBo> queryTopSearchKey(Long searchScene, String searchPageNumber,
                                                               Date startTime, Date endTime, int topN) {
        // Throws KDBizException when the page number is empty, the scene is null or 0, or no
        // search config matches the page number.
        Long searchPageId = checkParamQuerySearchPageId(searchScene, searchPageNumber);

        List<Object> paramList = new ArrayList<>(10);
        paramList.add(searchScene);
        paramList.add(searchPageId);

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ");
        // topN is joined into the SQL as an int. No bound is checked here.
        sqlBuilder.append("TOP ").append(topN).append(" ");
        sqlBuilder.append(" fsearchkey AS searchkey,count(fsearchkey) AS scount ");
        sqlBuilder.append(" FROM t_hrss_usersearchlog ");
        // Rows whose key is a single space are left out. Null keys are also left out, because a !=
        // comparison with NULL is never true in SQL.
        sqlBuilder.append(" WHERE fsearchsceneid = ? AND fsearchpageid = ? AND fsearchkey != ' ' ");
        if (startTime != null) {
            sqlBuilder.append(" AND fsearchtime >= ? ");
            paramList.add(startTime);
        }
        if (endTime != null) {
            sqlBuilder.append(" AND fsearchtime <= ? ");
            paramList.add(endTime);
        }
        // The scene and page are already fixed by the WHERE clause, so each group is one keyword.
        // The order of keywords with equal counts is left to the database.
        sqlBuilder.append(" GROUP BY fsearchsceneid,fsearchpageid,fsearchkey ");
        sqlBuilder.append(" ORDER BY COUNT(fsearchkey) DESC");

        // The parameters follow the placeholders: scene, then page, then startTime and endTime
        // only when each was given.
        return HRDBUtil.query(DBRoute.of("hmp"), sqlBuilder.toString(), paramList.toArray(new Object[0]), rs -> {
            List<SearchKeywordCountBo> searchKeyList = new ArrayList<>(10);
            while (rs.next()) {
                SearchKeywordCountBo searchKeywordCountBo = new SearchKeywordCountBo();
                searchKeywordCountBo.setKeyword(rs.getString("searchkey"));
                searchKeywordCountBo.setsCount(rs.getInt("scount"));
                searchKeyList.add(searchKeywordCountBo);
            }
            return searchKeyList;
        });
    }

    /**
     * Lists the user's newest keywords from the recent-keyword table, newest first. The save path
     * keeps at most 10 rows per user, scene and page, so a larger topN returns no more than those.
     */
    public static List<String> queryUserTopKeywords(Long sceneId, String searchPageNumber,
                                                    Long userId, int topN) {
        if (userId == null || userId.equals(0L)) {
            throw new KDBizException(BosErrorCode.paramError, "userId is Null");
        }
        Long searchPageId = checkParamQuerySearchPageId(sceneId, searchPageNumber);

        String sqlStr = "SELECT TOP " + topN + " " +
                " fsearchkey AS searchkey " +
                " FROM t_hrss_userlastsearchkey " +
                " WHERE fsearchsceneid = ? AND fsearchpageid = ? AND fuserid = ? " +
                " ORDER BY fsearchtime DESC ";

        return HRDBUtil.query(DBRoute.of("hmp"), sqlStr, new Object[]{sceneId, searchPageId, userId}, rs -> {
            List<String> searchKeyList = new ArrayList<>(10);
            while (rs.next()) {
                searchKeyList.add(rs.getString("searchkey"));
            }
            return searchKeyList;
        });
    }

    /**
     * When the keyword is empty, no keyword condition is added and every recent keyword of the
     * user for this scene and page is deleted.
     */
    private static void removeUserKeywords(Long sceneId, Long searchPageId, Long userId, String keyword) {
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(sceneId);
        paramList.add(searchPageId);
        paramList.add(userId);

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("DELETE FROM t_hrss_userlastsearchkey ");
        sqlBuilder.append(" WHERE fsearchsceneid = ? AND fsearchpageid = ? AND fuserid = ? ");
        if (HRStringUtils.isNotEmpty(keyword)) {
            sqlBuilder.append(" AND fsearchkey = ? ");
            paramList.add(keyword);
        }

        HRDBUtil.execute(DBRoute.of("hmp"), sqlBuilder.toString(), paramList.toArray(new Object[0]));
    }

    /**
     * Checks the user id and resolves the page id, then calls the private overload. A null or
     * empty keyword clears the user's whole list.
     */
    public static void removeUserKeywords(Long sceneId, String searchPageNumber, Long userId, String keyword) {
        if (userId == null || userId.equals(0L)) {
            throw new KDBizException(BosErrorCode.paramError, "userId is Null");
        }
        Long searchPageId = checkParamQuerySearchPageId(sceneId, searchPageNumber);
        removeUserKeywords(sceneId, searchPageId, userId, keyword);
    }

    /**
     * Returns 0L as a "not found" value when the number is empty or no hrss_searchconfig row has a
     * matching basedatafield. Otherwise it returns that row's id.
     */
    private static Long queryPageConfPk(String searchPageNumber) {
        if (HRStringUtils.isEmpty(searchPageNumber)) {
            return 0L;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_searchconfig");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id", new QFilter[]{new QFilter("basedatafield", "=", searchPageNumber)});

        if (dynamicObject == null) {
            return 0L;
        } else {
            return dynamicObject.getLong("id");
        }
    }

    /**
     * Checks run in order: page number, then scene, then the config lookup. A page number that
     * resolves to 0L is reported as an error instead of being used.
     */
    private static Long checkParamQuerySearchPageId(Long searchScene, String searchPageNumber) {
        if (HRStringUtils.isEmpty(searchPageNumber)) {
            throw new KDBizException(BosErrorCode.paramError, "searchPageNumber is Null");
        }
        if (searchScene == null || searchScene.equals(0L)) {
            throw new KDBizException(BosErrorCode.paramError, "searchScene is Null");
        }
        Long searchPageId = queryPageConfPk(searchPageNumber);
        if (searchPageId.equals(0L)) {
            throw new KDBizException(BosErrorCode.paramError, "searchPageNumber is error");
        }
        return searchPageId;
    }
}
