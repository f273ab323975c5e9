package com.brirelin.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Set of helper methods for compressing and decompressing byte arrays and files.
 */
public class ZipUtil
{

	// Stream buffer in bytes used to zip and unzip streams.
	private static final int STREAM_BUFFER_SIZE = 1024;
	/**
	 * Chunk size for the in-memory deflate and inflate loops; output grows by at most this many
	 * bytes per pass.
	 */
	public static final int ZIP_BUFFER_SIZE = 50; 

	/**
	 * Private constructor.  Not to be instantiated.
	 */
	private ZipUtil()
	{

	}

	/**
	 * Compresses the provided buffer and returns the compressed buffer.
	 * 
	 * @param buffer
	 *            The buffer to be compressed.
	 * @return The compressed buffer.
	 */
	public static byte[] zipByteArray(byte[] buffer) throws IOException
	{
		// Level 8 with the zlib header and checksum (nowrap false), the same format the
		// Inflater(false) readers below expect.
		Deflater compresser = new Deflater(8, false);
		compresser.setInput(buffer);
		// finish() must precede the loop, otherwise finished() never becomes true.
		compresser.finish();

		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();

		try
		{
			while (!compresser.finished())
			{
				byte tmp[] = new byte[ZIP_BUFFER_SIZE];
				int length = compresser.deflate(tmp);

				// A short final chunk is written only up to length, so no trailing zero bytes are
				// added.
				if (length == tmp.length)
				{
					bufferOut.write(tmp);
				}
				else
				{
					bufferOut.write(tmp,0,length);
				}
			}

			// end() releases the native zlib memory; the Deflater cannot be used afterwards.
			compresser.end();

			return bufferOut.toByteArray();
		}
		finally
		{
			bufferOut.close();
		}
	}

	/**
	 * Decompresses the provided buffer and returns the decompressed buffer.
	 * 
	 * @param buffer
	 *            The buffer to be decompressed.
	 * @return The decompressed buffer.
	 * @throws IOException
	 *             If not zipped or corresponding unzip fails.
	 */
	public static byte[] unzipByteArray(byte[] buffer) throws IOException
	{
		// Expects a zlib header, matching zipByteArray.
		Inflater decompresser = new Inflater(false);
		ByteArrayOutputStream bufferOut = null;
		decompresser.setInput(buffer);

		bufferOut = new ByteArrayOutputStream();

		try
		{
			while (!decompresser.finished())
			{
				byte tmp[] = new byte[ZIP_BUFFER_SIZE];
				int length = decompresser.inflate(tmp);
				if (length == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) throw new IOException("Attempting to unzip file that is not zipped.");

				if (length == tmp.length)
				{
					bufferOut.write(tmp);
				}
				else
				{
					bufferOut.write(tmp, 0, length);
				}
			}

			return bufferOut.toByteArray();
		}
		catch (DataFormatException e)
		{
			// Any malformed or non-zlib input surfaces as an IOException without the original
			// cause.
			throw new IOException("Attempting to unzip file that is not zipped.");
		}
		finally
		{
			bufferOut.close();
			decompresser.end();
		}
	}

	/**
	 * Compresses the provided input File and returns the compressed buffer
	 * written to the provided target File.
	 * 
	 * @param inputFile
	 *            The File to be compressed.
	 * @param targetFile
	 *            The target File where the compressed buffer will be written.
	 * @throws IOException
	 *             If unable to perform IO operation.
	 */
	public static void zipFileToFile(File inputFile, File targetFile)
			throws IOException
	{
		Deflater def = new Deflater(8, false);

		FileInputStream in = new FileInputStream(inputFile);
		FileOutputStream out = new FileOutputStream(targetFile);
		DeflaterOutputStream defOut = new DeflaterOutputStream(out, def);

		try
		{
			simpleInputStreamToOutputStream(in, defOut);

			// finish() writes the remaining compressed data and trailer before the streams are closed.
			defOut.finish();
			defOut.flush();
		}
		finally
		{
			defOut.close();
			out.close();
			in.close();
			def.end();
		}
	}

