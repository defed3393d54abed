package de.elvotec.idea.util.i18n;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Resource bundle for different languages within the CIS namespace
 *
 */
@RevisionInfo(revision = "$Revision: 1.33 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CisResourceBundle extends ListResourceBundle implements BasicCisResourceBundle {

	private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

	public static String SESSION_PARM_SHOWKEYS      = "CisResourceBundle.ShowKeys";
	public static String SESSION_PARM_COLLECTION    = "CisResourceBundle.KeyCollection";

	private boolean showKeys = false;
	private boolean showKeysPropertyRead = false;
	private String language;

	private Properties resource;
	private ServerInfo serverInfo;

	/**
	 * Construct the resource bundle
	 */
	public CisResourceBundle() {
		// The language is taken from the suffix after the last underscore of the runtime class
		// name, so a subclass such as CisResourceBundle_de reads resource_de.properties next to
		// that class.
		String className = getClass().getName();
		language = "";
		int index = className.lastIndexOf('_');
		String fileName = "resource"; // default: for english no locale used

		if (index > -1) {
			language = className.substring(index + 1);

			// English uses the unsuffixed resource.properties; CisResourceBundle_en and the base
			// class both read it.
			if (!"en".equals(language)) { // exception: english has no locale
				fileName = fileName + "_" + language;
			}
		}

		fileName = fileName + ".properties";
		InputStream input = getClass().getResourceAsStream(fileName);

		resource = new Properties();

		// Set only after the file name is built, so the default "en" never adds a suffix to the
		// file name.
		if (language.isEmpty()) {
			language = "en"; // default language is english
		}

		// A missing properties file is not an error: the bundle stays empty and lookups fall back
		// or return the key.
		if (input != null) {
			try {
				resource.load(input);
			} catch (IOException ex) {
				Console.out.println("FATAL: an exception occured!");
				Console.out.println("Cannot load the resource properties for language:" + language + ".");
				ex.printStackTrace(Console.err);
			}
		}

		serverInfo = (ServerInfo) Startup.getDiscoverSingleton().get(SingletonEnum.SERVERINFO);
		// SysProp may not be initialised yet during construction; showKeys() retries the read on
		// later lookups until it is.
		initShowKeys(true);
	} // CisResourceBundle


	/**
	 * If the system property <i>reddot.debug.showkeys</i> is set to true
	 * then the keys will be added to every resource. This usefull when translating the resource
	 * infromation.
	 * @param firstInitOnly boolean
	 */
	private void initShowKeys(boolean firstInitOnly) {
		// With firstInitOnly the property is read only until SysProp reports it initialised; false
		// forces a re-read.
		if (!firstInitOnly ||!showKeysPropertyRead) {
			showKeys = SysProp.getBoolean("reddot.debug.showkeys");
			// Test whether the property is currently available
			if (SysProp.isInitialised()) {
				showKeysPropertyRead=true;
			}
		}
	}

	/**
	 * Check if the keys should be shown.
	 *
	 */
	private boolean showKeys() {
		initShowKeys(true);
		return showKeys;
	}


	// class methods
	public static CisResourceBundle getBundle() {
		return (CisResourceBundle) ResourceBundle.getBundle(CisResourceBundle.class.getName());
	} // getBundle

	public static CisResourceBundle getBundle(Locale locale) {
		return (CisResourceBundle) ResourceBundle.getBundle(CisResourceBundle.class.getName(), locale);
	}

	public String get(String[] prefixes, String aKey) {

		String result = getText(aKey,null, showKeys());

		// A prefix is tried only when the plain key found nothing, which shows as the key coming
		// back unchanged; the first prefix whose key resolves wins.
		if (aKey.equals(result) && prefixes!=null && prefixes.length>0) {
			for (int i=0; i<prefixes.length;i++) {
				String testkey = prefixes[i] + aKey;
				String testresult = getText(testkey, null, showKeys());
				if (!testkey.equals(testresult)) {
					result = testresult;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Get an entry of the resource bundle. If showKeys() is true, the key is integrated to the string :-)
	 *
	 */
	@Override
	public String get(String aKey) {
		return getText(aKey,null, showKeys());
	}


	/**
	 * @param aKey
	 * @param showKeys if true a corresponding key info is returned with the value
	 * @return String
	 */
	public String get(String aKey, boolean showKeys) {
		return getText(aKey,null, showKeys);
	}

	public String get(String aKey, CisResourceBundle aBundle) {
		return getText(aKey, aBundle, showKeys());
	}

	/**
	 * This method retrieves the value from the resource bundle
	 * via its unique identifier.  Escapes two following
	 * predefined characters (html entities)
	 * @param aKey the identifier for the text
	 * @param aBundle second resource bundle
	 * @return String the text
	 */
	private String getText(String aKey, CisResourceBundle aBundle, boolean showKeysFlag) {
		String result = null;

		// A null key skips both lookups and, without fallback, comes back as null.
		if (aKey != null) {
			result = (String) resource.get(aKey);
			if (result == null && aBundle != null) {
				result = aBundle.get(aKey);
			}
		}

		// Fallback is skipped for the English bundle itself, so its lookup cannot recurse into
		// itself.
		if (result == null && fallbackToDefault()) {
			CisResourceBundle rsrcDe = CisResourceBundle.getBundle(Locale.ENGLISH);
			if (rsrcDe != this) {
				result = rsrcDe.get(aKey);
			}
		}

		// Key info is appended only to found text, never to a key returned as its own text.
		if (result == null) {
			result = aKey;
		} else if (showKeysFlag) {
			result = result + getKeyInfo(aKey);
		}

		// Runs after the key info is appended, so the doubled "<<" and ">>" written by getKeyInfo
		// are turned into marker characters here too.
		result = escapeDoublePredefinedChars(result);

		// receive "???" for unaccceptable keys
		if ("???".equals(result)) {
			CisResourceBundle rsrcDe = CisResourceBundle.getBundle(LocaleHelper.getInstance().getDefaultLocale());
			if (rsrcDe != this) {
				result = "??? (" + rsrcDe.get(aKey) + ")";
			}

		}

		return result;
	}

	/**
	 * Use Fallback to defaulkt language english?
	 *
	 * If the user has InternalDeveloper licence:
	 * Do not use a fallback to the default English language - warn about
	 * missing translations!
	 *
	 * @return
	 */
	protected boolean fallbackToDefault() {
		boolean result = false;
		// Without a license instance there is no English fallback.
		ServerLicenses serverLicenses = Startup.getDiscoverSingleton().get(ServerLicenses.class);
		if (serverLicenses != null) {
			result = !serverLicenses.hasLimitedDeveloperLicense();
		}
		return result;
	}

	/**
	 * Escapes two following
	 * predefined characters (html entities)
	 *
	 * @param text the text to escape
	 * @return String the escaped text
	 */
	private static String escapeDoublePredefinedChars(String text) {
		if (text == null) {
			return text;
		}

		StringBuilder sb = new StringBuilder(text);

		int lenMinus1 = text.length() - 1;
		char c;
		int i = 0;

		// Stops one before the end because each check reads the next char; a doubled pair such as
		// "&&" becomes the marker char 0xf777 followed by the second char, and both are skipped so
		// "&&&" changes only its first pair.
		for (; i < lenMinus1; i++) {
			c = sb.charAt(i);

			switch (c) {
			case '&':
			case '<':
			case '>':
				if (c == sb.charAt(i + 1)) {
					sb.setCharAt(i, (char) 0xf777);
					i++;
				}
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the ThreadInfo object for the current thread. If no object
	 * is available, null is returned.
	 *
	 * @return ThreadInfo the ThreadInfo object for the current thread
	 */
	private ThreadInfo getCurrentThreadInfo() {
		Thread currentThread = Thread.currentThread();
		ThreadInfo threadInfo = null;
		if (currentThread != null) {
			ThreadCenter threadCenter = ThreadCenter.getInstance();
			if (threadCenter != null) {
				threadInfo = threadCenter.getThreadInfo(currentThread, true);
			}
		}
		return threadInfo;
	}

	private String getKeyInfo(String aKey) {
		String result = "";
		ThreadInfo threadInfo = getCurrentThreadInfo();
		// Without thread info for the current thread, or on any failure, the key info is an empty
		// string.
		if (threadInfo != null) {
			try {
				String sessionId = threadInfo.getRequestor().getId();
				StringBuilder url = new StringBuilder();
				url.append(this.serverInfo.getIdeaAbsolutePrefix());
				url.append("/iwebformtest/").append(sessionId).append("/key/info");
				url.append("?key=").append(URIHelper.encode(aKey));

				StringBuilder img = new StringBuilder();
				img.append(this.serverInfo.getIdeaAbsolutePrefix());
				img.append("/ibr/").append(sessionId);
				img.append("/get/image.dev.dot");

				HtmlAnchorNode hrefNode = new HtmlAnchorNode(aKey);
				hrefNode.setHRef(url.toString());
				hrefNode.setTarget("keyInfo");

				HtmlImageNode imgNode = new HtmlImageNode(img.toString(), aKey);
				imgNode.setAttribute("border", "0");

				hrefNode.appendChild(imgNode);

				result = hrefNode.printRaw();
				// Angle brackets are doubled and double quotes become single quotes so the markup
				// survives the escaping in escapeDoublePredefinedChars.
				result = StringTool.replace(result, "<", "<<");
				result = StringTool.replace(result, ">", ">>");
				result = StringTool.replace(result, "\"", "'");
			} catch (Throwable t) {
				logLogger.log("", t);
			}
		}
		return result;
	}



	// abstract
	@Override
	protected Object[][] getContents() {
		// All texts come from the properties file; this one-entry table only satisfies
		// ListResourceBundle.
		return new String[][] {
				{ "", "" } // just a place holder
		};
	}

	/**
	 * @return the language of this bundle
	 */
	public String getLanguage() {
		return language;
	}

} // CisResourceBundle
