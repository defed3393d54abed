package de.elvotec.samples;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.api.web.weblet.WebletAdapter;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.URIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class DemoMediatorWeblet extends WebletAdapter
{
	private static final String KEY_BASEURL = "baseURL";

	@Override
	public void handleRequest(CoaSession session, WebletRequest request, WebletResponse response) throws Exception
	{
		StringBuffer reqParamSb = new StringBuffer();
		boolean firstKey = true;
		Enumeration names = request.getParameterNames();
		// loop over all request parameter from WebletRequest (UD-params)
		while (names.hasMoreElements())
		{
			String key = (String) names.nextElement();
			if (key.equals(KEY_BASEURL) || key.equals("idea.cookies.project") || key.equals("idea.cookies.status") || key.startsWith("rde-rd:")) continue;
			// firstKey is shared by both loops, so exactly one & separates pairs across them.
			// Afterwards it also tells whether any query string exists.
			if (!firstKey) reqParamSb.append("&");
			firstKey = false;
			Object value = request.getParameterValues(key);

			encodeKeyValuePairs(key, value, reqParamSb);
		}

		// loop over all request parameter from HttpServletRequest
		HttpServletRequest httpServletReq = request.getHttpServletRequest();
		names = httpServletReq.getParameterNames();
		while (names.hasMoreElements())
		{
			String key = (String) names.nextElement();
			if (!firstKey) reqParamSb.append("&");
			firstKey = false;
			Object value = httpServletReq.getParameterValues(key);

			encodeKeyValuePairs(key, value, reqParamSb);
		}

		StringBuilder querySb = new StringBuilder("http://");
		querySb.append(request.getParameter(KEY_BASEURL));

		if (!firstKey)
		{
			querySb.append("?");
			querySb.append(reqParamSb.toString());
		}

		String externalAppURL = querySb.toString();

		// sets the content of the external application as the result string
		String result = this.getContentFromURL(externalAppURL);
		response.setWebModuleResultString(result);
	}

	private void encodeKeyValuePairs(String key, Object value, StringBuffer buffer)
	{
		// A non-array value becomes one pair. An array becomes one pair per element joined with &,
		// so tag={"a","b"} gives tag=a&tag=b.
		if (!(value instanceof String[]))
		{
			buffer.append(URIHelper.encode(key));
			buffer.append("=");
			buffer.append(URIHelper.encode(value.toString()));
		} else
		{
			String[] strArray = (String[]) value;
			for (int i = 0, arrLength = strArray.length; i < arrLength; i++)
			{
				buffer.append(URIHelper.encode(key));
				buffer.append("=");
				buffer.append(URIHelper.encode(strArray[i]));
				if (i + 1 < arrLength) buffer.append("&");
			}
		}
	}

	private String getContentFromURL(String urlString) throws IOException
	{
		URL url = new URL(urlString);

		URLConnection urlConnection = url.openConnection();
		urlConnection.setDoInput(true);
		InputStream inputStream = null;
		char[] resultCbuf = null;
		int resultCount = 0;
		// getContentLength returns -1 when the length is unknown. Only an explicit 0 skips
		// reading, which leaves the result null.
		int declaredContentByteLength = urlConnection.getContentLength();
		if (declaredContentByteLength != 0)
		{
			try
			{
				inputStream = urlConnection.getInputStream();
				String encoding = "ISO-8859-1";
				String declaredContentType = urlConnection.getContentType();
				if (declaredContentType != null)
				{
					// take the charset from the content type, if declared
					int i = declaredContentType.indexOf("charset");
					if (i != -1)
					{
						// Splits the text after "charset" on "=", ";" and space, and takes the
						// first token longer than one character. For example, "text/html;
						// charset=UTF-8" gives UTF-8.
						StringTokenizer st = new StringTokenizer(declaredContentType.substring(i + 7), "=; ");
						while (st.hasMoreTokens())
						{
							final String s = st.nextToken().trim();
							if (s.length() > 1)
							{
								encoding = s;
								break;
							}
						}
					}
				}
				InputStreamReader inputStreamReader = null;
				try
				{
					inputStreamReader = new InputStreamReader(inputStream, encoding);
					// Without a declared length, reads are 16384 chars into a 32768-char buffer. A
					// declared length of 1000 gives reads of 1000 into a 2000-char buffer. The
					// length counts bytes, so it caps what is asked per read, not the total.
					int readSize = 16384;
					int bufInitSize = 2 * readSize;
					if (declaredContentByteLength > 0)
					{
						readSize = Math.min(declaredContentByteLength, 16384);
						bufInitSize = declaredContentByteLength + readSize;
					}
					resultCbuf = new char[bufInitSize];
					int charsRead = inputStreamReader.read(resultCbuf, 0, readSize);
					while (charsRead > 0)
					{
						resultCount += charsRead;
						// Grows the buffer by 2*readSize before the next read whenever fewer than
						// readSize free slots remain after resultCount.
						if (resultCbuf.length < resultCount + readSize)
						{
							char[] newResultCbuf = new char[resultCbuf.length + 2 * readSize];
							System.arraycopy(resultCbuf, 0, newResultCbuf, 0, resultCount);
							resultCbuf = newResultCbuf;
						}
						charsRead = inputStreamReader.read(resultCbuf, resultCount, readSize);
					}
				} finally
				{
					// Nested finally blocks close the stream even when the reader was never built,
					// e.g. for an unsupported encoding name.
					IOUtils.closeQuietly(inputStreamReader);
				}
			} finally
			{
				IOUtils.closeQuietly(inputStream);
			}
		}
		String result = null;
		// Null when nothing was read, including an empty body or a zero declared length.
		if (resultCount > 0) result = new String(resultCbuf, 0, resultCount);

		return result;
	}
}