	/**
	 * Decompresses the provided input File and returns the decompressed buffer
	 * written to the provided target File.
	 * 
	 * @param inputFile
	 *            The File to be decompressed.
	 * @param targetFile
	 *            The target File where the decompressed buffer will be written.
	 * @throws IOException
	 *             If not zipped or corresponding unzip fails.
	 */
	public static void unzipFileToFile(File inputFile, File targetFile)
			throws IOException
	{
		Inflater def = new Inflater(false);

		FileInputStream inFile = new FileInputStream(inputFile);
		// Opening the target truncates any existing content.
		FileOutputStream out = new FileOutputStream(targetFile);
		InflaterInputStream in = new InflaterInputStream(inFile, def);

		try
		{
			inflaterInputStmToFileOutputStm(in, out);
		}
		finally
		{
			out.flush();
			out.close();
			in.close();
			inFile.close();
			def.end();
		}

	}


	/**
	 * Decompresses the provided input stream to the target stream.
	 * 
	 * @param in
	 *            The input stream to be inflated.
	 * @param out
	 *            The target stream where inflated data will be written.
	 * @throws IOException
	 *             If IO exception occurs.
	 */
	private static void inflaterInputStmToFileOutputStm(
			final InflaterInputStream in, final FileOutputStream out)
			throws IOException
	{
		boolean moreInput = true;
		while (moreInput)
		{
			byte[] inBuffer = new byte[STREAM_BUFFER_SIZE];
			int inBufferLength = in.read(inBuffer);

			if (inBufferLength == -1)
			{
				moreInput = false;
			}
			else
			{
				// If less data than allowed buffer size, copy content into
				// an actual buffer of correct size to avoid excess characters.
				if (inBufferLength < STREAM_BUFFER_SIZE)
				{
					byte[] tmpBuffer = new byte[inBufferLength];
					for (int i = 0; i < inBufferLength; i++)
					{
						tmpBuffer[i] = inBuffer[i];
					}
					inBuffer = tmpBuffer;
					moreInput = false;
				}

				out.write(inBuffer);

				if (in.available() == 1)
				{
					moreInput = true;
				}
			}
		}
	}

	/**
	 * Tells whether the provided body can be zipped into memory. Always
	 * returns true.
	 * 
	 * @param bodyTxt
	 *            The body to compress in memory.
	 * @return Always true.
	 */
	public static boolean canZip(String bodyTxt)
	{
		return true;
	}

