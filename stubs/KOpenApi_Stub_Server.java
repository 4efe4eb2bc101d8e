// Stand-in for the forecast servers, for the tests and the example: not the real service.
// Reached as the client's HTTP proxy, it answers every GET with a small XML document made from
// the request (host, script path, each query parameter), gzip-encoded when the request accepts
// gzip, plain when started with "plain".
// Run: java stubs/KOpenApi_Stub_Server.java PORT [plain]

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KOpenApi_Stub_Server
{
	public static HttpServer Start(int nPort, boolean bPlain) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		server.createContext("/", exchange -> Answer(exchange, bPlain));
		server.start();
		return server;
	}

	private static void Answer(HttpExchange exchange, boolean bPlain) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String strHost = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		StringBuilder strXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response host=\""
			+ Escape(strHost) + "\" path=\"" + Escape(uri.getPath()) + "\">\n");
		if(uri.getRawQuery() != null)
		{
			for(String strPair : uri.getRawQuery().split("&"))
			{
				String[] strPart = strPair.split("=", 2);
				strXml.append("\t<param name=\"" + Escape(Decode(strPart[0])) + "\">"
					+ Escape(strPart.length > 1 ? Decode(strPart[1]) : "") + "</param>\n");
			}
		}
		strXml.append("</response>\n");

		String strAccept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		boolean bGzip = !bPlain && strAccept != null && strAccept.contains("gzip");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		if(bGzip)
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		exchange.sendResponseHeaders(200, 0);
		OutputStream os = exchange.getResponseBody();
		if(bGzip)
			os = new GZIPOutputStream(os);
		os.write(strXml.toString().getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	private static String Decode(String strText)
	{
		return URLDecoder.decode(strText, StandardCharsets.UTF_8);
	}

	private static String Escape(String strText)
	{
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException
	{
		boolean bPlain = args.length > 1 && args[1].equals("plain");
		Start(Integer.parseInt(args[0]), bPlain);
		System.out.println("Forecast stand-in listening on 127.0.0.1:" + args[0] + (bPlain ? " (plain)" : " (gzip)"));
	}
}
