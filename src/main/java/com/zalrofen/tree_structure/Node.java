/*
 * One row of the organisation tree. SimpleTreeAdapter sets the parent and children. Level and
 * visibility are worked out from the parent chain each time they are asked for, so expanding a
 * department needs no other update.
 */
package com.zalrofen.tree_structure;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织树的一个节点：部门（"d"）或人员（"u"）。部门与人员的 id 各自编号，
 * 所以上级只在部门中找（见 SimpleTreeAdapter）。
 */
public class Node
{
	private int id;
	private int pId;
	private String name;
	private String type;
	private boolean isExpand = false;
	private boolean isChecked = false;
	private Node parent;
	private List<Node> children = new ArrayList<Node>();

	public Node(String type, int id, int pId, String name)
	{
		this.type = type;
		this.id = id;
		this.pId = pId;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public int getpId()
	{
		return pId;
	}

	public String getName()
	{
		return name;
	}

	/** 部门节点 */
	public boolean isDept()
	{
		return "d".equals(type);
	}

	public Node getParent()
	{
		return parent;
	}

	public void setParent(Node parent)
	{
		this.parent = parent;
	}

	public List<Node> getChildren()
	{
		return children;
	}

	public boolean isExpand()
	{
		return isExpand;
	}

	public void setExpand(boolean isExpand)
	{
		this.isExpand = isExpand;
	}

	public boolean isChecked()
	{
		return isChecked;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}

	/** 层级：顶层为 0 */
	public int getLevel()
	{
		// Walks up the chain, so a child of a top-level department has level 1.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/** 所有上级都展开时才显示 */
	public boolean isVisible()
	{
		// A node below a collapsed department stays hidden even when its own direct parent is
		// expanded.
		return parent == null || (parent.isExpand() && parent.isVisible());
	}
}
