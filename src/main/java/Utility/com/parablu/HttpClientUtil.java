package Utility.com.parablu;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP client the utilities send their requests through. It opens http:// URLs and
 * https:// URLs whose certificates the JVM's trust store accepts.
 */
public class HttpClientUtil {

	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}
}
