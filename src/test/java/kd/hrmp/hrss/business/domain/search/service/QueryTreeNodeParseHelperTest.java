/*
 * Checks that buildQueryFieldTreeNode turns the select fields of one join of the demo query entity
 * into a tree. The root takes the given id and text. Each field becomes a child whose id is the
 * root id plus the field, whose text is the field's display name, and whose parent id points back
 * at the root. The demo environment is started once, before the test.
 */
package kd.hrmp.hrss.business.domain.search.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query-entity pickers over the demo query entity demo_emp_query.
 */
class QueryTreeNodeParseHelperTest {

    @BeforeAll
    static void startEnv() {
        DemoEnv.start();
    }

    @Test
    void buildQueryFieldTreeNodeBuildsTheEntityFieldsUnderItsRoot() {
        List<Map<String, String>> deptFields = QueryEntityServiceHelper.getQuerySelectFields("demo_emp_query", "dept");
        TreeNode root = QueryTreeNodeParseHelper.buildQueryFieldTreeNode(deptFields, "dept", "部门");
        assertEquals("dept", root.getId());
        // The lists are compared in order, so this also fixes the child order to the order of the
        // fields that getQuerySelectFields returns.
        assertEquals(List.of("dept.number", "dept.name", "dept.location"),
                root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(List.of("部门编码", "部门名称", "办公地点"),
                root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        root.getChildren().forEach(child -> assertEquals(root.getId(), child.getParentid()));
    }
}
