/*
 * start runs this reader on a daemon thread, and stop asks it to finish. run polls the stream,
 * gathers bytes into lines, and passes each line to handle. handle decodes the line as UTF-8 and
 * looks for the indicator. If the text after the indicator parses as a JSON Message, every
 * recipient gets it; otherwise the line is copied to the junk stream. Recipients sit in a
 * copy-on-write list, so they can be added while the thread is iterating.
 */
package com.oracle.cie.common.util.reporting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.cie.common.util.reporting.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the lines of a stream in its own thread: a line starting with the message indicator is
 * a message and goes to the recipients, any other line goes to the junk stream. It reads what
 * is available until stopped or the stream ends, so a writer that never closes the stream
 * does not block it.
 */
public class Receiver implements Runnable
{
    private static final Logger _log = Logger.getLogger(Receiver.class.getName());
    private static final ObjectMapper _mapper = new ObjectMapper();

    private final InputStream _in;
    private final String _messageIndicator;
    private final List<RecipientAdapter> _recipients = new CopyOnWriteArrayList<RecipientAdapter>();
    private volatile OutputStream _junkOutputStream;
    private volatile boolean _keepStreamOpen = true;
    private volatile boolean _stopped;
    private Thread _thread;

    Receiver(ReceiverTypes type, InputStream in, String messageIndicator)
    {
        _in = in;
        _messageIndicator = messageIndicator != null ? messageIndicator : "";
    }

    void start()
    {
        _thread = new Thread(this, "Receiver");
        _thread.setDaemon(true);
        _thread.start();
    }

    void stop()
    {
        _stopped = true;
    }

    public Thread getReceiverThread()
    {
        return _thread;
    }

    public void addRecipient(RecipientAdapter recipient)
    {
        _recipients.add(recipient);
    }

    public void setJunkOutputStream(OutputStream junkOutputStream)
    {
        _junkOutputStream = junkOutputStream;
    }

    public void setKeepStreamOpen(boolean keepStreamOpen)
    {
        _keepStreamOpen = keepStreamOpen;
    }

    public void run()
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try
        {
            while (true)
            {
                // available() is checked first so that read never blocks; n is -1 only when a read
                // reports the end of the stream.
                int n = _in.available() > 0 ? _in.read(buf) : 0;
                if (n < 0)
                {
                    break;
                }
                if (n == 0)
                {
                    // Stopping takes effect only when no bytes are waiting, so input already
                    // available is still handled; otherwise the thread polls again after 100 ms.
                    if (_stopped)
                    {
                        break;
                    }
                    Thread.sleep(100);
                    continue;
                }
                for (int i = 0; i < n; i++)
                {
                    // A line may arrive over several reads. Its bytes collect in line until the
                    // newline, which is not kept, and are decoded only then, so multi-byte
                    // characters split between reads stay whole.
                    if (buf[i] == '\n')
                    {
                        handle(line);
                    }
                    else
                    {
                        line.write(buf[i]);
                    }
                }
            }
            // A last line without a newline is still handled.
            if (line.size() > 0)
            {
                handle(line);
            }
        }
        catch (IOException | InterruptedException e)
        {
            _log.log(Level.FINE, "Receiver stopped reading.", e);
        }
        finally
        {
            // The stream is closed only if setKeepStreamOpen(false) was called; by default the
            // caller keeps ownership of it.
            if (!_keepStreamOpen)
            {
                try
                {
                    _in.close();
                }
                catch (IOException e)
                {
                    // nothing more to read
                }
            }
        }
    }

    private void handle(ByteArrayOutputStream line) throws IOException
    {
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        line.reset();
        // Drops the carriage return of a CRLF line ending.
        if (s.endsWith("\r"))
        {
            s = s.substring(0, s.length() - 1);
        }
        // The indicator may appear anywhere in the line, and text before it is ignored. With
        // indicator @@, the line "x @@{...}" gives index 2 and JSON is parsed from index 4. An
        // empty indicator makes every line junk.
        int index = _messageIndicator.isEmpty() ? -1 : s.indexOf(_messageIndicator);
        Message message = null;
        if (index >= 0)
        {
            try
            {
                message = _mapper.readValue(s.substring(index + _messageIndicator.length()), Message.class);
            }
            catch (JsonProcessingException e)
            {
                // A line that fails to parse is logged at FINE and then treated as junk.
                _log.log(Level.FINE, "Not a message: " + s, e);
            }
        }
        if (message != null)
        {
            for (RecipientAdapter recipient : _recipients)
            {
                recipient.received(message);
            }
        }
        else if (_junkOutputStream != null)
        {
            // The newline removed while splitting is written back; with no junk stream set, the
            // line is dropped.
            _junkOutputStream.write((s + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
