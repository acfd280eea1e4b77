package com.zalrofen.tree_structure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在数据类的字段上：节点类型（String）："d" 部门，"u" 人员。SimpleTreeAdapter 运行时用反射读取。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TreeNodeType
{
}
