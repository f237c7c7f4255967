/*
 * Converts a string by fetching, over HTTP, a code point mapping table for that same string and
 * then substituting each char through it. convert clears the previous result and calls
 * getConvertTable, which requests XML from the given server and port and fills mTable from its
 * Mapping elements. Only when that returns RETURN_SUCCESS does beginConvert rewrite the string
 * into mDest, which getResult returns. Mapped values above 0xFFFF are written as a UTF-16
 * surrogate pair, built by the static helpers.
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

public class EUDCUnicodeConvert {
	//錯誤代碼
	public final int RETURN_SUCCESS = 1;
	/**
	 * Negative values are failures; only RETURN_SUCCESS means getResult holds a converted string.
	 */
	public final int RETURN_EXCEPTION = -1;
	public final int RETURN_HTTP_ERROR = -2;
	public final int RETURN_XML_NOT_FOUND = -3;
	public final int RETURN_TABLE_ERROR = -4;
	public final int RETURN_TABLE_NO_RECORD = -5;
	
	//轉換對照表
	private HashMap mTable = new HashMap();
	/**
	 * beginConvert builds this one char at a time. mTable, declared above, is never cleared, so
	 * mappings from earlier calls remain.
	 */
	private String mDest = "";
 
	//取得UnicodeSysWord XML
	private String getUnicodeSysWordsXml(String Server, int Port, String SrcStr) throws IOException  {
		String szXml = "";
		String szURLStr = "http://" +Server +":" +Port +"/GetUnicodeSysWord.aspx?Text=" +URLEncoder.encode(SrcStr, "UTF-8");
		
		URL tUrl = new URL(szURLStr);
		HttpURLConnection tHttpConn = (HttpURLConnection) tUrl.openConnection();
		
		tHttpConn.setRequestMethod("GET");
		tHttpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
		int nResponseCode = tHttpConn.getResponseCode();
		
		// Any other status leaves szXml empty, which the parser rejects, so getConvertTable
		// reports RETURN_EXCEPTION.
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
			String szXml = getUnicodeSysWordsXml(Server, Port, SrcStr);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			// With DOCTYPE declarations disallowed, a response that contains one fails to parse
			// and ends in RETURN_EXCEPTION.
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
		    	
		    	// Attributes are read as hex, e.g. "E000" gives 57344; a missing attribute reads
		    	// as an empty string and, like any non-hex text, throws and is caught as
		    	// RETURN_EXCEPTION.
		    	int nSrc = Integer.parseInt(szSrcHex, 16);
		    	int nDest = Integer.parseInt(szDestHex, 16);
		    	
		    	// A zero on either side stops at once with RETURN_TABLE_ERROR, and pairs already
		    	// read stay in mTable; for a repeated src the first dest wins.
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
	
	//轉換
	private int beginConvert(String SrcStr)  {
		int nSrcCode = 0;
		int nDestCode = 0;
		
		for (int i=0 ; i < SrcStr.length() ; i++) {
			nSrcCode = SrcStr.charAt(i);
			
			if (mTable.containsKey(nSrcCode)) {
				nDestCode = (int) mTable.get(nSrcCode);
			}
			else {
				nDestCode = nSrcCode;
			}
			
			// A value beyond 16 bits cannot fit in one char, so 0x20000 becomes the packed int
			// 0xD840DC00 and then the chars D840 and DC00.
			if (nDestCode > 0xFFFF) {
				nDestCode = Unicode_To_UTF16(nDestCode);
				mDest += new String(intToCharArray(nDestCode));
			}
			else {
				mDest += (char) nDestCode;
			}
		}
		
		return RETURN_SUCCESS;
	}
	 
	//超過2byte 的 Unicode 編碼轉成UTF-16
	public static int Unicode_To_UTF16(int pUnicode) {
		char[] t_text = intToCharArray(pUnicode);
		if (pUnicode >= 0x10000) {
			// For 0x20000: 0x20000 - 0x10000 = 0x10000, whose top ten bits 0x40 give 0xD840 and
			// whose low ten bits 0 give 0xDC00.
			t_text[0] = (char) (0xD800 | ((pUnicode - 0x10000) >> 10));
			t_text[1] = (char) (0xDC00 | ((pUnicode - 0x10000) & 0x3FF));
		}
		else {
			t_text[0] = (char) pUnicode;
			t_text[1] = '\0';
		}
		return MAKE_DWORD(t_text[0], t_text[1]);
	}
	
	public static char[] intToCharArray(int pValue) {
		char[] tChars = new char[2];
		tChars[0] = (char) (pValue >> 16); //H
		tChars[1] = (char) (pValue & 0xFFFF); //L
		return tChars;
	}
	
	public static int MAKE_DWORD(char high, char low)
	{
	    // Shift and mask bind before |, so high fills the upper 16 bits and low the lower 16;
	    // intToCharArray reverses this.
	    return (high << 16 | low & 0xFFFF);
	}
	
	//轉換公開使用函數
	public int convert(String Server, int Port, String SrcStr) {
		int nReturn = 0;
		
		// Only mDest is reset here, so a failed table load leaves it empty for getResult.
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
