/*
 * Builds Node objects from any annotated data class by reflection, links them under departments,
 * and orders them depth first in mAllNodes. mNodes is the visible subset that backs the list.
 * Clicking a row toggles a department and recomputes mNodes. Ticking a box sets that state on the
 * node and everything under it. getCheckNode reads ticks from the full list, so its answer does
 * not depend on what is expanded.
 */
package com.zalrofen.tree_structure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可勾选的组织树列表。数据类用 TreeNodeId、TreeNodePid、TreeNodeLabel、TreeNodeType 标出字段，
 * 这里用反射读出后建成树：部门下挂子部门和人员，层级小于 defaultExpandLevel 的部门先展开。
 * 点部门行展开或收起；勾选部门时它下面的全部节点一起勾选。
 */
public class SimpleTreeAdapter<T> extends BaseAdapter
{
	private LayoutInflater mInflater;
	/** 全部节点，按树的先序排列 */
	private List<Node> mAllNodes;
	/** 当前显示的节点 */
	private List<Node> mNodes;

	public SimpleTreeAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException
	{
		mInflater = LayoutInflater.from(context);
		mAllNodes = buildTree(datas, defaultExpandLevel);
		mNodes = visibleNodes();
		// Item clicks on the list are taken over here, and positions refer to mNodes.
		mTree.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				expandOrCollapse(position);
			}
		});
	}

	private List<Node> buildTree(List<T> datas, int defaultExpandLevel) throws IllegalAccessException
	{
		List<Node> nodes = new ArrayList<Node>();
		for (T t : datas)
		{
			// A field with no annotation leaves its default: id and pId stay 0, label and type
			// stay null. A null type makes the node a person, not a department.
			int id = 0;
			int pId = 0;
			String label = null;
			String type = null;
			// getDeclaredFields covers only the data class's own fields, not inherited ones.
			for (Field f : t.getClass().getDeclaredFields())
			{
				f.setAccessible(true);
				if (f.getAnnotation(TreeNodeId.class) != null)
				{
					id = f.getInt(t);
				}
				if (f.getAnnotation(TreeNodePid.class) != null)
				{
					pId = f.getInt(t);
				}
				if (f.getAnnotation(TreeNodeLabel.class) != null)
				{
					label = (String) f.get(t);
				}
				if (f.getAnnotation(TreeNodeType.class) != null)
				{
					type = (String) f.get(t);
				}
			}
			nodes.add(new Node(type, id, pId, label));
		}
		// 上级只在部门中找：部门与人员的 id 会重复
		Map<Integer, Node> depts = new HashMap<Integer, Node>();
		for (Node n : nodes)
		{
			// When two departments share an id, the first in the input keeps it and the later one
			// gets no children.
			if (n.isDept() && !depts.containsKey(n.getId()))
			{
				depts.put(n.getId(), n);
			}
		}
		List<Node> roots = new ArrayList<Node>();
		for (Node n : nodes)
		{
			Node p = depts.get(n.getpId());
			// A department whose pId is its own id becomes a root, as does a node whose parent
			// department is absent; roots keep their input order.
			if (p != null && p != n)
			{
				n.setParent(p);
				p.getChildren().add(n);
			}
			else
			{
				roots.add(n);
			}
		}
		// Links are made before ordering because addNode calls getLevel, which follows the parent
		// links.
		List<Node> sorted = new ArrayList<Node>();
		for (Node root : roots)
		{
			addNode(sorted, root, defaultExpandLevel);
		}
		return sorted;
	}

	private void addNode(List<Node> sorted, Node node, int defaultExpandLevel)
	{
		sorted.add(node);
		// With defaultExpandLevel 1, top-level departments (level 0) open and their
		// sub-departments stay closed; with 0, nothing opens.
		if (node.isDept() && node.getLevel() < defaultExpandLevel)
		{
			node.setExpand(true);
		}
		for (Node child : node.getChildren())
		{
			addNode(sorted, child, defaultExpandLevel);
		}
	}

	private List<Node> visibleNodes()
	{
		List<Node> visible = new ArrayList<Node>();
		for (Node n : mAllNodes)
		{
			if (n.isVisible())
			{
				visible.add(n);
			}
		}
		return visible;
	}

	/** 点部门行：展开或收起 */
	public void expandOrCollapse(int position)
	{
		// position indexes the visible list mNodes, not mAllNodes.
		Node n = mNodes.get(position);
		if (n.isDept())
		{
			n.setExpand(!n.isExpand());
			// Visibility is recomputed over the whole tree, so collapsing hides every descendant
			// and not only the direct children.
			mNodes = visibleNodes();
			notifyDataSetChanged();
		}
	}

	private void setChecked(Node node, boolean checked)
	{
		// The change cascades downward only; a parent is neither ticked nor unticked when its
		// children change.
		node.setChecked(checked);
		for (Node child : node.getChildren())
		{
			setChecked(child, checked);
		}
	}

	/** 勾选的人员（收起的部门中的也算），按树的顺序 */
	public List<Node> getCheckNode()
	{
		List<Node> checked = new ArrayList<Node>();
		for (Node n : mAllNodes)
		{
			if (!n.isDept() && n.isChecked())
			{
				checked.add(n);
			}
		}
		return checked;
	}

	@Override
	public int getCount()
	{
		return mNodes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mNodes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are list positions, so they shift as departments open and close.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.tree_structure_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
			holder.label = (TextView) convertView.findViewById(R.id.id_treenode_label);
			holder.check = (CheckBox) convertView.findViewById(R.id.id_treenode_check);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		final Node node = mNodes.get(position);
		// Each level indents the row by 30 pixels.
		convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
		if (node.isDept())
		{
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(node.isExpand() ? R.drawable.outline_list_expand
					: R.drawable.outline_list_collapse);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the icon's space, so the labels of people line up
			// with those of departments.
			holder.icon.setVisibility(View.INVISIBLE);
		}
		holder.label.setText(node.getName());
		holder.check.setChecked(node.isChecked());
		// The listener is replaced on every bind; otherwise a recycled row would still act on the
		// node it showed before.
		holder.check.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setChecked(node, ((CheckBox) v).isChecked());
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	private class ViewHolder
	{
		ImageView icon;
		TextView label;
		CheckBox check;
	}
}
