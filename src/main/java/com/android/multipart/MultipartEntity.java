/*
 * Builds a multipart/form-data request body in memory for the Apache HttpClient entity interface.
 * Each addStringPart call appends one part to the shared body buffer: boundary line, Content-Type,
 * Content-Disposition, transfer-encoding header, value and CRLF. The random boundary chosen at
 * construction links those parts to the header returned by getContentType. writeTo appends the
 * closing boundary to that same buffer and then copies the whole buffer out, so getContentLength
 * matches the bytes written only when it is read first.
 */
package com.android.multipart;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity
{
	// entity使用的Boundary字符集
	private static final char[] BOUNDARY_CHARS = 
		"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	// multipart拼装时的的CRLF标识
	private final String CRLF = "\r\n";
	// Content-Type头的前缀
	private final String CONTENT_TYPE = "Content-Type: ";
	// Content-Disposition头的前缀
	private final String CONTENT_DISPOSITION = "Content-Disposition: ";
	// 默认字符文本类型
	private final String DEFAULT_TEXT_TYPE = "text/plain; charset=UTF-8";
	// 默认二进制流类型
	private final String BINARY_CONTENT_TYPE = "application/octet-stream";
	// 默认二进制流编码类型
	private final byte[] BINARY_ENCODING_HEADER = ("Content-Transfer-Encoding: binary" + CRLF + CRLF).getBytes();
	// 默认8bit字符流编码类型
	private final byte[] BIT8_ENCODING_HEADER = ("Content-Transfer-Encoding: 8bit" + CRLF + CRLF).getBytes();
	// Boundary缓存
	private String boundary = null;
	// entity中实际内容数据缓存
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	
	/**
	 * 构造及初始化阶段生成Boundary标识
	 */
	public MultipartEntity()
	{
		boundary = generateBoundary();
	}
	
	/**
	 * 生成30个字符的随机Boundary标识
	 * @return Boundary标识
	 */
	private final String generateBoundary()
	{
		final StringBuffer buf = new StringBuffer();
		final Random rand = new Random();
		// Each of the 30 characters is picked independently from the 64-character set, so the
		// boundary always has 30 characters and uses only letters, digits, '-' and '_'.
		for (int i = 0; i < 30; i++) buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
		return buf.toString();
	}
	
	private void writeBoundary() throws IOException
	{
		body.write(("--" + boundary + CRLF).getBytes());
	}
	
	public void addStringPart(String name, String value)
	{
		// Text values use the 8bit transfer-encoding header and an empty filename, so their
		// Content-Disposition carries only the name.
		writePart(name, value.getBytes(), DEFAULT_TEXT_TYPE, BIT8_ENCODING_HEADER, "");
	}
	
	private void writePart(String name, byte[] bytes, String contentType,
			byte[] encodingHeader, String filename)
	{
		try
		{
			writeBoundary();
			body.write((CONTENT_TYPE + contentType + CRLF).getBytes());
			body.write(buildContentDisposition(name, filename));
			// Both encoding-header constants end with two CRLFs, which supply the blank line that
			// separates a part's headers from its data.
			body.write(encodingHeader);
			body.write(bytes);
			body.write(CRLF.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}
	
	private byte[] buildContentDisposition(String name, String filename)
	{
		StringBuilder buf = new StringBuilder();
		buf.append(CONTENT_DISPOSITION + "form-data; name=\"" + name + "\"");
		// TextUtils.isEmpty treats both null and "" as empty, so string parts get no filename
		// attribute.
		if (!TextUtils.isEmpty(filename)) buf.append("; filename=\"" + filename + "\"");
		buf.append(CRLF);		
		return buf.toString().getBytes();
	}

	/**
	 * Counts what is in body plus the closing boundary that writeTo adds, so call it before writeTo.
	 */
	public long getContentLength()
	{
		// The closing delimiter is two dashes, the boundary, two more dashes and CRLF; with the
		// 30-character boundary that adds 36 bytes to the current body size.
		return body.toByteArray().length + ("--" + boundary + "--" + CRLF).getBytes().length;
	}

	public Header getContentType()
	{
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}
	
	public void writeTo(OutputStream out) throws IOException
	{
		byte[] endBoundary = ("--" + boundary + "--" + CRLF).getBytes();
		body.write(endBoundary);
		out.write(body.toByteArray());
	}
	
	public boolean isRepeatable()
	{
		return false;
	}

	public boolean isChunked()
	{
		return false;
	}

	public boolean isStreaming()
	{
		return false;
	}

	public void consumeContent() throws IOException, UnsupportedOperationException
	{
		if (isStreaming()) {
            throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
        }	
	}
	
	@Override
	public InputStream getContent()
	{
		return new ByteArrayInputStream(body.toByteArray());
	}
	
	@Override
	public Header getContentEncoding()
	{
		return null;
	}
}
