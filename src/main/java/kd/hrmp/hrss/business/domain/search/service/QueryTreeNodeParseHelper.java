/*
 * Turns the map lists built by QueryEntityServiceHelper into TreeNode hierarchies two levels deep,
 * with every node created opened. For entities, the map with a non-empty isMainEntity becomes the
 * root, identified by its entity alias and labelled with the caller's text. Every other map
 * becomes a child whose id is its own alias and whose parent id is the root's id. For fields, a
 * root identified by the page number holds one child per field, identified by the field alias and
 * labelled with the field's display name.
 */
package kd.hrmp.hrss.business.domain.search.service;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryTreeNodeParseHelper {

    public static TreeNode buildEntityTreeNode(List<Map<String, String>> queryEntityList, String text) {
        // 只构建第一级和第二级
        TreeNode rootNode = buildParentEntityTreeNode(queryEntityList, text);
        // With no main entity in the list there is nothing to attach join entities to, so null is
        // returned and the caller must check for it.
        if (rootNode == null) {
            return null;
        }
        List<TreeNode> treeNodes = buildChildEntityTreeNode(queryEntityList, rootNode.getId());
        rootNode.setChildren(treeNodes);
        return rootNode;
    }

    public static TreeNode buildQueryFieldTreeNode(List<Map<String, String>> queryFieldList, String pageNum, String pageName) {
        // The root has id pageNum and an empty parent id; the field nodes take pageNum as parent id.
        TreeNode rootNode = new TreeNode("", pageNum, pageName);
        rootNode.setIsOpened(true);
        List<TreeNode> treeNodes = buildChildFieldsTreeNode(queryFieldList, pageNum, pageName);
        rootNode.setChildren(treeNodes);
        return rootNode;
    }

    private static TreeNode buildParentEntityTreeNode(List<Map<String, String>> queryEntityList, String text) {
        // The first map with any non-empty isMainEntity value becomes the root and later ones are
        // ignored; the caller's text, not the entity name, labels it.
        for (Map<String, String> queryEntityMap : queryEntityList) {
            String isMainEntity = queryEntityMap.get("isMainEntity");
            if (HRStringUtils.isNotEmpty(isMainEntity)) {
                TreeNode rootNode = new TreeNode("",queryEntityMap.get("entityAlias"), text);
                rootNode.setIsOpened(true);
                return rootNode;
            }
        }
        return null;
    }

    private static List<TreeNode> buildChildEntityTreeNode(List<Map<String, String>> queryEntityList, String parentId) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(queryEntityList.size());
        for (Map<String, String> queryEntityMap : queryEntityList) {
            String isMainEntity = queryEntityMap.get("isMainEntity");
            // This is the complement of the root test, so for a list from getQueryEntity each join
            // entity lands here once and the main entity never does.
            if (HRStringUtils.isEmpty(isMainEntity)) {
                TreeNode node = new TreeNode("",queryEntityMap.get("entityAlias"),queryEntityMap.get("entityName"));
                node.setIsOpened(true);
                // The node is constructed with an empty parent id, so the root's alias is set as
                // parent afterwards.
                node.setParentid(parentId);
                treeNodes.add(node);
            }
        }
        return treeNodes;
    }

    private static List<TreeNode> buildChildFieldsTreeNode(List<Map<String, String>> queryFieldList, String parentId, String pageName) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(queryFieldList.size());
        for (Map<String, String> fieldMap : queryFieldList) {
            String fieldName = fieldMap.get("fieldName");
            // parentId is the page number, which matches the root's id set in
            // buildQueryFieldTreeNode.
            TreeNode node = new TreeNode(parentId,fieldMap.get("fieldAlias"),fieldName);
            node.setIsOpened(true);
            treeNodes.add(node);
        }
        return treeNodes;
    }
}
