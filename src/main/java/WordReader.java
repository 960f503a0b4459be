import java.io.InputStream;

/**
 * low-level class for reading newline-terminated lines from a stream
 * through a 5000-byte buffer
 */

public final class WordReader {
    private InputStream input=null;
    private byte[] buffer=null;    
    private int position=0;
    private int count=0; //bytes of the last read held in buffer, or -1 at the end of the stream
    
    public WordReader(InputStream in) {
        input=in;
        buffer=new byte[5000];
        position=0;
        try {
            count=input.read(buffer,0,buffer.length);
        } catch (Exception w) {}
    }

    public final void close() {
        input=null;
        buffer=null;
    }

    /**
     * Returns the bytes up to the next '\n' or the end of the stream, one char per byte, without
     * the newline; at the end it returns "". The buffer is refilled whenever position reaches count.
     */
    public final String readLine() {
        StringBuffer sb=new StringBuffer("");
        while (count>0&&buffer[position]!='\n') {
            sb.append((char)buffer[position]);
            position++;
            if (position==count) {
                position=0;
                try {
                    count=input.read(buffer,0,buffer.length);
                } catch (Exception f) {
                    System.out.println("File2:"+f);
                }
            }
        }
        // Consumes the newline; refilling here keeps position inside the buffer for the next call.
        position++;
        if (position==count) {
            position=0;
            try {
                count=input.read(buffer,0,buffer.length);
            } catch (Exception f) {
                System.out.println("fileEnd:"+f);
            }
        }
        return sb.toString(); //cut off the last '\n'
    }
}
