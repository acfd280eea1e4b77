/*
 * Turns an org XML stream into a flat list of FileBean nodes, with department elements tagged "d"
 * and user elements tagged "u". The parent ids link the list into a tree. It walks the document
 * with an Android pull parser and reads each node's fields from attribute positions. For the
 * message and email modes it filters users against the login name stored in the "login"
 * preferences, while every other mode keeps all users.
 */
package com.zalrofen.tree_structure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullParser {
	
	public static List<FileBean> parseXML(Activity activity,String actType,InputStream inputStream)
	{
		// The logged-in user's name, compared below against user attributes 6 and 5.
		SharedPreferences Shared = activity.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		String username = Shared.getString("username", "");

		XmlPullParser parser = Xml.newPullParser();
		List<FileBean> mDatas = new ArrayList<FileBean>();
		try
		{
			parser.setInput(inputStream, "utf-8");
			int eventCode = parser.getEventType();
			// Only START_TAG events do work, so text, end tags and the document start are passed
			// over until END_DOCUMENT.
			while (eventCode != XmlPullParser.END_DOCUMENT)
			{
				switch (eventCode)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// An org element produces no node.
					if (tagName.equalsIgnoreCase("org"))
					{
					}
					else if (tagName.equalsIgnoreCase("d"))
					{
						// Attributes are read by position, not by name: for d, index 0 is the id,
						// 3 the parent id and 1 the label. A reordered XML file fills the wrong
						// fields, and a non-numeric id throws NumberFormatException, which neither
						// catch below handles.
						FileBean d = new FileBean(
								"d",
								Integer.parseInt(parser.getAttributeValue(0)),

								Integer.parseInt(parser.getAttributeValue(3)),

								parser.getAttributeValue(1));
						mDatas.add(d);
 
					}
					else if (tagName.equalsIgnoreCase("u"))
					{
						// Message and email modes apply the same rules. A user is kept if
						// attribute 6 equals the login name, or if attribute 5 is empty, or else
						// once for each comma entry of attribute 5 that equals the login name.
						if ("message".equals(actType)){
							String userNamePinyin = parser
									.getAttributeValue(6);
							if (username.equals(userNamePinyin)){
								
								// User nodes take their parent id from attribute 7 rather than 3.
								FileBean u = new FileBean(
										"u",
										Integer.parseInt(parser.getAttributeValue(0)),
										
										Integer.parseInt(parser.getAttributeValue(7)),
										
										parser.getAttributeValue(1));// 姓名;
								mDatas.add(u);
								
							} else {
								
								String attr5Value = parser.getAttributeValue(5);
								if(TextUtils.isEmpty(attr5Value)){
									FileBean u = new FileBean(
											"u",
											Integer.parseInt(parser
													.getAttributeValue(0)), // id
											Integer.parseInt(parser
													.getAttributeValue(7)), // parentId
											parser.getAttributeValue(1));// 姓名;
									mDatas.add(u);
								}else {
									// Example: with login name b, the value "a,,b" splits into a,
									// an empty part and b. The empty part is skipped and one node
									// is added; a list naming b twice would add the user twice.
									String []names = attr5Value.split(",");
									for (int i = 0; i < names.length; i++) {
										if(!TextUtils.isEmpty(names[i])){
											if(username.equals(names[i])){
												FileBean u = new FileBean(
														"u",
														Integer.parseInt(parser
																.getAttributeValue(0)), // id
														Integer.parseInt(parser
																.getAttributeValue(7)), // parentId
														parser.getAttributeValue(1));// 姓名;
												mDatas.add(u);
												
											}
										}
									}
								}
							}
							
						} else if ("email".equals(actType)){
							String userNamePinyin = parser
									.getAttributeValue(6);
							if (username.equals(userNamePinyin)){
								
								FileBean u = new FileBean(
										"u",
										Integer.parseInt(parser.getAttributeValue(0)),
										
										Integer.parseInt(parser.getAttributeValue(7)),
										
										parser.getAttributeValue(1));// 姓名;
								mDatas.add(u);
								
							} else {
								
								String attr5Value = parser.getAttributeValue(5);
								if(TextUtils.isEmpty(attr5Value)){
									FileBean u = new FileBean(
											"u",
											Integer.parseInt(parser
													.getAttributeValue(0)), // id
											Integer.parseInt(parser
													.getAttributeValue(7)), // parentId
											parser.getAttributeValue(1));// 姓名;
									mDatas.add(u);
								}else {
									String []names = attr5Value.split(",");
									for (int i = 0; i < names.length; i++) {
										if(!TextUtils.isEmpty(names[i])){
											if(username.equals(names[i])){
												FileBean u = new FileBean(
														"u",
														Integer.parseInt(parser
																.getAttributeValue(0)), // id
														Integer.parseInt(parser
																.getAttributeValue(7)), // parentId
														parser.getAttributeValue(1));// 姓名;
												mDatas.add(u);
												
											}
										}
									}
								}
							}
						} else {
								
								// Reached for any other actType. tagName is already "u" at this
								// point, so every user element is kept unfiltered.
								if (tagName.equalsIgnoreCase("org")) {
								} else if (tagName.equalsIgnoreCase("d")) {
									
									FileBean d = new FileBean(
											"d",
											Integer.parseInt(parser.getAttributeValue(0)),
											
											Integer.parseInt(parser.getAttributeValue(3)),
											
											parser.getAttributeValue(1));// 部门名称
									mDatas.add(d);
									
								} else if (tagName.equalsIgnoreCase("u")) {
									
									FileBean u = new FileBean(
											"u",
											Integer.parseInt(parser.getAttributeValue(0)),
											
											Integer.parseInt(parser.getAttributeValue(7)),
											
											parser.getAttributeValue(1));// 姓名;
									mDatas.add(u);
									
								}
								
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// Advances to the next event; a parse or IO failure leaves the loop through the
				// catches below.
				eventCode = parser.next();
			}
			// The stream is closed here only after the whole document has been read.
			inputStream.close();
		}
		catch (XmlPullParserException e)
		{
			// Errors are only printed, so the caller receives whatever nodes were collected before
			// the failure.
			e.printStackTrace();
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		return mDatas;
	}
}
