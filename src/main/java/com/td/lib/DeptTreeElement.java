/*
 * A department tree node. Only level and expanded can change after construction. The ids, name,
 * parent link and the parent and child flags stay fixed.
 */
package com.td.lib;

/**
 * 部门树（depttreelist）的一个部门。parent 是上级部门的 dept_id（顶层为 "0"），
 * level 是显示的层级，expanded 表示下级已展开。
 */
public class DeptTreeElement {

	private String dept_id;
	private String dept_name;
	/**
	 * These flags are taken as given by whoever builds the node, and nothing here checks them
	 * against parent.
	 */
	private boolean mhasParent;
	private boolean mhasChild;
	private String parent;
	private int level;
	private boolean expanded;

	public DeptTreeElement(String dept_id, String dept_name, boolean mhasParent, boolean mhasChild,
			String parent, int level, boolean expanded) {
		this.dept_id = dept_id;
		this.dept_name = dept_name;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
	}

	public String getDept_id() {
		return dept_id;
	}

	public String getDept_name() {
		return dept_name;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	/** 上级部门的 dept_id */
	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Callers may reassign the depth, and nothing ties it to parent.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * This is the only toggle for showing or hiding sub-departments.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
