/*
 * Streams a file through java.util.zip.CRC32 in 8000-byte chunks and returns the checksum of all
 * its bytes, from 0 to 2^32-1 held in a long; an empty file gives 0.
 */
package com.obnefen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Computes the CRC-32 of a file's bytes.
 */
public class CRC32Hash
{
	public long getHashValue(File file) throws IOException
	{
		CRC32 crc32 = new CRC32();
		FileInputStream fis = new FileInputStream(file);
		try
		{
			final byte[] buffer = new byte[8000];
			int len = fis.read(buffer);
			while(len != -1)
			{
				crc32.update(buffer, 0, len);
				len = fis.read(buffer);
			}
		}
		finally
		{
			// Closing in finally frees the file even when a read throws.
			fis.close();
		}
		return crc32.getValue();
	}
}
