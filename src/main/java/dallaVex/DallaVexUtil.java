/*
 * Wraps a native document-and-seal library loaded from AutoDallaVexUtil. It keeps the handle of
 * the currently open document in objID, together with that document's page count and current page
 * size. The openFile and openTempFile overloads save any open document before opening another.
 * gotoPageNew clamps the page index before moving to that page and reading its size. addSealNew
 * places a seal through the native addSeal. In sealMode 1 it can instead sign in Java: it signs
 * the getSignSHAData bytes with CertUtil.signP7Bytes, writes the result into the getData bytes and
 * keeps them in savebs for opensealFile.
 */
package dallaVex;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class DallaVexUtil {
	/**
	 * Page count of the open document, refreshed by the open methods; gotoPageNew uses it as the
	 * upper bound.
	 */
	public int numPages;
	/**
	 * Size of the current page as reported by the native library after gotoPageNew.
	 */
	public float pageWidth;
	public float pageHeight;
	/**
	 * Native handle of the open document; 0 means none is open, which is why the open methods only
	 * save when it is non-zero.
	 */
	public int objID;
	public DallaVexUtil() {
		objID = 0;
		numPages = 0;
		pageWidth = 0.0f;
		pageHeight = 0.0f;
	}
	/**
	 * Loaded once during class initialisation; if the library cannot be found, initialisation
	 * fails with UnsatisfiedLinkError and the class cannot be used.
	 */
	static private String dllname = "AutoDallaVexUtil";
	static {
		System.loadLibrary(dllname);
	}

	/**
	 * Applies the pen settings to the document in the objID field, so a document should be opened
	 * first.
	 */
	public int setPenProp(int penWidth, int penColor) {
		return setPenProp(objID, penWidth, penColor);
	}

	/**
	 * The Java wrappers in this class pass the objID field, as set by the open methods, wherever
	 * these native calls take a document handle.
	 */
	public native int login(int objID, String devID, int nType,
			String sDevCode);

	public native int openTempData(byte[] pData);

	public native int openTempObj(String path);

	public native int openObj(String path, int openMode);

	public native int drawAndroidPage(int objID);

	public native int drawAndroidPageEx(int objID, int pageIndex, int drawAll);

	public native int drawDraftPage(int objID);

	public native int drawDraftPageEx(int objID, int pageIndex, int drawAll);
	
	public native int cancelDrawPage (int objID);

	public native int setAndroidPageInfo(int objID, float width, float height,
			int drawReady, int pageRotate, int backgroundColor, int fastDraw);

	public native int insertEmbFile(int objID, String fileData,
			String fileName, int pageIndex, int flag, int rotate);

	public native int insertNote(int objID, String noteName, int noteType,
			int pageIndex, int x, int y, int width, int height);

	public native int insertPage(int objID, int width, int height, int pageIndex);

	public native String copyNodes(int objID);
	
	public native int[] drawPen(int objID,int sidebar,float pageIndex,float width,int color);

	public native String getSealInfo(int objID, String flag, int infoType);
	public native int delNode(int objID, String nodeString);

	public native String hitTest(int objID, int x, int y);

	public native int pasteNodes(int objID, String nodeString);
	public native int undo(int objID);

	public native int undoAll(int objID);

	public native int pasteNodesEx(int objID, String nodeString, int pageIndex,
			int x, int y, int width, int height);

	public native int getPageCount(int objID);

	public native byte[] getData(int objID);

	public native byte[] getAIPData(int objID);
	public native int setValue(int objID, String key, String value);
	public native int setValueEx(int objID, String Key, int Row, int Col , String Value);
	public native String getValueEx(int objID, String Key, int Row, String name, int Col , String Defalut);
	public native String getNextSeal(int objID, String userString);
	
	
	public native int gotoPage(int objID, int pageIndex);

	public native int setPenProp(int objID, int penwidth, int pencolor);

	public native int setNotePos(int objID, String bookStr, int position,
			int hLoc, int vLoc, int rotate);

	public native float getPageWidth(int objID);

	public native float getPageHeight(int objID);

	public native int verifyLic(String licenseStr, String info);

	public native int pasteNodesToArea(int objID, String nodeString,
			String hitData);

	public native int setUserInfoEx(int objID, String password, int infoType,
			int uid, String Josn);

	public native String getNoteByIndex(int objID, int nEnc, int bUserID);

	public native int getNoteNum(int objID, int nEnc, int bUserID);

	public native int setNotePosEx(int objID, String bookStr, int nEnc,
			int startLoc, int vLoc, int rotate, int showtype);

	public native int saveFile(int objID, String data);
	
	public native int saveFileEx(int objID, String path, int enc);
	
	public native int addSeal(int objID, String dataStr, String strData, String oddStr);
	

	public native byte[] getSealSignSHAData(int objID, String nodeIDStr);

	public native byte[] getSealSignOriData(int objID, String nodeIDStr);

	public native byte[] getSealP7(int objID, String nodeIDStr);

	/**
	 * Loads a PKCS#12 key store from the file at pfxPath, using psd as its password. The stream is
	 * closed in finally even when loading fails. Each caught exception is printed and null is
	 * returned instead of the exception being thrown.
	 */
	private static KeyStore getKeyStore(String pfxPath, String psd){
		
		try {
		    KeyStore instance = KeyStore.getInstance("pkcs12"); 
		    InputStream in = new FileInputStream(pfxPath); 
		    try {
		        instance.load(in, psd.toCharArray());
		    } finally {
		        in.close();
		    }
		    return instance;
		    } catch (KeyStoreException e) { 
		    e.printStackTrace();
		    } catch (FileNotFoundException e) { 
		    e.printStackTrace();
		    } catch (IOException e) { 
		    e.printStackTrace();
		    } catch (NoSuchAlgorithmException e) { 
		    e.printStackTrace();
		    } catch (CertificateException e) { 
		    e.printStackTrace();
		    } 
		    return null;
	}

	public native byte[] getSignSHAData(int objID);

	public native int getSignPos(int objID);
	public native int[] getSealPos(int objID,String str);

	public native String findText(int objID, String searchText, int pagePos,
			int charCount, int startCharPos, int flag);

	public native String findTextEx(int objID, String searchText, int pageIndex,
			int charCount, int startcharPos, int endcharPos, int flag);

	public native byte[] getAttachData(int openid, int nendIdx);
	public native int setSealBmpData(int openid, String sealID, int Mode);
	public native int setSealMode(int openid, int Mode);

	/**
	 * Maps one 4-bit value to the byte of its hex digit; only 0 to 15 reach it from toHexDigits,
	 * and any other value falls to the default case.
	 */
	private byte toByte(int i) throws Exception {
		byte b;
		switch (i) {
		case 0:
			b = (byte) 0x30;
			break;
		case 1:
			b = (byte) 0x31;
			break;
		case 2:
			b = (byte) 0x32;
			break;
		case 3:
			b = (byte) 0x33;
			break;
		case 4:
			b = (byte) 0x34;
			break;
		case 5:
			b = (byte) 0x35;
			break;
		case 6:
			b = (byte) 0x36;
			break;
		case 7:
			b = (byte) 0x37;
			break;
		case 8:
			b = (byte) 0x38;
			break;
		case 9:
			b = (byte) 0x39;
			break;
		case 10:
			b = (byte) 0x61;
			break;
		case 11:
			b = (byte) 0x62;
			break;
		case 12:
			b = (byte) 0x63;
			break;
		case 13:
			b = (byte) 0x64;
			break;
		case 14:
			b = (byte) 0x65;
			break;
		default:
			b = (byte) 0x66;
		}
		return b;
	}

	private byte[] toHexDigits(byte b) throws Exception {
		byte[] rb = new byte[2];
		// Splits one byte into high and low nibbles; masking after the sign-extending widening
		// keeps negative bytes in range, e.g. 0xA7 gives 10 and 7.
		int i1 = (b & 0xF0) >> 4;
		int i2 = b & 0x0F;
		rb[0] = toByte(i1);
		rb[1] = toByte(i2);
		return rb;
	}

	/**
	 * 将签名数据按十六进制文本写入pdf数据的指定位置
	 */
	private byte[] writeHexSignature(byte[] pdfbs, int pos, byte[] singedData) {
		// Each signature byte becomes two text bytes, so 3 signed bytes fill 6 bytes of pdfbs,
		// from pos to pos+5.
		byte[] insertBs = new byte[singedData.length * 2];
		try {
			int i;
			for (i = 0; i < singedData.length; i++) {
				byte[] temp = toHexDigits(singedData[i]);
				insertBs[i * 2] = temp[0];
				insertBs[i * 2 + 1] = temp[1];
			}
			// Overwrites pdfbs in place and returns the same array. If pos plus the doubled length
			// runs past the array's end, the index exception is caught below and null is returned,
			// with the bytes before that point already changed.
			for (i = pos; i < pos + insertBs.length; i++) {
				pdfbs[i] = insertBs[i - pos];
			}
			return pdfbs;
		} catch (Exception e) {
			e.printStackTrace();
			pdfbs = null;
		}
		return pdfbs;
	}


	/**
	 * PDF bytes carrying the signature written by the last successful sealMode 1 call of
	 * addSealNew; opensealFile opens them.
	 */
	private byte[] savebs;

	/**
	 * 签章用到的方法
	 * @param pageNo 签章页号
	 * @param x 签章位置x
	 * @param y 签章位置y
	 * @param sealPath 印章路径
	 * @param pfxPath 证书路径
	 * @param pfxPwd 证书密码
	 * @param sealId 印章编号
	 * @param sealMode 签章模式
	 * @return 是否成功
	 */
	public boolean addSealNew(int pageNo, int x, int y, String sealPath,String pfxPath,String pfxPwd,String sealId,int sealMode) {
		String _dataStr;
		// The seal argument text is page, x, a kind marker (4 for inline "STRDATA:" data, 8 for a
		// path), then y and the data. For example, page 0, x 100, y 200 and path /s.png give
		// "0,100,8,200,/s.png".
		if (sealPath.startsWith("STRDATA:")) {
			String sealData = sealPath.replace("STRDATA:", "");
			_dataStr = String.format("%d,%d,4,%d,%s", pageNo, x, y, sealData);
		} else {
			_dataStr = String.format("%d,%d,8,%d,%s", pageNo, x, y, sealPath);
		}
		
		// The mode is set on the native document before either addSeal call below.
		setSealMode(objID, sealMode);
		
		if(sealMode==1){ 
		System.out.println("sealMode:"+sealMode);
			int ret=addSeal(objID, _dataStr, "", "AUTO_ADD_SEAL_FROM_PATH");
			System.out.println("ret:"+ret);
			// Only a successful native seal in mode 1 leads to signing in Java. When ret is not 1,
			// execution falls through to the certificate-based addSeal below, which for mode 1
			// uses the "ANDROID_" option.
			if (ret == 1){
			try {
				//根据objid获取pdf原文内容
				byte[] pdfbs = getData(objID);
				System.out.println("pdfbs"+pdfbs.length);
				//根据objId获取签章的软加密原文内容
				byte[] data = getSignSHAData(objID);
				System.out.println("data"+data.length);
				//根据objid获取签名CA的位置
				int pos = getSignPos(objID);
				System.out.println("pos"+pos);

				//根据pfxPath和pfxPwd获取证书
				KeyStore ks = getKeyStore(pfxPath, pfxPwd);
				//P7签名
				byte[] signedData = CertUtil.signP7Bytes(data,ks,pfxPwd);
				// On success the patched bytes become savebs and true is returned; a null result
				// from writeHexSignature leaves savebs unchanged.
				byte[] patched = writeHexSignature(pdfbs, pos, signedData);
				if (patched == null)
					return false;
				savebs = patched;
				return true;
			} catch (Exception e) {
			
				e.printStackTrace();
				return false;
			}
				
			}
		
		}
		//证书密码
		String _pfxStr;
		// An empty password passes the path alone; otherwise the password is appended as
		// "path;PWD:=password".
		if (pfxPwd.equals(""))
			_pfxStr = pfxPath;
		else
			_pfxStr = String.format("%s;PWD:=%s", pfxPath, pfxPwd);
		System.out.println("pfx:"+pfxPath);

		int ret;
		// Mode 2 seals with the "AUTO_ADD_SEAL_FROM_PATH:" option plus sealId. Every other mode,
		// including mode 1 after a failed first attempt, uses the "ANDROID_" prefix.
		if(sealMode==2){

			ret = addSeal(objID, _dataStr, _pfxStr, "AUTO_ADD_SEAL_FROM_PATH:"+sealId);
		}else {

			ret = addSeal(objID, _dataStr, _pfxStr,"ANDROID_"+sealId);
		}
		System.out.println("addseal:"+ret);

		// Success is a native return value of exactly 1.
		return ret == 1;
	}

	public int opensealFile(){
		// Opens savebs through the byte-array openFile, so it depends on an earlier successful
		// sealMode 1 call of addSealNew.
		return openFile(savebs);
	}
	public int openFile(String path) {
		// An open document is saved with an empty data string before its handle is replaced; the
		// page count is then read for the new handle.
		if (objID != 0) {
		
			saveFile(objID, "");
		}
		objID = openObj(path, 1);
		numPages = getPageCount(objID);
		return objID;
	}

	public int openFile(String path, int type) {
		if (objID != 0) {
			saveFile(objID, "");
		}
		objID = openObj(path, type);
		numPages = getPageCount(objID);
		return objID;
	}

	public int openTempFile(String path) {

		if (objID != 0) {
			saveFile(objID, "");
		}
		objID = openTempObj(path);
		numPages = getPageCount(objID);
		return objID;
	}

	public int openTempFile(byte[] data) {
		if (objID != 0) {
			saveFile(objID, "");
		}
		objID = openTempData(data);
		numPages = getPageCount(objID);
		return objID;
	}

	/**
	 * Opens with an empty path and sets numPages to 1 without asking the native library.
	 */
	public int openFile() {
		if (objID != 0) {
			saveFile(objID, "");
		}
		objID = openObj("", 1);
		numPages = 1;
		return objID;
	}

	public int openFile(byte[] data) {
		if (objID != 0) {
			saveFile(objID, "");
		}
		objID = openData(data);
		numPages = getPageCount(objID);
		return objID;
	}

	public int gotoPageNew(int pageIndex) {
		// Clamps the index to 0..numPages-1 (with 5 pages, 9 becomes 4 and -2 becomes 0), then
		// reads the page size into the fields.
		if (pageIndex > (numPages - 1))
			pageIndex = numPages - 1;
		else {
			if (pageIndex < 0)
				pageIndex = 0;
		}
		int gotopage = gotoPage(objID, pageIndex);
		pageWidth = getPageWidth(objID);
		pageHeight = getPageHeight(objID);
		return gotopage;
	}

	private native int openData(byte[] data);

	/**
	 * Inserts through the native insertPage on the current document; numPages is not refreshed
	 * here.
	 */
	public int insertEmptyPage(int width, int height, int index) {
		return insertPage(objID, width, height, index);
	}

	/**
	 * @param abmp
	 *            Bitmap类数据
	 * @param pageIndex
	 *            页码
	 */
	public native int attachPageBmp(Bitmap abmp, int pageIndex);

	/**
	 * @param abmp
	 *            Bitmap类数据
	 * @param pageIndex
	 *            页码
	 */
	public native int detachPageBmp(Bitmap abmp, int pageIndex);

	/**
	 * 合并文档
	 * @param objID 打开的文档ID
	 * @param path  合并文档的路径
	 * @param pageIndex 合并位置
	 */
	public native int mergeFile(int objID, String path, int pageIndex);
}
