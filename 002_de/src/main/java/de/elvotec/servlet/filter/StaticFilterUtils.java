package de.elvotec.servlet.filter;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

@RevisionInfo(revision = "$Revision: 63287 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StaticFilterUtils {
	/** 
	 * This class is a util and should not be instantiated
	 */
	private StaticFilterUtils() {
	}
	

	/**
	 * checks if access to a specific file is granted, i.e. the file lies inside
	 * the web application but not inside WEB-INF
	 * 
	 * @param request current HttpServletRequest object
	 * @param file file to be accessed as a file object
	 * @return true if access is allowed
	 * @throws IOException if an IO error occurred
	 */
	public static boolean isFileAccessGranted(HttpServletRequest request, File file) throws IOException {
		boolean result = false;
		// Both roots are canonicalised so links and ".." segments compare by their real location.
		String webInfAppPath = new File(request.getSession().getServletContext().getRealPath("/WEB-INF")).getCanonicalPath();
		String webAppPath = new File(request.getSession().getServletContext().getRealPath("")).getCanonicalPath();

        String canonicalPath = file.getCanonicalPath();
		// Access requires being inside the application root and outside WEB-INF; a path equal to
		// the WEB-INF folder itself is refused.
		if (isInside(webAppPath, canonicalPath) && !isInside(webInfAppPath, canonicalPath)) {
			result = true;
		}

		return result;
	}

	private static boolean isInside(String folderPath, String filePath) {
		// The trailing separator keeps "/app/WEB-INF2" from matching "/app/WEB-INF"; an exact
		// match of the folder counts as inside.
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}
}
