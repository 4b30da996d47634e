package misc;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class that does basic conversions between
 * different kinds of streams
 */
public class StreamConverter {
    /**
     * Convert the given InputStream into a byte
     * array. In case of IOException, it is thrown
     * to the caller.
     *
     * @param inStream  the input stream to be converted
     * @return      byte array representing the
     *              final converted result
     * @throws IOException if error occurs when reading from the stream
     */
    public static byte[] toByteArray( InputStream inStream )
        throws IOException
    {
        // Reads until end of stream, so the call blocks while the stream stays open.
        boolean finished = false;
        int defaultLen = 5000;
        int totalLen = 0;
        int nBytes = 0;
        byte[] holdbuf = new byte[defaultLen];
        byte[] buff = new byte[defaultLen];
        byte[] fba = null;
        
        while ( !finished )
        {
            // With no bytes reported as available, a single-byte read blocks until data or end of
            // stream arrives.
            if ( inStream.available() != 0 )
            {
                nBytes= inStream.read( buff );
                if ( nBytes == -1 )
                {
                    finished = true;
                    nBytes = 0;
                }
            }
            else
            {
                int oneByte = inStream.read();
                buff[0] = (byte)oneByte;
                if ( oneByte == -1 )
                {
                    finished = true;
                    nBytes = 0;
                }
                else
                    nBytes = 1;
            }

            if (!finished) {
                int newLen = totalLen + nBytes;
                // grow the holding buffer by one block when it is full
                if (newLen > holdbuf.length) {
                	byte[] tmpbuf = new byte[holdbuf.length + 5000];
                	System.arraycopy(holdbuf, 0, tmpbuf, 0, totalLen);
                	holdbuf = tmpbuf;
                }
                System.arraycopy(buff, 0, holdbuf, totalLen, nBytes); 
                totalLen = newLen;
            }
        }
        // An empty stream yields a zero-length array, not null.
        fba = new byte[totalLen];
        if (fba.length != 0)
        	System.arraycopy(holdbuf, 0, fba, 0, totalLen);
        return fba;
    }
}
