package nl.galmefen.reflectionlib.utils;

import android.net.Uri;

/**
 * Addresses of the reflection backend. The base address and the OAuth client come from JVM
 * system properties, read at every call, so a run or a test can point them at its own server:
 * reflection.api.url (ending in "/"), reflection.client.id and reflection.client.secret.
 */
public class BackendApi {

	private static final String PROPERTY_API_URL = "reflection.api.url";
	private static final String PROPERTY_CLIENT_ID = "reflection.client.id";
	private static final String PROPERTY_CLIENT_SECRET = "reflection.client.secret";

	private static final String DEFAULT_API_URL = "http://reflection-backend.example/";
	private static final String DEFAULT_CLIENT_ID = "client-id";
	private static final String DEFAULT_CLIENT_SECRET = "client-secret";

	private static String getBaseUrl() {
		return System.getProperty(PROPERTY_API_URL, DEFAULT_API_URL);
	}

	public static String getClientId() {
		return System.getProperty(PROPERTY_CLIENT_ID, DEFAULT_CLIENT_ID);
	}

	public static String getClientSecret() {
		return System.getProperty(PROPERTY_CLIENT_SECRET, DEFAULT_CLIENT_SECRET);
	}

	/**
	 * The login page; after a login it redirects to http://fakeurl with a code.
	 */
	public static String getAuthenticationUrl() {
		return getBaseUrl() + "oauth/authorize?response_type=code&client_id=" + Uri.encode(getClientId())
				+ "&redirect_uri=http://fakeurl";
	}

	public static String getTokenUrl() {
		return getBaseUrl() + "oauth/token";
	}

	public static String getUploadFileUrl() {
		return getBaseUrl() + "api/fileupload";
	}
}
