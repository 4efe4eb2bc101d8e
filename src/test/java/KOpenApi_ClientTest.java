/*
 * Runs the client against two local HTTP servers, one answering gzip-encoded and one plain,
 * reached through the JVM-wide proxy properties so that each request's URL is sent to a local
 * server. Those servers answer with XML built from the request's host, path and query, so each
 * test reads a saved file and checks which script and parameters the client sent. Tests poll
 * nStatement until it leaves 0, then poll the file until it is complete. The proxy port is global
 * state, so any test that moves it puts it back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsara.kweatheropenapi.KOpenApi_Client;
import com.sun.net.httpserver.HttpServer;

public class KOpenApi_ClientTest
{
	// Keys that Check_Key refuses: a short one, and one whose checksum character (index 7) is no hex digit.
	private static final String SHORT_KEY		= "0123456789";
	private static final String REFUSED_KEY		= "0123456z0123456789";
	private static final int SUC				= KOpenApi_Client.MELSARA_OPEN_API_REQUEST_SUC;
	private static final int FAIL				= KOpenApi_Client.MELSARA_OPEN_API_REQUEST_FAIL;

	private static HttpServer gzipServer;
	private static HttpServer plainServer;

	@Rule
	public TemporaryFolder folder				= new TemporaryFolder();

	@BeforeClass
	public static void Start_Stubs() throws Exception
	{
		// Port 0 lets the system pick a free port for each server; the real ports are read back
		// through getAddress().
		gzipServer								= KOpenApi_Stub_Server.Start(0, false);
		plainServer								= KOpenApi_Stub_Server.Start(0, true);
		// Only the port changes between tests. Through a proxy the request line carries the full
		// URL, so the host attribute in the answer is the host the client aimed at.
		System.setProperty("http.proxyHost", "127.0.0.1");
		Use_Proxy(gzipServer.getAddress().getPort());
	}

	@AfterClass
	public static void Stop_Stubs()
	{
		gzipServer.stop(0);
		plainServer.stop(0);
	}

	private static void Use_Proxy(int nPort)
	{
		System.setProperty("http.proxyPort", String.valueOf(nPort));
	}

	private KOpenApi_Client New_Client()
	{
		KOpenApi_Client client					= new KOpenApi_Client();
		client.set_Path(folder.getRoot() + File.separator);
		// Init_ClientKey refuses this key (see the first test), yet the request tests expect it to
		// come back as the "keys" parameter.
		client.Init_ClientKey(REFUSED_KEY);
		return client;
	}

	private static int Wait_Status(KOpenApi_Client client) throws Exception
	{
		// Polls at most 200 times at 25 ms, about 5 s; a result of 0 means the request never
		// finished.
		for(int i = 0; i < 200 && client.nStatement == 0; i++)
			Thread.sleep(25);
		return client.nStatement;
	}

	// Waits for the request to end well and for its file to hold the whole answer.
	private String Saved(KOpenApi_Client client, String strName) throws Exception
	{
		assertEquals(SUC, Wait_Status(client));
		File file								= new File(folder.getRoot(), strName);
		String strText							= "";
		// The local server writes "</response>\n" last, so a file read before that ending arrives
		// is still incomplete and is read again, up to about 5 s.
		for(int i = 0; i < 200 && !strText.endsWith("</response>\n"); i++, Thread.sleep(25))
			strText = file.exists() ? Files.readString(file.toPath()) : "";
		return strText;
	}

	private static void Assert_Holds(String strText, String... strParts)
	{
		for(String strPart : strParts)
			assertTrue(strText, strText.contains(strPart));
	}

	@Test
	public void Init_ClientKey_Refuses_Bad_Keys()
	{
		KOpenApi_Client client					= new KOpenApi_Client();
		assertEquals(KOpenApi_Client.MELSARA_OPEN_API_KEY_FAIL, client.Init_ClientKey(SHORT_KEY));
		assertEquals(KOpenApi_Client.MELSARA_OPEN_API_KEY_FAIL, client.Init_ClientKey(REFUSED_KEY));
	}

	@Test
	public void Request_Region_Saves_Today() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		assertEquals(SUC, client.Request_Region(1, "10132"));
		Assert_Holds(Saved(client, "today.xml"), "host=\"openapi.forecast.example\"", "/getXML_today.php",
			"\"keys\">" + REFUSED_KEY + "<", "\"region\">10132<");
	}

	@Test
	public void Request_Contents_Saves_News() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		assertEquals(SUC, client.Request_Contents(12, "weather", "5"));
		Assert_Holds(Saved(client, "news.xml"), "/getXML_news.php", "\"keys\">" + REFUSED_KEY + "<",
			"\"ctgnm\">weather<", "\"cnt\">5<");
	}

	@Test
	public void Request_LonLat_Saves_Lon_Lat() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		client.Request_LonLat("126.97", "37.56");
		Assert_Holds(Saved(client, "lon_lat.xml"), "/getXML_lonlat_ext.php", "\"keys\">" + REFUSED_KEY + "<",
			"\"lon\">126.97<", "\"lat\">37.56<");
	}

	@Test
	public void Request_Search_Saves_Search() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		client.Request_Search("Seoul Station");
		Assert_Holds(Saved(client, "search.xml"), "/getXML_string_ext.php", "\"keys\">" + REFUSED_KEY + "<",
			"\"str\">Seoul Station<");
	}

	@Test
	public void Unlisted_Region_And_Wrong_Types_Send_Nothing() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		// Region "99999" is refused, and so are types 12 for a region request and 11 for a
		// contents request; each returns FAIL at once.
		assertEquals(FAIL, client.Request_Region(1, "99999"));
		assertEquals(FAIL, client.Request_Region(12, "10132"));
		assertEquals(FAIL, client.Request_Contents(11, "weather", "5"));
		// The search runs so that Saved can wait for a real request to finish; the folder listing
		// then shows that none of the refused calls wrote a file.
		client.Request_Search("Seoul");
		Saved(client, "search.xml");
		assertArrayEquals(new String[] { "search.xml" }, folder.getRoot().list());
	}

	@Test
	public void Plain_Answer_Is_Saved_As_It_Came() throws Exception
	{
		// The plain server never sets Content-Encoding, so the client has to save an answer that
		// is not gzip-encoded.
		Use_Proxy(plainServer.getAddress().getPort());
		try
		{
			KOpenApi_Client client				= New_Client();
			client.Request_Region(5, "13694");
			Assert_Holds(Saved(client, "life_day.xml"), "/getXML_life_days.php", "\"region\">13694<");
		}
		finally
		{
			Use_Proxy(gzipServer.getAddress().getPort());
		}
	}

	@Test
	public void Unreachable_Server_Gives_Request_Fail() throws Exception
	{
		// Binding to port 0 and then closing the socket gives a local port with nothing listening,
		// so the connection is refused.
		ServerSocket closed						= new ServerSocket(0);
		closed.close();
		Use_Proxy(closed.getLocalPort());
		try
		{
			KOpenApi_Client client				= New_Client();
			client.Request_Search("Seoul");
			assertEquals(FAIL, Wait_Status(client));
		}
		finally
		{
			Use_Proxy(gzipServer.getAddress().getPort());
		}
	}

	@Test
	public void Missing_Folder_Gives_File_Fail() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		// A request that ended well first, so a stale status would show as success.
		client.Request_Search("Seoul");
		Saved(client, "search.xml");
		// The "missing" folder is never created, so writing the answer file there fails after a
		// good download.
		client.set_Path(new File(folder.getRoot(), "missing") + File.separator);
		client.Request_Search("Seoul");
		assertEquals(KOpenApi_Client.MELSARA_OPEN_API_REQUEST_FILE_FAIL, Wait_Status(client));
	}

	@Test
	public void Back_To_Back_Requests_Save_Their_Own_Files() throws Exception
	{
		KOpenApi_Client client					= New_Client();
		// The second request starts without waiting for the first; each must still land in its own
		// file, type 1 in today.xml and type 11 in world_jisu.xml.
		client.Request_Region(1, "10132");
		client.Request_Region(11, "10198");
		Assert_Holds(Saved(client, "today.xml"), "/getXML_today.php", "\"region\">10132<");
		Assert_Holds(Saved(client, "world_jisu.xml"), "/getXML_jisu_world.php", "\"region\">10198<");
	}
}
