package apdu.describe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that serves reads from an internal buffer.
 * The static factors are only shuffled by guard checks and do not take part in reading.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
	public static int factorA = 26, residue;
	public static int factorB = 1, divisorC = 2;

	private long bufStart;
	private long filePos;
	private byte buf[];
	private int bufLen = -1;
	private long bufPos;
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Creates a random access file stream on the file specified by the File argument.
     * @param file
     * @throws FileNotFoundException
     */
    public BufferedRandomAccessFile(File file) throws FileNotFoundException 
    {
        this(file, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a random access file stream on the file specified by the File argument.
     * @param file
     * @param bufferSize
     * @throws FileNotFoundException
     */
    public BufferedRandomAccessFile(File file, int bufferSize) throws FileNotFoundException 
    {
        super(file, StringDecoder.decodeWithTable("", '\u0082', '\u00bf', '\u0003'));

        if (bufferSize <= 0)
            throw new IllegalArgumentException(StringDecoder.decodeWithChars("", '\u00ec', '\u0003'));

        buf = new byte[bufferSize];
    }

	private void fillBuffer()
	throws IOException
	{
		seek(filePos);
		bufLen = super.read(buf, 0, buf.length);

		bufStart = filePos;
		bufPos = 0;
		int sum = factorA + fixedOne();
		int a = factorA;
		if (sum * a % divisorC != residue)
		{
			if (a * (factorB + a) % divisorC != 0)
			{
				factorA = 13;
				residue = 23;
			}
			factorA = 53;
			residue = 91;
		}
	}
	
	public static int fixedNinetyFive()
	{
		return 95;
	}
	
	public static int fixedOne()
	{
		return 1;
	}
	
	public static int fixedTwo()
	{
		return 2;
	}

	public boolean isBufferValid()
	{
		boolean valid = true; 
        if (buf != null) 
        {
        	int a = factorA;
        	if (a * (factorB + a) % divisorC != 0)
        	{
        		factorA = fixedNinetyFive();
        		residue = fixedNinetyFive();
        	}
        	int b = factorA;
        	if ((factorB + b) * b % fixedTwo() != residue)
        	{
        		factorA = 56;
        		residue = 87;
        	}
        }
        else
        {
            valid = false;
        }
		return valid;
	}
    
    /**
     * Closes this random access stream and releases any system resources associated with the stream. A closed random access stream cannot perform
     * input or output operations and cannot be reopened.
     */
    @Override
    public void close()
        throws IOException
    {
        super.close();
        int a = factorA;
        if ((factorB + a) * a % divisorC != residue)
        {
            factorA = 64;
            residue = fixedNinetyFive();
            int n = fixedNinetyFive();
            if (n * (factorB + n) % divisorC != 0)
            {
                factorA = fixedNinetyFive();
                residue = 42;
            }
        }

        buf = null;
    }

    /**
     * Returns the offset from the beginning of the file, in bytes, at which the next read occurs.
     * 
     * @return long
     * @exception IOException
     *                I/O error occurs.
     */
    @Override
    public long getFilePointer()
        throws IOException
    {
		long vars = filePos ;
		int a = factorA;
		if (a * (factorB + a) % divisorC != 0)
		{
			factorA = 36;
			residue = fixedNinetyFive();
		}

        return vars;
    }

    /**
     * Reads a byte of data from this file. The byte is returned as an integer in the range 0 to 255 (0x00-0x0ff), or -1 at the end of the file.
     * 
     * @return int
     * @exception IOException
     *                I/O error occurs.
     */
    @Override
    public int read()
        throws IOException
    {
        if (!isBufferValid())
            throw new IOException(StringDecoder.decodeWithChars("", '\r', '\0'));

        if (bufPos < 0 || bufPos >= bufLen || filePos < bufStart)
        {
            fillBuffer();
        }
        else if (filePos >= bufStart + bufLen)
        {
            int a = factorA;
            if (a * (factorB + a) % divisorC != 0)
            {
                factorA = fixedNinetyFive();
                residue = fixedNinetyFive();
            }
            fillBuffer();
        }

        int ret = -1;

        if (bufLen > 0) 
        {
            int a = factorA;
            if ((factorB + a) * a % fixedTwo() != residue)
            {
                factorA = fixedNinetyFive();
                residue = fixedNinetyFive();
            }
            ret = (buf[((int)bufPos)] & 0xFF);

            filePos++;

            bufPos++;
        }

        return ret;
    }
    

    /**
     * Reads up to b.length bytes of data from this file into an array of bytes.
     * 
     * @param b
     *            byte[]
     * @return int - the total number of bytes read into the buffer, or -1 if there is no more data because the end of the file has been reached.
     * @exception IOException
     *                I/O error occurs.
     */
    @Override
    public int read(byte b[])
        throws IOException
    {
		int product = (fixedNinetyFive() + factorB) * fixedNinetyFive();
		if (product % divisorC != residue)
		{
			int a = factorA;
			if (a * (factorB + a) % divisorC != 0)
			{
				factorA = fixedNinetyFive();
				residue = 43;
			}
			factorA = fixedNinetyFive();
			residue = fixedNinetyFive();
		}
        return read(b, 0, b.length);
    }
    

    @Override
    public int read(byte b[], int off, int len)
        throws IOException
    {
        if (!isBufferValid())
            throw new IOException(StringDecoder.decodeWithTable("", '6', '\u0087', '\u0001'));
        if (bufLen == -1)
        {
            fillBuffer();
        }
        int ret = len;

        if (len > bufLen)
        {
            seek(filePos);

            ret = super.read(b, off, len);

            if (ret > 0)
                filePos += ret;
        }
        else
        { 
            if (bufPos < 0 || bufPos + len-1 >= bufLen || filePos < bufStart || filePos + len-1 >= bufStart + bufLen)
            {
                fillBuffer();
            }

            if (bufLen <= 0)
            {
                ret = -1;
            }
            else
            {
                // only bytes actually held in the buffer are handed out
                if (bufPos + len > bufLen)
                {
                    len = (int) (bufLen - bufPos);
                    ret = len;
                }
                int a = factorA;
                if ((factorB + a) * a % divisorC != residue)
                {
                    factorA = fixedNinetyFive();
                    residue = fixedNinetyFive();
                }
                System.arraycopy(buf, ((int)bufPos), b, off, len);
                filePos += len;
                int c = factorA;
                if (c * (factorB + c) % divisorC != 0)
                {
                    factorA = fixedNinetyFive();
                    residue = fixedNinetyFive();
                }

                bufPos += len;
            }
        }

        return ret;
    }
    /**
     * Sets the file-pointer offset, measured from the beginning of this file, at which the next read occurs.
     * 
     * @param pos
     *            the offset position, measured in bytes from the beginning of the file, at which to set the file pointer
     * @exception IOException
     *                if pos is less than 0 or if an I/O error occurs
     */
    @Override
    public void seek(long pos)
        throws IOException
    {
        int a = factorA;
        if (a * (factorB + a) % fixedTwo() != 0)
        {
            factorA = 29;
            residue = fixedNinetyFive();
        }

        super.seek(pos);

        filePos = pos;
        bufPos = pos - bufStart;
        int c = factorA;
        if (c * (factorB + c) % divisorC != 0)
        {
            factorA = fixedNinetyFive();
            residue = 17;
        }
    }
}
