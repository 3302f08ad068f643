/*
 * Parses a JAD or manifest file into a Hashtable of attribute names and values. getProperties
 * opens iPath natively, decodes it with iEncoding and passes the reader to load, which pulls lines
 * from readLine and splits each one at its first colon. Format errors are raised as IOException,
 * with a message giving the path, line, offset and character.
 */
package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

class JADFile
{
	private String iPath;
	private String iEncoding;
	private static final int LF = 0x000A; // line feed
	private static final int CR = 0x000D; // carriage return
	private static final int EOF = 0x001A; // ^Z, end of stream

	JADFile(String aPath,String aEncoding)
	{
		iPath = aPath;
		iEncoding = aEncoding;
	}

	Hashtable getProperties()
	                          throws IOException
	{
		NativeFile file = new NativeFile();
		file.open(iPath);
		// The finally releases the file whether load returns or throws.
		try
		{
			return load(new Hashtable(),new InputStreamReader(new NativeInputStream(file),iEncoding));
		}
		finally
		{
			file.close();
		}
	}

	Hashtable load(Hashtable aProperties, Reader aReader) throws IOException {
		return load(aProperties, aReader, true);
	}
	
	// 按行读取"键:值",行首为空格时接续上一个值
	Hashtable load(Hashtable aProperties,Reader aReader, boolean aManifest)
			throws IOException
	{
		int lineNumber = 0;
		String currkey=null;
		String line = readLine(aReader);    
		while (line !=null)//读的每一行
		{
			// The line count includes blank lines, so reported positions match the file.
			lineNumber++;
			// The rest of the line is appended untrimmed, so "K: a," followed by " b" gives "a,b".
			// A continuation before any key fails at offset 1.
			if (aManifest && line.startsWith(" "))
			{
				if (currkey == null)
				{
					illegalChar(lineNumber,1,' ');
				}
				
				String prevval = (String)aProperties.get(currkey);
				String linetmp = line.substring(1);
				prevval = prevval.concat(linetmp);
				aProperties.put(currkey,prevval);
				
				line = readLine(aReader);
				continue;
			}
			
			int separatorIndex=line.indexOf(':');
			
			//读到的一行没有冒号
			if (separatorIndex==-1)
			{
				if(line.trim().length()<=0)
				{
				  line = readLine(aReader);
				  continue;//跳过空的一行
				}
				// A non-blank line without a colon fails with '\n' reported at the line's length.
				unexpectedChar(lineNumber,line.length(),'\n');
			}
			
			String key = line.substring(0,separatorIndex);
			key=key.trim();
			
			String val="";
			if (line.length() > (separatorIndex+1))
			{
				val = line.substring(separatorIndex+1);
			}
			val=val.trim();
			
			currkey=key;
			aProperties.put(key,val);
			
			// 取下一行
			line = readLine(aReader);
		}
		return aProperties ;
	}
	
	// 读一行
	protected String readLine(Reader reader) throws IOException	{
        StringBuffer buf = new StringBuffer();
		while (true) {
			// LF ends a line and is not kept; CR and ^Z are dropped wherever they occur, so CRLF
			// endings read like LF.
			int ch = reader.read();
			if(ch==-1){
				if(buf.length()<=1)
					return null;
				else
				return buf.toString();
			}
			else if (ch == LF)
				return buf.toString();
			else if (ch != CR && ch != EOF)
				buf.append((char) ch);
		}

	}
	
	// 确认没有非法字符
	protected void checkValueChars(String aValue,int aLine,int aOffset)
	                                throws IOException
    {
	    char[] chars = aValue.toCharArray();
	    final int len = chars.length;
	    for (int i = 0;i < len;i++)
	    {
		    final char current = chars[i];
		    // Codes 0 to 31 and 127 are rejected, reported at aOffset plus the index in the value.
		    if ((current <= 31) || (current == 127))
		    {
			    illegalChar(aLine,(aOffset + i),current);
		    }
	    }
    }
	
	private void illegalChar(int aLine,int aOffset,char aChar)
	                          throws IOException
	{
		throw new IOException(errorMessage("Illegal character",aLine,aOffset,aChar));
	}

	private void unexpectedChar(int aLine,int aOffset,char aChar)
	                             throws IOException
	{
		throw new IOException(errorMessage("Unexpected character",aLine,aOffset,aChar));
	}

	private String errorMessage(String aContext, int aLine,int aOffset, char aChar)
    {
	    StringBuffer buffer = new StringBuffer();
	    buffer.append(iPath);
	    buffer.append(": ");
	    buffer.append(aContext);
	    buffer.append(" at line ");
	    buffer.append(aLine);
	    buffer.append(" offset ");
	    buffer.append(aOffset);
	    buffer.append(": ");
	    if (aChar != '\uffff')
	    {
		    buffer.append("0x");
		    buffer.append(Integer.toHexString((int) aChar));
	    }
	    else
	    {
		    buffer.append("<EOF>");
	    }
	    return buffer.toString();
    }

}
