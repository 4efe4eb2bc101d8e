// Example: inits a key, requests today's weather for a region and prints the saved today.xml.
// Run: java -cp CLASSPATH example/KOpenApi_Example.java KEY REGION (see README.md)

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.melsara.kweatheropenapi.KOpenApi_Client;

public class KOpenApi_Example
{
	public static void main(String[] args) throws Exception
	{
		Path folder					= Files.createTempDirectory("kweather");
		KOpenApi_Client client		= new KOpenApi_Client();
		client.set_Path(folder + File.separator);

		System.out.println("Init_ClientKey: " + client.Init_ClientKey(args[0]));
		int nResult					= client.Request_Region(1, args[1]);
		System.out.println("Request_Region: " + nResult);
		if(nResult != KOpenApi_Client.MELSARA_OPEN_API_REQUEST_SUC)
			return;

		while(client.nStatement == 0)
			Thread.sleep(50);
		System.out.println("nStatement: " + client.nStatement);
		if(client.nStatement == KOpenApi_Client.MELSARA_OPEN_API_REQUEST_SUC)
			System.out.print(Files.readString(folder.resolve("today.xml")));
	}
}
