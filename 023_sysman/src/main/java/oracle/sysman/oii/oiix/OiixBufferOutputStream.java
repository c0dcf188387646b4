/*
 * Gathers the bytes and strings written to it in one growing buffer, which toString returns whole.
 */
package oracle.sysman.oii.oiix;

import java.io.OutputStream;

/**
 * Collects what a spawned program writes, as text.
 */
public class OiixBufferOutputStream extends OutputStream
{
    private final StringBuffer m_buffer = new StringBuffer();

    public void write(int b)
    {
        // Each byte becomes one char by its value, with no charset decoding.
        m_buffer.append((char) b);
    }

    public void write(String s)
    {
        m_buffer.append(s);
    }

    public String toString()
    {
        return m_buffer.toString();
    }
}
