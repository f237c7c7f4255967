/*
 * Converts a string through a mapping table fetched over HTTP, decoding UTF-16 surrogate pairs
 * into code points before lookup. convert clears the previous result, and getConvertTable fetches
 * XML for the source text and loads its Mapping src/dest hex pairs into mTable. Only on
 * RETURN_SUCCESS does beginConvert build mDest for getResult. Each source code point, whether one
 * char or a pair, is replaced by its mapped value or kept, then re-encoded with Character.toChars.
 */
package com.weldedor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UnicodeEUDConvert {
	//錯誤代碼
	public final int RETURN_SUCCESS = 1;
	public final int RETURN_EXCEPTION = -1;
	public final int RETURN_HTTP_ERROR = -2;
	public final int RETURN_XML_NOT_FOUND = -3;
	public final int RETURN_TABLE_ERROR = -4;
	public final int RETURN_TABLE_NO_RECORD = -5;
	
	//轉換對照表
	private HashMap mTable = new HashMap();
	/**
	 * mTable keeps entries across convert calls because nothing clears it; mDest is rebuilt on
	 * each call.
	 */
	private String mDest = "";
	
	//取得CreateWords XML
	private String getCreateWordsXml(String Server, int Port, String SrcStr) throws IOException  {
		String szXml = "";
		String szURLStr = "http://" +Server +":" +Port +"/CreateWords.aspx?Text=" +URLEncoder.encode(SrcStr, "UTF-8");
		
		URL tUrl = new URL(szURLStr);
		HttpURLConnection tHttpConn = (HttpURLConnection) tUrl.openConnection();
		
		tHttpConn.setRequestMethod("GET");
		tHttpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
		int nResponseCode = tHttpConn.getResponseCode();
		
		// Any non-200 status returns an empty string, which fails to parse and becomes
		// RETURN_EXCEPTION.
		if(nResponseCode==HttpURLConnection.HTTP_OK){
		    //成功，輸出 200
			String szLine = "";
			StringBuffer tSBuffer = new StringBuffer();
			
			BufferedReader tReader = new BufferedReader(new InputStreamReader(tHttpConn.getInputStream()));
			while((szLine = tReader.readLine())!=null) {
				tSBuffer.append(szLine);
			}
			tReader.close();
			szXml = tSBuffer.toString();
		}
		return szXml;
	}
	
	//處理轉換對照表
	private int getConvertTable(String Server, int Port, String SrcStr) {
		try {
			String szXml = getCreateWordsXml(Server, Port, SrcStr);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder db = dbf.newDocumentBuilder(); 
		    Document doc = db.parse(new ByteArrayInputStream(szXml.getBytes("UTF-8")));
		    doc.getDocumentElement().normalize();
		    
		    NodeList nodeLst = doc.getElementsByTagName("Mapping");
		    for (int i = 0 ; i < nodeLst.getLength() ; i++){
		    	Node n = nodeLst.item(i);
		    	Element e = (Element)n;
		    	String szSrcHex = e.getAttribute("src");
		    	String szDestHex = e.getAttribute("dest");
		    	
		    	// Hex parse errors, including a missing attribute read as an empty string, are
		    	// caught below as RETURN_EXCEPTION.
		    	int nSrc = Integer.parseInt(szSrcHex, 16);
		    	int nDest = Integer.parseInt(szDestHex, 16);
		    	
		    	// A zero on either side stops with RETURN_TABLE_ERROR; for a repeated src value
		    	// the first dest is kept.
		    	if (nSrc!=0 && nDest!=0) {
		    		if (!mTable.containsKey(nSrc)) {
		    			mTable.put(nSrc, nDest);
		    		}
		    	} else {
		    		return RETURN_TABLE_ERROR;
		    	}
		    }
		    
		    return (mTable.size()>0 ? RETURN_SUCCESS : RETURN_TABLE_NO_RECORD);
		} catch (Exception ex) {
			return RETURN_EXCEPTION;
		}
	}
	
	//超過2byte 的unicode 編碼運算
	private static int UTF16_To_Unicode(char pUTF16_1, char pUTF16_2) {
		// Clearing the surrogate base bits leaves each half's ten payload bits: for D840 and DC00,
		// 0x40 << 10 = 0x10000, OR 0 stays 0x10000, and adding 0x10000 gives 0x20000.
		int t_U1 = (pUTF16_1 & ~0xD800) << 10;
		int t_U2 = pUTF16_2 & ~0xDC00;
		return (t_U1 | t_U2) + 0x10000;
	}
	
	//轉換
	private int beginConvert(String SrcStr) {
		int nSrcCode = 0;
		int nDestCode = 0;
		
		for (int i=0 ; i < SrcStr.length() ; i++) {
			char tSrc = SrcStr.charAt(i);
			
			//高位代理字元與下一個字元合併為一個碼位
			if (tSrc >= 0xD800 && tSrc <= 0xDBFF) {
				nSrcCode = UTF16_To_Unicode(SrcStr.charAt(i), SrcStr.charAt(i+1));
				i++;
			}
			else {
				nSrcCode = tSrc;
			}
			
			if (mTable.containsKey(nSrcCode)) {
				nDestCode = (int) mTable.get(nSrcCode);
			}
			else {
				nDestCode = nSrcCode;
			}
			
			// Character.toChars yields one char for values up to 0xFFFF and a surrogate pair above
			// that, so mapped supplementary values come out as valid UTF-16.
			mDest += new String(Character.toChars(nDestCode));
		}
		
		return RETURN_SUCCESS;
	} 
	
	//轉換公開使用函數
	public int convert(String Server, int Port, String SrcStr) {
		int nReturn = 0;
		
		mDest = "";
		nReturn = getConvertTable(Server, Port, SrcStr);
		
		if (nReturn == RETURN_SUCCESS) {
			nReturn = beginConvert(SrcStr);
		}
		
		return nReturn; 
	}
	
	//取得轉換結果
	public String getResult() {
		return mDest;
	}

}
