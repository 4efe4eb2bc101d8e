import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.melsara.kweatheropenapi.KOpenApi_Client;

public class KOpenApi_ClientTest
{
	// Keys that Check_Key refuses: a short one, and one whose checksum character (index 7) is no hex digit.
	private static final String SHORT_KEY		= "0123456789";
	private static final String REFUSED_KEY		= "0123456z0123456789";

	@Test
	public void Init_ClientKey_Refuses_Bad_Keys()
	{
		KOpenApi_Client client = new KOpenApi_Client();
		assertEquals(KOpenApi_Client.MELSARA_OPEN_API_KEY_FAIL, client.Init_ClientKey(SHORT_KEY));
		assertEquals(KOpenApi_Client.MELSARA_OPEN_API_KEY_FAIL, client.Init_ClientKey(REFUSED_KEY));
	}
}
