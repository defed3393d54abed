/*
 * Adapts Apache Commons HttpClient to the HttpURLConnection API. Callers set request headers and
 * may write a body through getOutputStream before the request is sent. connect then builds a GET
 * or POST method, attaches the buffered body, copies the stored headers, executes the method and
 * records the response code. getInputStream triggers connect itself. The response header and body
 * accessors read from the executed method, and disconnect releases it.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderGroup;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HttpClientURLConnection extends HttpURLConnection
{
    private HttpClient httpClient;
    private HttpMethodBase method;
    /**
     * Holds the body written through getOutputStream until connect consumes it.
     */
    private XByteArrayOutputStream outputStream;
    /**
     * connect copies only these headers onto the request; the superclass request properties are
     * never read from there.
     */
    private HeaderGroup requestHeaderFields = new HeaderGroup();
 
    public HttpClientURLConnection(final URL url)
    {
        super(url);
    }

    @Override
    public void connect() throws IOException
    {
        // The request is sent once; later calls keep the stored method and response code.
        if (!connected)
        {
            httpClient = new HttpClient();

            String url = getURL().toExternalForm();
            String requestMethod = getRequestMethod();

            // Any other request method, such as PUT or HEAD, is sent as POST.
            if ("get".equalsIgnoreCase(requestMethod))
            {
                method = new GetMethod(url);
            }
            else
            {
                PostMethod postMethod = new PostMethod(url);
                method = postMethod;

                if (outputStream != null)
                {
                    // Only size() bytes are sent because the internal buffer can be longer than
                    // what was written. For example, a capacity of 32 with 5 bytes written sends
                    // 5.
                    postMethod.setRequestEntity(new InputStreamRequestEntity(
                                new ByteArrayInputStream(outputStream.getBytes(), 0, outputStream.size())));
                }
            }
            
            // A stream obtained after connect is never sent, because connect does not run again.
            outputStream = null;

            // Redirect following maps to a limit of five hops, or is switched off on the method
            // when redirects are turned off for this instance.
            if (getInstanceFollowRedirects())
            {
                httpClient.getParams().setParameter("http.protocol.max-redirects", 5);
            }
            else
            {
                httpClient.getParams().setParameter("http.protocol.max-redirects", 0);
                method.setFollowRedirects(false);
            }

            Iterator headerFields = requestHeaderFields.getIterator();
            while (headerFields.hasNext())
            {
                // The group holds Header objects behind a raw iterator. setRequestHeader
                // overwrites an earlier header of the same name, so only the last value added for
                // a name reaches the request.
                Header header = (Header) headerFields.next();
                method.setRequestHeader(header);
            }

            // If executeMethod throws, connected stays false and a later connect call builds a new
            // client and method.
            responseCode = httpClient.executeMethod(method);

            connected = true;
        }
    }


    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        return method.getResponseBodyAsStream();
    }


    @Override
    public void disconnect()
    {
        if (method != null)
        {
            // The method exists while not connected only after execution failed, so the abort
            // applies to that case.
            if (!connected)
            {
                method.abort();
            }

            method.releaseConnection();
        }

        httpClient = null;
        outputStream = null;
    }


    @Override
    public boolean usingProxy()
    {
        return false;
    }

    @Override
    public void setRequestProperty(String key, String value)
    {
        // The validated value is stored in both places. One existing header with the same name is
        // removed first, so this call replaces rather than appends.
        String validatedValue = URIHelper.validateHeaderValue(value);
        super.setRequestProperty(key, validatedValue);
        
        Header header = requestHeaderFields.getCondensedHeader(key);
        if (header != null)
        {
            requestHeaderFields.removeHeader(header);
        }
        
        requestHeaderFields.addHeader(new Header(key, validatedValue));
    }

    @Override
    public void addRequestProperty(String key, String value)
    {
        // Unlike setRequestProperty, the value is neither validated nor passed to the superclass,
        // and it is appended beside headers of the same name.
        requestHeaderFields.addHeader(new Header(key, value));
    }

    @Override
    public String getHeaderField(String name)
    {
        String result = null;
        // The method is null until connect has run.
        Header header = method.getResponseHeader(name);
        if (header != null)
        {
            result = header.getValue();
        }
        return result;
    }

    @Override
    public String getRequestProperty(String key)
    {
        String result = null;
        return result;
    }

    private Header getResponseHeader(int index)
    {
        Header result = null;
        Header[] headers = method.getResponseHeaders();
        // Indices are 1-based because index 0 is the status line. With 3 headers, index 3 maps to
        // headers[2] and index 4 yields null.
        if (index > 0 && index <= headers.length)
        {
            result = headers[index - 1];
        }
        return result;
    }

    @Override
    public String getHeaderField(int index)
    {
        String result = null;
        if (index == 0)
        {
            if (method.getStatusLine() != null)
            {
                result = method.getStatusLine().toString();
            }
        }
        else
        {
            Header header = getResponseHeader(index);
            if (header != null)
            {
                result = header.getValue();
            }
        }
        return result;
    }

    @Override
    public String getHeaderFieldKey(int index)
    {
        String result = null;
        Header header = getResponseHeader(index);
        if (header != null)
        {
            result = header.getName();
        }
        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields()
    {
        Map<String, List<String>> result = null;
        return result;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // Each call replaces the buffer, so only the last stream handed out is sent.
        outputStream = new XByteArrayOutputStream();
        return outputStream;
    }

    @Override
    public InputStream getErrorStream()
    {
        InputStream result = null;
        try
        {
            // Returns the same body stream as getInputStream; an IOException becomes null.
            result = method.getResponseBodyAsStream();
        }
        catch (IOException ex)
        {
            result = null;
        }
        return result;
    }

    @Override
    public Map<String, List<String>> getRequestProperties()
    {
        super.getRequestProperties();
        throw new UnsupportedOperationException();
    }

    @RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class XByteArrayOutputStream extends ByteArrayOutputStream
    {
        public byte[] getBytes()
        {
            // Returns the internal array without copying it; only the first size() bytes are
            // valid.
            return buf;
        }
    }
}