	/**
	 * Unzips the zip file given as the first argument into the directory
	 * given as the second argument.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		try
		{
			// args[0] is the zip file and args[1] an existing target directory; failures are only
			// printed.
			File input = new File(args[0]);
			File target = new File(args[1]);
			System.out.println("Unzipping file");
			unZipZipFileToLocation(input, target);
			System.out.println("Done");
		}
		catch (Exception e)
		{	
			e.printStackTrace();
		}
	}
	

	/**
	 * Extracts all entries of the provided zip file into the target directory.
	 * 
	 * @param input
	 * @param targetDir
	 * @throws IOException
	 * @throws Exception
	 */
	public static void unZipZipFileToLocation(File input, File targetDir)
			throws IOException, Exception
	{
		// The target must already exist as a directory; it is never created here.
		if (!targetDir.isDirectory())
		{
			throw new Exception("Target is not a directory.");
		}

		FileInputStream fIn = new FileInputStream(input);
		ZipInputStream izp = new ZipInputStream(fIn);

		try
		{    
			ZipEntry zipEntry = null;
			// Canonical form resolves ".." and links, so the prefix check below compares real
			// locations.
			String targetPath = targetDir.getCanonicalPath();

			while ((zipEntry = izp.getNextEntry()) != null)
			{
				String extractFileName = zipEntry.getName();
				File outputExtractFile = new File(targetDir, extractFileName);

				// Refuse entries that would be written outside the target directory.
				String outputPath = outputExtractFile.getCanonicalPath();
				// Appending the separator stops a sibling such as "out2" passing for target "out";
				// the target itself is also allowed.
				if (!outputPath.equals(targetPath)
						&& !outputPath.startsWith(targetPath + File.separator))
				{
					throw new IOException("Entry is outside of the target directory: " + extractFileName);
				}

				// A directory entry that already exists is skipped; a file entry replaces any
				// existing file.
				if (zipEntry.isDirectory() && !outputExtractFile.exists())
				{
					outputExtractFile.mkdirs();
				}
				else if (!zipEntry.isDirectory())
				{
					if (outputExtractFile.exists())
					{
						outputExtractFile.delete();
					}

					// Entries may arrive before their directory entries, so missing parents are
					// created here.
					File parent = outputExtractFile.getParentFile();
					if (!parent.exists())
					{
						parent.mkdirs();
					}

					FileOutputStream fOut = new FileOutputStream(outputExtractFile);
					try
					{
						// ZipInputStream reports end of stream at the end of the current entry, so
						// this copies one entry only.
						simpleInputStreamToOutputStream(izp, fOut);
					}
					finally
					{
						fOut.close();
					}
				}
			}
		}
		finally
		{
			try
			{
				// The inner finally closes the file stream even if closing the zip stream throws.
				izp.close();
			}
			finally
			{
				fIn.close();
			}
		}
	}
	
	
	/**
	 * Copies everything from the input stream to the output stream.
	 * 
	 * @param input
	 * @param output
	 * @throws IOException
	 */
	private static void simpleInputStreamToOutputStream(final InputStream input, 
			                                              final OutputStream output) 
	throws IOException 
	{		
		// 4 KB chunks; only bytesRead bytes are written, so a short read adds no padding.
		byte[] buff = new byte[(1024 * 4)];
		boolean moreInput = true;
		while (moreInput)
		{
			int bytesRead = input.read(buff);
			if (bytesRead == -1) 
			{
				moreInput = false;
			}
			else
			{
				output.write(buff, 0, bytesRead);
			}
		}
	}

	/**
	 * Return 2 value array giving the "sum" and "check" summ for an provided
	 * asset name.
	 * 
	 * @param assetName
	 *            The asset name that will be converted into a asset summ.
	 * @param charSet
	 *			  The supposed charset for the provided asset name.
	 * @return The asset summ value and its check value for the provided asset name.
	 * @throws UnsupportedEncodingException If the charSet was unable to decode.
	 */
	public static int[] getAssetSumms(String assetName, String charSet) 
			throws UnsupportedEncodingException
	{
		// Bytes are signed, so bytes above 0x7F count negatively and a negative total yields
		// negative digit sums.
		byte[] stringBytes = assetName.getBytes(charSet);
		int charBytes = 0;

		for (int counter = 0; counter < stringBytes.length; counter++)
		{
			if (counter % 2 == 0)
			{
				// Even positions add byte/3 truncated toward zero, odd positions add byte*2.
				// Example "ab" in ASCII: 97/3 + 98*2 = 32 + 196 = 228.
				charBytes += (stringBytes[counter] / 3);
			}
			else
			{
				charBytes += (stringBytes[counter] * 2); 
			}
		}

		int sum = 0;

		// Digit sum of charBytes: 228 gives 2+2+8 = 12.
		while (charBytes != 0)
		{
			sum += charBytes % 10;
			charBytes = charBytes / 10;
		}

		char[] digits = (sum+"").toCharArray();
		int check = 0;

		// check is the digit sum of sum: 12 gives 3; a leading '-' counts as -1.
		for (char d : digits)
		{
			check += Character.getNumericValue(d);
		}

		int diff = sum - check;
		int fin;

		// diff is 0 for sums 0 to 9 and at least 9 for larger positive sums, so only single-digit
		// or negative sums take this branch. For "ab", diff is 9 and the result is {12, 3}.
		if (diff < 6)
		{
			  // Example sum 5, check 5: (int)(5*0.84+5) = 9, plus 4 is 13, times 1.21 truncates to
			  // 15.
			  fin = (int) ((int) (sum * 0.84F + sum) +  (check-1));
			  fin = (int) (fin * 1.21F);
		}
		else
		{
			fin = sum;
		}

		return new int[]{fin,check};    			
	}

}
