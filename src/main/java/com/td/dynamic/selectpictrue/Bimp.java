package com.td.dynamic.selectpictrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 外出、请假申请里选的照片，各页面共用：picked 是照片路径（拍的和从相册选的），bmp 是读出来给网格显示的图，
 * 和 picked 的前 loaded 张一一对应。GridAdapter.update 把还没读的读进 bmp；提交成功后三者都清空。
 */
public class Bimp {

	public static List<String> picked = new ArrayList<String>();

	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	/** picked 里已经读进 bmp 的张数 */
	public static int loaded = 0;
}
