/*
 * Wraps a stream so that at most length bytes can be read or skipped through it, counting the
 * bytes consumed in offset. Once the count reaches length, every read returns -1 as at end of
 * stream, and close passes through to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream
{
    public LimitedInputStream(InputStream stream, int length)
    {
        this.stream = stream;
        this.length = length;
        offset = 0;
    }

    public final void close()
        throws IOException
    {
        stream.close();
    }

    public final int read()
        throws IOException
    {
        if(offset < length)
        {
            offset++;
            return stream.read();
        } else
        {
            return -1;
        }
    }

    public final int read(byte buffer[])
        throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte buffer[], int off, int len)
        throws IOException
    {
        if(offset >= length)
        {
            return -1;
        } else
        {
            // Requests are shortened to the bytes left, e.g. 10 left and 100 asked gives a read of
            // at most 10.
            if(len > length - offset)
                len = length - offset;
            int count = stream.read(buffer, off, len);
            offset += count;
            return count;
        }
    }

    public final long skip(long n)
        throws IOException
    {
        if(n > length - offset)
            n = length - offset;
        long skipped = stream.skip(n);
        offset += skipped;
        return skipped;
    }

    private InputStream stream;
    private int length;
    private int offset;
}
