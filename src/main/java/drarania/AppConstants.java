package drarania;

public final class AppConstants {
	/** URLs that proxy detection asks the system's proxy selector about. */
	public static final String[] PROXY_CHECK_URLS = { "http://www.google.com/", "https://www.google.com/" };
}
