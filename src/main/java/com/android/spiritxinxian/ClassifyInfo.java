package com.android.spiritxinxian;

/**
 * 会议类型列表（MettingClassifyActivity）的一行：类型 id、图标、名称和该类型的会议数。
 */
public class ClassifyInfo {

	private String id;
	private int drawable;
	private String name;
	private String num;

	public ClassifyInfo(String id, int drawable, String name, String num) {
		this.id = id;
		this.drawable = drawable;
		this.name = name;
		this.num = num;
	}

	public String getId() {
		return id;
	}

	public int getDrawable() {
		return drawable;
	}

	public String getName() {
		return name;
	}

	public String getNum() {
		return num;
	}
}
