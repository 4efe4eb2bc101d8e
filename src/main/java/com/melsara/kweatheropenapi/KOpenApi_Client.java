/*
 * Fetches weather, news, media-list, coordinate and search data as files from a web service: it
 * checks an access key, builds each request URL from a template plus the key and the caller's
 * arguments, downloads it on a background thread and saves the body under FILE_PATH. Each public
 * request method stores its arguments in the CURRENT_* fields, then Set_Url fills
 * CURRENT_REQUEST_URL and CURRENT_TYPE, then Get_Http_Request reads both. So set_Path and
 * Init_ClientKey should come first, since every URL carries AUTH_KEY and every file name starts
 * with FILE_PATH. Callers learn how a download ended by polling nStatement.
 */
package com.melsara.kweatheropenapi;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class KOpenApi_Client {
	/**
	 * Put into every request URL; it is set by Init_ClientKey even when the check fails.
	 */
	private String AUTH_KEY		 				= "";
	/**
	 * Joined to the file name with no separator added, so it must end with one, e.g. "/data/"
	 * gives "/data/today.xml".
	 */
	private String FILE_PATH					= "";
	private String AUTH_DATE					= "";
	
	
	private int[] Service_Bit 					= new int[18];
	/**
	 * Init_ClientKey returns FAIL or SUC, the Request_Region and Request_Contents methods return
	 * REQUEST_FAIL or REQUEST_SUC, and nStatement takes REQUEST_FAIL, REQUEST_SUC or
	 * REQUEST_FILE_FAIL.
	 */
	public static final int MELSARA_OPEN_API_KEY_FAIL = 0;
	public static final int MELSARA_OPEN_API_KEY_SUC = 1;
	public static final int MELSARA_OPEN_API_KEY_NOTKEY = 2;
	public static final int MELSARA_OPEN_API_REQUEST_FAIL = 3;
	public static final int MELSARA_OPEN_API_REQUEST_SUC = 4;
	public static final int MELSARA_OPEN_API_REQUEST_COUNTER_OVER = 5;
	public static final int MELSARA_OPEN_API_REQUEST_FILE_FAIL		  = 6;
	protected final int OPEN_REGION_COUNT 		= 92;
	
	
	/**
	 * Written by the download thread and read by the caller, hence volatile; with several
	 * downloads running it holds whichever finished last.
	 */
	public volatile int nStatement				= 0;
	
	private String CURRENT_REQUEST_URL 			= "";
	private String CURRENT_AREA_CODE		   	= "";
	private String CURRENT_CONTENT_TYPE			= "";
	private String CURRENT_NEWS_CNT				= "";
	private String CURRENT_LON					= "";
	private String CURRENT_LAT					= "";
	private String CURRENT_SEARCH				= "";
	
	/**
	 * Index into XML_FILE_LIST that picks the file the next download is saved to.
	 */
	private int CURRENT_TYPE					= 0;
	/**
	 * Check_Region accepts a code only if it equals one of the first OPEN_REGION_COUNT entries
	 * here.
	 */
	protected final String[] OPEN_REGION_LIST   = 
	{
			"10132","10198","10053","10245"
		  , "10246","10221","10247","10182"
		  , "10199","10201","10063","10223"
		  , "10183","10166","10248","10185"
		  , "10249","12889","10043","10069"
		  , "10093","10134","10205","10226"
		  , "12648","10251","11947","10169"
		  , "10207","10152","10227","10026"
		  , "10187","10170","12734","14561"
		  , "10253","10228","10266","10171"
		  , "10000","14481","10136","10102" 	
		  , "10188","10208","10230","10254"
		  , "10116","10210","10211","10231"	
		  , "10139","10233","10234","10213"
		  , "10236","10075","10237","10140"
		  , "10255","10238","10126","10141"
		  , "10052","10191","10192","10215"
		  , "10193","10142","10196","10267"
		  , "10156","13675","10216","10256"	
		  , "10259","10176","10143","10240"
		  , "10160","12958","10144","10163"
		  , "10145","10260","10242","10263"
		  , "10264","10218","10147","13694"
	};
	
	protected final String REQUEST_INIT_URL			=  "http://openapi.forecast.example/getXML_key_init.php?keys=%s";
	protected final String REQUEST_TODAY_URL		=  "http://openapi.forecast.example/getXML_today.php?keys=%s&region=%s";
	protected final String REQUEST_LIFE1HR_URL		=  "http://openapi.forecast.example/getXML_life_1hr.php?keys=%s&region=%s";
	protected final String REQUEST_LIFE3HR_URL		=  "http://openapi.forecast.example/getXML_life_6hr.php?keys=%s&region=%s";
	protected final String REQUEST_LIFE12HR_URL		=  "http://openapi.forecast.example/getXML_life_12hr.php?keys=%s&region=%s";
	protected final String REQUEST_DAY_URL			=  "http://openapi.forecast.example/getXML_life_days.php?keys=%s&region=%s";
	protected final String REQUEST_JISU_URL			=  "http://openapi.forecast.example/getXML_jisu.php?keys=%s&region=%s";
	
	protected final String REQUEST_WORLD_TODAY_URL	=  "http://openapi.forecast.example/getXML_world_today.php?keys=%s&region=%s";
	protected final String REQUEST_WORLD_LIFE1HR_URL=  "http://openapi.forecast.example/getXML_hour.php?keys=%s&region=%s";
	protected final String REQUEST_WORLD_DAY_URL	=  "http://openapi.forecast.example/getXML_week.php?keys=%s&region=%s";
	protected final String REQUEST_WORLD_CLIMATE_URL=  "http://openapi.forecast.example/getXML_climate.php?keys=%s&region=%s";
	protected final String REQUEST_WORLD_JISU_URL	=  "http://openapi.forecast.example/getXML_jisu_world.php?keys=%s&region=%s";
	
	protected final String REQUEST_NEWS_URL			=  "http://openapi.forecast.example/getXML_news.php?keys=%s&ctgnm=%s&cnt=%s";
	
	protected final String REQUEST_MOVVOD_URL	    	=  "http://openapimov.forecast.example/mobilekweatherList.php?keys=%s&type=%s";
	protected final String REQUEST_MOVCONTENTS_URL	        =  "http://openapiimg.forecast.example/mobilekweatherList.php?keys=%s&type=%s";
	
	protected final String REQUEST_LONLAT_URL			=  "http://openapi.forecast.example/getXML_lonlat_ext.php?keys=%s&lon=%s&lat=%s";
	protected final String REQUEST_STRING_URL			=  "http://openapi.forecast.example/getXML_string_ext.php?keys=%s&str=%s";
	
	/**
	 * Indexed by request type, e.g. type 3 (the life 6hr URL) saves to life_6hr.xml and type 16 to
	 * search.xml.
	 */
	protected final String[] XML_FILE_LIST = 
		{
				"key.xml"
			  , "today.xml"
			  , "life_1hr.xml"
			  , "life_6hr.xml"
			  , "life_12hr.xml"
			  , "life_day.xml"
			  , "jisu.xml"
			  , "world_today.xml"
			  , "world_1hr.xml"
			  , "world_week.xml"
			  , "world_climate.xml"
			  , "world_jisu.xml"
			  , "news.xml"
			  , "mov_void.xml"
			  , "mov_contents.xml"
			  , "lon_lat.xml"
			  , "search.xml"
			
		};
	
	/**
	 * The path is read when a request starts, so changing it later does not move a download
	 * already running.
	 */
	public void set_Path(String Path)
	{
		this.FILE_PATH = Path;
	}
	
	/**
	 * Returns MELSARA_OPEN_API_KEY_SUC and sends the init request when the key passes the check,
	 * MELSARA_OPEN_API_KEY_FAIL and sends nothing when it does not.
	 */
	public int Init_ClientKey(String Key)
	{
		int nResult			  		= MELSARA_OPEN_API_KEY_FAIL;
		
		// Stored before the check, so later requests use this key even when FAIL is returned.
		AUTH_KEY			  		= Key;

		if(Check_Key() == true)
		{
			Set_Url(0);
			Get_Http_Request();
			nResult					= MELSARA_OPEN_API_KEY_SUC;
		}
		return nResult;
	}
	
	/**
	 * Takes "0" plus the first six key characters as hex, XORs its bytes into a checksum starting
	 * at 8, and compares the last hex digit with the key's eighth character. Example: a key
	 * starting "123456" gives bytes 0x12, 0x34, 0x56; 8^0x12=0x1a, ^0x34=0x2e, ^0x56=0x78, so the
	 * eighth character must be "8".
	 */
	private boolean Check_Key()
	{
		boolean bResult = true;
		
		if(AUTH_KEY.length() == 18)
		{		
			//Check Sum, key value, key initialize
			String strKey 		= "0";
			strKey 				+= AUTH_KEY;
			
			// The "0" prefix makes strKey 19 characters, so this takes "0" plus the first six key
			// characters; those six must be hex digits or BigInteger throws NumberFormatException.
			String strTemp 		= strKey.substring(0,7);
			BigInteger big 		= new BigInteger(strTemp,16);
			
			byte[] numData 		= big.toByteArray();
			
			byte nCheckSum 		= 8;
			
			//Get the key signed data
			for(int i=0;i<numData.length;i++)
			{
				nCheckSum ^= numData[i];
			}
			
			
			// The byte is sign-extended, so a negative checksum gives eight hex digits, seven
			// after the cut; one from 0 to 15 gives one digit and an empty string. In either case
			// it cannot equal the single check character, and the hex digits are lowercase.
			strTemp= Integer.toHexString(nCheckSum);
			
			strTemp = strTemp.substring(1);
			//Extract the signed data from the key value
			String strCheckDigit = strKey.substring(8, 9);
			
			
			if(strTemp.equals(strCheckDigit) == true)
			{
				bResult = true;
			}
			else
			{
				bResult = false;
			}
		}
		else
		{
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Exact, case-sensitive string match by linear scan.
	 */
	private boolean Check_Region(String Code)
	{
		boolean bReturn = false;
		
		for(int i=0;i<OPEN_REGION_COUNT;i++)
		{
			if(Code.equals(OPEN_REGION_LIST[i]))
			{
				bReturn = true;
				break;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Types 1 to 11 (today, life 1hr, 6hr, 12hr, days, jisu and the five world ones) for a code
	 * in OPEN_REGION_LIST; returns MELSARA_OPEN_API_REQUEST_FAIL and sends nothing otherwise.
	 */
	public int Request_Region(int iType, String Code)
	{
		int nResult			  		= MELSARA_OPEN_API_REQUEST_FAIL;
		
		// The type range is tested first, so Check_Region runs only for types 1 to 11.
		if(iType >= 1 && iType <= 11 && Check_Region(Code) == true)
		{
			CURRENT_AREA_CODE		= Code;
			Set_Url(iType);
			Get_Http_Request();
			nResult					= MELSARA_OPEN_API_REQUEST_SUC;
		}
		return nResult;
	}
	
	/**
	 * Types 12 to 14: news (Cnt is its count), and the two media lists, which use Type only;
	 * returns MELSARA_OPEN_API_REQUEST_FAIL and sends nothing for any other type.
	 */
	public int Request_Contents(int iType, String Type, String Cnt)
	{
		int nResult			  		= MELSARA_OPEN_API_REQUEST_FAIL;
		
		// Type 12 uses both Type and Cnt; types 13 and 14 use Type only, so Cnt is ignored there.
		if(iType >= 12 && iType <= 14)
		{
			CURRENT_CONTENT_TYPE	= Type;
			CURRENT_NEWS_CNT		= Cnt;
			Set_Url(iType);
			Get_Http_Request();
			nResult					= MELSARA_OPEN_API_REQUEST_SUC;
		}
		return nResult;
	}
	
	/**
	 * Sends with no check on the values, which go into the URL unencoded; the result shows only in
	 * nStatement.
	 */
	public void Request_LonLat(String Lon, String Lat)
	{
		CURRENT_LON					= Lon;
		CURRENT_LAT					= Lat;
		Set_Url(15);
		Get_Http_Request();
	}
	
	public void Request_Search(String Search)
	{
		CURRENT_SEARCH				= Search;
		Set_Url(16);
		Get_Http_Request();
	}
	
	/**
	 * Public callers pass only 0 to 16, and each of those has its own case below.
	 */
	private void Set_Url(int iType)
	{
		this.CURRENT_TYPE = iType;
		
		switch(iType)
		{
			case 0 :
			{
				// Area code, content type, count, coordinates and search text are put into the URL
				// as they stand when this is called, so they must be set first; only the search
				// text, which may hold spaces, is URL-encoded.
				CURRENT_REQUEST_URL = String.format(REQUEST_INIT_URL,AUTH_KEY);
			}break;
			
			case 1 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_TODAY_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 2 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_LIFE1HR_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 3 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_LIFE3HR_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 4 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_LIFE12HR_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 5 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_DAY_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 6 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_JISU_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 7 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_WORLD_TODAY_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 8 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_WORLD_LIFE1HR_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 9 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_WORLD_DAY_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 10 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_WORLD_CLIMATE_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 11 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_WORLD_JISU_URL,AUTH_KEY,CURRENT_AREA_CODE);
			}break;
			
			case 12 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_NEWS_URL,AUTH_KEY,CURRENT_CONTENT_TYPE,CURRENT_NEWS_CNT);
			}break;
			
			case 13 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_MOVVOD_URL,AUTH_KEY,CURRENT_CONTENT_TYPE);
			}break;
			
			case 14 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_MOVCONTENTS_URL,AUTH_KEY,CURRENT_CONTENT_TYPE);
			}break;
			
			case 15 :
			{
				CURRENT_REQUEST_URL = String.format(REQUEST_LONLAT_URL,AUTH_KEY,CURRENT_LON,CURRENT_LAT);
			}break;
			
			case 16 :
			{
				// Spaces become "+", so "New York" is sent as "New+York".
				CURRENT_REQUEST_URL = String.format(REQUEST_STRING_URL,AUTH_KEY,URLEncoder.encode(CURRENT_SEARCH, StandardCharsets.UTF_8));
			}break;
		}
		
		
	}
	
	/**
	 * Returns as soon as the thread starts, with nStatement set to 0; the request runs in the background,
	 * saves its answer as FILE_PATH + XML_FILE_LIST[CURRENT_TYPE] and tells how it ended in nStatement.
	 */
	private void Get_Http_Request()
	{
		// The URL and the file are taken now, so a Set_Url call made before the thread runs
		// does not change this request.
		final String strUrl							= CURRENT_REQUEST_URL;
		final String strFile						= FILE_PATH + XML_FILE_LIST[CURRENT_TYPE];
		final Thread getXml = new Thread() 
		{
			public void run()
			{
				// A new client is made for each download and shut down in the finally block, so no
				// connection is kept between requests.
				HttpClient httpclient 					= new SystemDefaultHttpClient();
				HttpGet httpget 				  		= new HttpGet(strUrl); 
				
				try 
				{
					// Only asks for gzip; the body is unpacked below just when the response says
					// it was compressed.
					httpget.addHeader("Accept-Encoding", "gzip");
					HttpResponse response 			  	= httpclient.execute(httpget);
					HttpEntity  he 					  	= response.getEntity();
					InputStream is					  	=  he.getContent();
					
					
					Header contentEncoding 				 = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						is = new GZIPInputStream(is);
					
					BufferedInputStream bis 			 = new BufferedInputStream(is, 8192);
					// Starts at 50 bytes and grows as bytes are appended, so the whole body is
					// held in memory before anything is written.
					ByteArrayBuffer baf 				 = new ByteArrayBuffer(50);
				
					int current 						 = 0;
  	  			  
					// Reads one byte at a time; the 8192-byte buffer keeps that from reaching the
					// network stream on each call.
					while((current = bis.read()) != -1)
						baf.append(current);
					bis.close();
    	  
					// Overwrites any earlier file for the same type, and try-with-resources closes
					// it even when the write fails.
					try (FileOutputStream fos		 = new FileOutputStream(strFile))
					{
						fos.write(baf.toByteArray());
						// Set only after the whole body has been written; a failed write gives
						// FILE_FAIL instead.
						nStatement						 = MELSARA_OPEN_API_REQUEST_SUC;
					}
					catch (IOException e)
					{
						nStatement						 = MELSARA_OPEN_API_REQUEST_FILE_FAIL;
					}
				}
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
					nStatement							= MELSARA_OPEN_API_REQUEST_FAIL;
				}
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
					nStatement							= MELSARA_OPEN_API_REQUEST_FAIL;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					nStatement							= MELSARA_OPEN_API_REQUEST_FAIL;
				}
				finally
				{
					// Runs on every path. Exceptions not caught above end the thread with
					// nStatement still 0.
					httpclient.getConnectionManager().shutdown();
				}
      		}
    	};
		// Cleared first, so a caller waiting on it does not take the last request's status for this one's.
		nStatement									= 0;
    	getXml.start();
	}
	
	
}
