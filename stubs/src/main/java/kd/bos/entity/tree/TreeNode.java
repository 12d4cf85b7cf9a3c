// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: id, parent id, text, children and any data a plug-in hangs on it. */
public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private boolean checkable;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean checkable) {
        this(parentid, id, text);
        this.checkable = checkable;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The child nodes, or null when none were ever added. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** This node or the descendant with the given id, looking at most depth levels down; else null. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
