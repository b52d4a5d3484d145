/*
 * Loads the "messages" bundle for the default locale once. get looks up a key, and format fills
 * its {0}-style placeholders through MessageFormat.
 */
package drarania.util.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Localized texts from the "messages" resource bundle.
 */
public final class Messages {
	private static final Messages instance = new Messages();
	private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

	public static Messages getInstance() {
		return instance;
	}

	public String get(String key) {
		return bundle.getString(key);
	}

	public String format(String key, Object... args) {
		return MessageFormat.format(get(key), args);
	}
}
