/*
 * Holds one org-chart node. Annotations mark which fields serve as the tree node's id, parent id,
 * label and type.
 */
package com.zalrofen.tree_structure;

public class FileBean
{

	@TreeNodeId
	private int _id;
	@TreeNodePid
	private int parentId;
	@TreeNodeLabel
	private String name;

	private long length;
	private String desc;
	@TreeNodeType
	private String nodeType;

	public FileBean( String type,int _id, int parentId, String name )
	{
		super();
		this._id = _id;
		this.parentId = parentId;
		this.name = name;
		nodeType=type;
	}
}
