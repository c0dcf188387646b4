/*
 * Tees console output into an appended log file: every write and println goes to the current
 * console stream and to the log writer, while the Primary, Error and Secondary methods target only
 * one side. The console streams can be swapped or nulled at any time through the setters, and each
 * method checks for null before use, so a null console silences only the screen.
 */
package oracle.opatch.opatchlogger;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;

import oracle.opatch.wrappers.WrapperFactory;

public class CmdLinePrintStream extends PrintStream { 
    PrintStream console_out;
    PrintStream console_error; 
    PrintWriter log_stream; 
 
    /**
     * The log file is created if absent and appended to. The PrintWriter's autoflush fires only on
     * its own println, printf and format calls, never on write, so log text here is flushed
     * explicitly by flush().
     */
    public CmdLinePrintStream(PrintStream primary, PrintStream error, String fileLoc) throws IOException{ 
        super(primary); 
        this.console_out = primary;
        this.console_error = error;
        this.log_stream = new PrintWriter(Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(fileLoc), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND), true);
    } 
 
    public void flush(){ 
        if(console_out!=null) console_out.flush(); 
        if(log_stream!=null) log_stream.flush(); 
    } 
 
    /**
     * Closes the console and log streams, but leaves console_error open.
     */
    public void close(){ 
        if(console_out!=null) console_out.close();
        if(log_stream!=null) log_stream.close(); 
    } 
 
    /**
     * Reports an error if either the console or the log side has one.
     */
    public boolean checkError(){ 
        boolean ce1=false, ce2=false; 
        if(console_out!=null) ce1 = console_out.checkError(); 
        if(log_stream!=null) ce2 = log_stream.checkError(); 
        return ce1||ce2; 
    } 
 
    public void write(int b){ 
        if(console_out!=null) console_out.write(b); 
        if(log_stream!=null) log_stream.write(b); 
    } 

    /**
     * The log receives the bytes decoded with the platform default charset.
     */
    public void write(byte buf[], int off, int len){ 
        if(console_out!=null) console_out.write(buf, off, len); 
        if(log_stream!=null) log_stream.write(new String(buf, off, len)); 
    } 
    
    /**
     * Writes to the log only, without flushing.
     */
    public void writeSecondary(String str){
    	if(log_stream!=null) log_stream.write(str);
    }

    public void printlnPrimary(String s){
    	if(console_out!=null) console_out.println(s);
    }

    public void printPrimary(String s){
    	if(console_out!=null) console_out.print(s);
        flush();
    }

    public void printlnPrimary(Object s){
    	if(console_out!=null) console_out.println(s);
    }
    
    /**
     * With no error stream set, the message goes to the primary console instead.
     */
    public void printlnError(String s){
    	if(console_error!=null) console_error.println(s);
    	else printlnPrimary(s);
    }

    public void printlnError(Object s){
    	if(console_error!=null) console_error.println(s);
    	else printlnPrimary(s);
    }


    /**
     * The console ends the line with its own separator, while the log always gets "\n"; flush()
     * pushes the log text out.
     */
    public void println (){
		if(console_out!=null) console_out.println();
		writeSecondary("\n");
		flush();
	}

	public void println (boolean x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (char x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (int x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (long x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (float x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (double x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (char x[]){
		if(console_out!=null) console_out.println(x);
 		writeSecondary((x == null ? "null" : new String(x))+"\n");
 		flush();
	}

	public void println (String x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}

	public void println (Object x){
		if(console_out!=null) console_out.println(x);
 		writeSecondary(x+"\n");
 		flush();
	}
	
	/**
	 * Passing null stops console output; logging continues.
	 */
	public void setConsoleOut(PrintStream ps){
		this.console_out=ps;
	}
	
	public void setConsoleErr(PrintStream ps){
		this.console_error=ps;
	}
}
