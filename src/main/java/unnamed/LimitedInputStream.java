package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes at most length bytes of the wrapped stream. close() closes the wrapped stream too.
 */
public final class LimitedInputStream extends InputStream
{
    public LimitedInputStream(InputStream inputstream, int i)
    {
        stream = inputstream;
        length = i;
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

    public final int read(byte buffer[], int i, int j)
        throws IOException
    {
        if(offset >= length)
        {
            return -1;
        } else
        {
            // Requests and skips are capped to the bytes remaining.
            if(j > length - offset)
                j = length - offset;
            int k = stream.read(buffer, i, j);
            offset += k;
            return k;
        }
    }

    public final long skip(long l)
        throws IOException
    {
        if(l > (long)(length - offset))
            l = length - offset;
        long l1 = stream.skip(l);
        offset += l1;
        return l1;
    }

    private InputStream stream;
    private int length;
    private int offset;
}
