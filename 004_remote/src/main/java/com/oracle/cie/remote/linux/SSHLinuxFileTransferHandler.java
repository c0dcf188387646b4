package com.oracle.cie.remote.linux;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The "linuxtransfer" way of an SSH connection: shell commands run on the Linux host instead of
 * sftp. Files move with scp run on the remote host against this host, as the local user.
 */
public class SSHLinuxFileTransferHandler
{
    /** run on the remote host: copies the local file there */
    public String getFileTransferCommandToRemote(String location, File sourceFile) throws UnknownHostException
    {
        // The local side is named user@canonical-host, so the remote host must be able to reach
        // this host by scp as that user.
        return "scp -r -q " + quote(getLocalAccount() + ":" + sourceFile.getAbsolutePath()) + " " + quote(location);
    }

    /** run on the remote host: copies the remote file here */
    public String getFileTransferCommandFromRemote(String location, File destination) throws UnknownHostException
    {
        // Same account naming as the upload. Here the local path is the target.
        return "scp -r -q " + quote(location) + " " + quote(getLocalAccount() + ":" + destination.getAbsolutePath());
    }

    public void writeInputStreamToFile(File file, InputStream is) throws IOException
    {
        // Any existing file is replaced. The stream is not closed here.
        Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void readFileToOutputStream(File file, OutputStream os) throws IOException
    {
        Files.copy(file.toPath(), os);
        // Flushed but not closed; the caller owns os.
        os.flush();
    }

    public String getMakeDirCommand(String location, boolean parents)
    {
        return "mkdir " + (parents ? "-p " : "") + quote(location);
    }

    public String getChmodCommand(String location, int mode)
    {
        // mode is printed in decimal and chmod reads the digits as octal. Pass 755 to get
        // rwxr-xr-x; the Java literal 0755 is 493 and would print "493".
        return "chmod " + mode + " " + quote(location);
    }

    public String getLSCommand(String location)
    {
        // -1 prints one name a line. -A includes hidden names but leaves out . and ..
        return "ls -1A " + quote(location);
    }

    /** the names of the output of the ls command, one a line */
    public List<String> getLSList(String output)
    {
        List<String> names = new ArrayList<String>();
        // Accepts both \n and \r\n endings. Blank lines are dropped, and trimming also removes
        // spaces at the ends of names.
        for (String line : output.split("\r?\n"))
        {
            if (!line.trim().isEmpty())
            {
                names.add(line.trim());
            }
        }
        return names;
    }

    private static String getLocalAccount() throws UnknownHostException
    {
        return System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getCanonicalHostName();
    }

    private static String quote(String value)
    {
        // Single quotes stop all shell interpretation. An embedded quote closes the string, adds
        // an escaped quote and reopens it, so it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
