package de.elvotec.dbaccess.idea.bb.email;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import de.elvotec.dbaccess.helper.BAOBase;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Business logic of {@link EmailAttachment}. The bytes of an attachment are kept in its data.
 */
public class EmailAttachmentBao extends BAOBase
{
	public EmailAttachment newEmailAttachment(String name)
	{
		EmailAttachment result = new EmailAttachmentImpl();
		result.setName(name);
		return result;
	}

	/**
	 * @return the bytes of a named attachment (empty when they are to be looked up by reference)
	 */
	public byte[] getNamedContent(EmailAttachment dao)
	{
		// Returns the stored array itself, or a new empty one when no data is kept.
		return dao.getData() == null ? new byte[0] : dao.getData();
	}

	/**
	 * @return the text of an embedded attachment, decoded with its encoding (UTF-8 by default)
	 */
	public String getEmbeddedContent(EmailAttachment dao)
	{
		if (dao.getData() == null)
		{
			return dao.getContent();
		}
		Charset charset = StandardCharsets.UTF_8;
		// A null or unsupported encoding falls back to UTF-8. An illegal charset name throws
		// IllegalCharsetNameException.
		if (dao.getEncoding() != null && Charset.isSupported(dao.getEncoding()))
		{
			charset = Charset.forName(dao.getEncoding());
		}
		return new String(dao.getData(), charset);
	}

	/**
	 * Reads the bytes of a named attachment.
	 *
	 * @param size expected number of bytes (a hint)
	 * @throws UncheckedIOException when the stream can not be read
	 */
	public void setNamedContent(EmailAttachment dao, InputStream in, int size)
	{
		// size only sizes the buffer, at least 32 bytes. The stream is read to its end and not
		// closed here.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 32));
		byte[] buffer = new byte[8192];
		int read;
		try
		{
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("can not read the attachment " + dao.getName(), e);
		}
		// On a read failure, data stays unchanged.
		dao.setData(out.toByteArray());
	}

	/**
	 * Keeps the text of an embedded attachment, encoded with its encoding (UTF-8 by default).
	 */
	public void setEmbeddedContent(EmailAttachment dao, String text)
	{
		Charset charset = StandardCharsets.UTF_8;
		if (dao.getEncoding() != null && Charset.isSupported(dao.getEncoding()))
		{
			charset = Charset.forName(dao.getEncoding());
		}
		// Null text clears data, so reading falls back to content.
		dao.setData(text == null ? null : text.getBytes(charset));
	}
}
