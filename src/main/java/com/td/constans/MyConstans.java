/*
 * Builds folder paths under the external storage root (a base folder, then a subfolder, each
 * ending in a separator) and holds integer request codes for forwarding and replying to email.
 */
package com.td.constans;

import android.os.Environment;

import java.io.File;

public class MyConstans {
    private static String FirstFolder = "TongDa";
    private static String DiaJuFolder = "DianJu";

    /**
     * 相册路径
     */
    private static final String ALBUM_PATH = Environment
            .getExternalStorageDirectory() + File.separator + FirstFolder
            + File.separator;

    /**
     * 电局文件夹存放路径
     */
    public static final String DIANJU_FOLDER_PATH = ALBUM_PATH + DiaJuFolder + File.separator;

    /**
     * A non-static inner class, but its constants are compile-time values, so
     * MyConstans.FileConstans.NAME reads them without any instance.
     */
    public class FileConstans {
        /**
         * 转发邮件
         */
        public final static int FORWARD_EAMIL_CODE = 291;
        /**
         * 回复邮件
         */

        public final static int REPLY_EMAIL_CODE = 290;

    }

}
