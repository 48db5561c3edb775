/*
 * Keeps written bytes in memory: each open_write starts a new empty buffer and drops earlier
 * content. open_read returns a stream over a copy of what has been written so far, or null before
 * any write or after close.
 */
package ru.brivalia.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.brivalia.source.InOutDataSource;

public class MemoryStorage implements InOutDataSource
{
private ByteArrayOutputStream _output = null;

@Override
public InputStream open_read() throws IOException
{
	InputStream	res = null;
	
	if ( _output != null )
	{
		res = new ByteArrayInputStream(_output.toByteArray());
	}
	return res;
}

@Override
public void close()
{
	_output = null;
}

@Override
public OutputStream open_write() throws IOException
{
	_output = new ByteArrayOutputStream();
	return _output;
}

@Override
public void promote(long offset) 
{ }
}
