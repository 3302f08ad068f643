package com.galrara.midp.io.protocol.file;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.FileApiNativeOutputStream;
import com.galrara.gcf.FileApiOutputStreamHandler;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

/**
 * FileConnection interface implementation class
 *
 */
public class FileConnectionImpl extends StreamConnectionEndPoint
    implements FileConnection, FileApiOutputStreamHandler
{

    /**
     * It is used for stating whether file is open
     */
    private boolean iIsClosed = true;

    /**
     * Class constructor
     * @param aSession Session which is for creating the connection
     * @param aUri URI which identifies target file/directory
     * @param aMode Access mode (READ / WRITE / READ_WRITE)
     * @throws IOException
     */
    public FileConnectionImpl( ConnectionSession aSession, URI aUri, int aMode)
        throws IOException
    {
        super( aSession, aUri, aMode, true);
    }

    static
    {
        VmPort.getInstance().System_loadLibrary("j9_23_file2");
    }

    /**
     * Native method:
     */
    private native int _open( int aPeerHandle, String aFile,
        int aMode, boolean aCheckAccess);

    /**
     * Native method:
     */
    private native boolean _isOpen( int aPeerHandle);

    /**
     * Native method:
     */
    private native long _totalSize( int aPeerHandle);

    /**
     * Native method:
     */
    private native long _availableSize( int aPeerHandle);

    /**
     * Native method:
     */
    private native long _usedSize( int aPeerHandle);

    /**
     * Native method:
     */
    private native long _directorySize( int aPeerHandle,
        boolean aConsiderSubDirectories);

    /**
     * Native method:
     */
    private native long _fileSize( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _canWrite( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _isHidden( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _setWritable( int aPeerHandle,
        boolean aWritable, int aMode);

    /**
     * Native method:
     */
    private native int _setHidden( int aPeerHandle, boolean aHidden, int aMode);

    /**
     * Native method:
     */
    private native int _getLenOfBuf( int aPeerHandle, String aFilter,
        boolean aIncludeHidden);

    /**
     * Native method:
     */
    private native String _getListData( int aPeerHandle, byte[] aBuffer);

    /**
     * Native method:
     */
    private native int _create( int aPeerHandle, int aMode);

    /**
     * Native method:
     */
    private native int _mkdir( int aPeerHandle, int aMode);

    /**
     * Native method:
     */
    private native int _exists( int aPeerHandle);

    /**
     * Native method:
     */
    private native boolean _isDirectory( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _delete( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _validateName( int aPeerHandle, String aNewName);

    /**
     * Native method:
     */
    private native int _rename( int aPeerHandle, int aMode);

    /**
     * Native method:
     */
    private native int _truncate( int aPeerHandle, long aByteOffset);

    /**
     * Native method:
     */
    private native int _setFileConnection( int aPeerHandle,
        String aFileName, int aAcc_mode);

    /**
     * Native method:
     */
    private native int _setEndpointToNewValue( int aPeerHandle);

    /**
     * Native method:
     */
    private native String _getName( int aPeerHandle);

    /**
     * Native method:
     */
    private native String _getPath( int aPeerHandle);

    /**
     * Native method:
     */
    private native String _getURL( int aPeerHandle);

    /**
     * Native method:
     */
    private native long _lastModified( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _setFilePos( int aPeerHandle, long aNewPosition);

    /**
     * Native method:
     */
    private native int _getConnectionTarget( int aPeerHandle, boolean aWriteMode);

    /**
     * Native method:
     */
    private native int _initializeReadData( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _initializeWriteData( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _flush( int aPeerHandle);

    /**
     * Native method:
     */
    private native int _releaseOutputStreamResources( int aPeerHandle);

    /**
     * Native method:
     */
    private native String _getMimeType( int aPeerHandle);

    /**
     * Native method:
     */
    private native String _getPathAndFileName( int aPeerHandle);

    /**
     * Opens the native connection to the file or directory given by the URI.
     *
     * @param aUri URI of the target file/directory
     * @param aCheckAccess whether access rights are checked
     * @throws IOException if opening the connection failed
     */
    public final void open( URI aUri, boolean aCheckAccess) throws IOException
    {
        final int err = _open(iNativePeerHandle, aUri.toString(), iMode,
            aCheckAccess);
        switch(err)
        {
            case(0):
            // -12 is accepted here while create() and mkdir() treat the same code as a missing
            // parent path, so opening a not-yet-existing target succeeds.
            case(-12):
            {
                iIsClosed = false;
                break;
            }
            case(-21):
            {
                throw new IOException("Access denied");
            }
            case(-6):
            case(-28):
            {
                throw new IllegalArgumentException("Uri is not valid");
            }
            case(-23):
            {
                throw new IllegalArgumentException("Illegal connection mode "
                 + "with this URI");
            }
            case(-14):
            {
                throw new IOException("File is already in the use");
            }
            case(-46):
            {
                throw new SecurityException("Access denied");
            }
            case(-17455):
            {
                throw new SecurityException("The rights were not available but are 'expected'");
            }                        
            case(-17451):
            {
                throw new SecurityException("Access right evaluation failed for the supplied drm intent");
            }            
            case(-17452):
            {
                throw new SecurityException("No rights for a drm file");
            }                        
            // Any code not listed, including positive ones, is reported as an IOException carrying
            // the raw value.
            default:
            {
                throw new IOException("Opening a connection failed: " + err);
            }
        }//end switch
    }

    /**
     * Finds out if this connection is open.
     */
    public synchronized final boolean isOpen()
    {
        return !iIsClosed;
    }

    /**
     * Closes the connection.
     *
     * @exception IOException
     *     if an IOException occurs.
     */
    synchronized public void close() throws IOException
    {
        // The flag is set only after super.close() returns, so if closing the streams throws,
        // isOpen() still reports true.
        super.close();
        iIsClosed = true;
    }

    /**
     * Opens and returns an input stream for this connection.
     *
     * @return
     *     an input stream
     * @exception IOException
     *     if an error while opening the input stream occurs in the
     *     implementation
     */
    synchronized public InputStream openInputStream() throws IOException
    {
       /* Throw exception if mode doesn't match */
       checkAccess( Connector.WRITE);
       // Passing false asks the native side about read access; a closed connection throws
       // IOException here, not ConnectionClosedException.
       checkTarget( false);
       // The WRITE check above rejects only write-only connections, so READ and READ_WRITE both
       // reach this call.
       return super.openInputStream();
    }

    /**
     * Opens and returns a data input stream for this connection.
     *
     * @return
     *     a data input stream
     * @exception IOException
     *     if an error while opening the input stream occurs in the
     *     implementation
     */
    synchronized public DataInputStream openDataInputStream()
        throws IOException
    {
       /* Throw exception if mode doesn't match */
       checkAccess( Connector.WRITE);
       checkTarget( false);
       return super.openDataInputStream();
    }

    /**
     * Opens and returns an output stream for this connection.
     *
     * @return
     *     an output stream
     * @exception IOException
     *     if an error while opening the output stream occurs in the
     *     implementation
     */
    synchronized public OutputStream openOutputStream()
        throws IOException
    {
        /* Throw exception if mode doesn't match */
        checkAccess( Connector.READ);
        checkTarget( true);
        // Output goes through the file-API stream rather than the generic endpoint stream, so the
        // native flush and release hooks in this class are used.
        return openFileApiOutputStream();
    }

    /**
     * Opens and returns a data output stream for this connection.
     *
     * @return
     *     A DataOutput for writing to the connection
     * @exception IOException
     *     with an appropriate message
     */
    synchronized public DataOutputStream openDataOutputStream() throws IOException
    {
        /* Throw exception if mode doesn't match */
        checkAccess( Connector.READ);
        checkTarget( true);
        return openFileApiDataOutputStream();
    }

    /**
     * Opens and returns an output stream for this connection, positioned
     * at the given byte offset of the file.
     *
     * @param aByteOffset position in the file where writing starts
     * @return
     *      an output stream
     * @exception IOException
     *      if the stream cannot be opened or positioned
     */
    synchronized public OutputStream openOutputStream( long aByteOffset)
        throws IOException
    {
        /* Throw exception if mode doesn't match */
        checkAccess( Connector.READ);
        // The offset is checked only after mode and target, so a negative offset on a read-only
        // connection reports the mode error first.
        checkTarget( true);
        if ( 0 > aByteOffset)
        {
            throw new IllegalArgumentException(
            "Value of the parameter cannot be negative");
        }
        // The native file position is moved before the stream exists; the new stream is expected
        // to start writing at that offset.
        int err = _setFilePos( iNativePeerHandle, aByteOffset);
        if( 0 != err)
        {
            throw new IOException(
                "Unexpected exception in the creation of the OutputStream");
        }
        return openFileApiOutputStream();
   }

    /**
     * Returns the size of the file system in bytes.
     *
     * @return Total size in bytes, or -1 on error
     * @throws ConnectionClosedException if the connection is closed
     */
    public final long totalSize()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        // Any negative native value, not just -1, is reported as -1.
        return getSizeErrorHandler( _totalSize( iNativePeerHandle));
    }

    /**
     * View the number of available (unused) bytes in the file system.
     *
     * @return the number of bytes free to be used, or -1 on error
     * @throws ConnectionClosedException if the connection is closed
     */
    public final long availableSize()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        return getSizeErrorHandler( _availableSize( iNativePeerHandle));
    }

    /**
     * View the number of used (non-free) bytes in the file system.
     *
     * @return the number of bytes used in the file system, or -1 on error
     * @throws ConnectionClosedException if the connection is closed
     */
    public final long usedSize()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        return getSizeErrorHandler( _usedSize( iNativePeerHandle));
    }

    /**
     * View the number of bytes used by a directory and optionally all
     * of its sub-directories.
     *
     * @param includeSubDirs if true, include sub-directories else just
     * include files at the top level.
     *
     * @return the number of bytes, or -1 on error
     * @throws IOException If the connection has been opened to a file
     * @throws ConnectionClosedException if the connection is closed
     */
    public final long directorySize(boolean includeSubDirs) throws IOException
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        final long size = _directorySize( iNativePeerHandle, includeSubDirs);
        // -5 means the connection targets a file; it is caught here because getSizeErrorHandler
        // would otherwise turn it into -1.
        if ( -5 == size)
        {
            throw new IOException( "Connection has been opened to the file");
        }
        return getSizeErrorHandler( size);
    }

    /**
     * Return the number of bytes in the file.
     * @return the number of bytes in the file, or -1 on error
     * @throws IOException If the connection has been opened to a directory
     * @throws ConnectionClosedException if the connection is closed
     */
    public final long fileSize() throws IOException
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        final long size = _fileSize( iNativePeerHandle);
        // -5 here means the target is a directory, mirroring directorySize().
        if ( -5 == size)
        {
            throw new IOException( "Connection has been opened to the directory");
        }
        return  getSizeErrorHandler( size);
    }

    /**
     * Check to see if you can read the file.
     * @return true if the referenced file is readable otherwise return false.
     * @throws ConnectionClosedException if the connection is closed
     */
    public final boolean canRead()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        int connectionTarget = _getConnectionTarget( iNativePeerHandle, false);
        // Only 0 means unreadable; every other value, negative error codes included, returns true.
        if ( 0 == connectionTarget)
        {
            return false;
        }
        return true;
    }

    /**
     * Check to see if you can write to the file.
     * @return true if the referenced file is writable otherwise return false.
     * @throws ConnectionClosedException if the connection is closed
     */
    public final boolean canWrite()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        int retValue = _canWrite( iNativePeerHandle);
        if ( retValue > 0)
        {
            return true;
        }
        else if ( 0 == retValue)
        {
            return false;
        }
        // Negative error codes from native are folded into false rather than thrown.
        return false;
    }

    /**
     * Check to see if the file is marked as hidden.
     * @return true if the file is marked as hidden.
     * @throws ConnectionClosedException if the connection is closed
     */
    public final boolean isHidden()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        int retValue = _isHidden( iNativePeerHandle);
        if ( retValue > 0)
        {
            return true;
        }
        else if ( 0 == retValue)
        {
            return false;
        }
        return false;
    }

    /**
     * Checks that the file or directory exists; the readable attribute
     * itself is not changed.
     * @throws IOException If the file or directory does not exist
     * @throws ConnectionClosedException if the connection is closed
     */
    public final void setReadable(boolean readable) throws IOException
    {
        // Only existence is checked; the readable flag is never passed to native, so the argument
        // has no effect.
        checkConnection();
        checkAccess( Connector.READ);
        int retValue = _exists( iNativePeerHandle);
        if ( 0 == retValue)
        {
            throw new IOException( "File/directory does not exist");
        }
    }

    /**
     * Sets the writable attribute of the file.
     * @throws IOException If some other I/O error occurs
     * @throws SecurityException If the application does not have a permission
     * to the specified file
     * @throws ConnectionClosedException if the connection is closed
     */
    synchronized public final void setWritable( boolean writable)
        throws IOException
    {
        checkConnection();
        checkAccess( Connector.READ);
        final int connectionTarget = _getConnectionTarget( iNativePeerHandle,
            false);
        // -46 and -23 are the same access codes open() maps to security and mode errors.
        if (-46 == connectionTarget
            || -23 == connectionTarget)
        {
            throw new SecurityException("setWritable() operation call is not allowed with this URI");
        }
        // Target code 3 is also the read-only code in checkTarget(); streams are closed before
        // making such a file writable.
        if ( writable && ( 3 == connectionTarget ))
        {
            closeStreams();
        }
        int err = _setWritable( iNativePeerHandle, writable, iMode);
        handleSetAttrErrors( err, "setWritable()");
    }

   /**
     * If true, mark the file as being hidden. If false, mark the file as being
     * non-hidden. If the file is already hidden or non-hidden, nothing is
     * changed.
     * @param aHidden A new value for file hidden attribute.
     * @throws IOException If some other I/O error occurs
     * @throws SecurityException If the application does not have a permission
     * to the specified file
     * @throws ConnectionClosedException if the connection is closed
     */
    synchronized public final void setHidden( boolean aHidden)
        throws IOException
    {
        checkConnection();
        checkAccess( Connector.READ);
        final int connectionTarget = _getConnectionTarget( iNativePeerHandle,
            false);
        if (-46 == connectionTarget
            || -23 == connectionTarget)
        {
            throw new SecurityException("setHidden() operation call is not allowed with this URI");
        }
        // Streams are closed only when the attribute actually changes; the early return keeps open
        // streams alive when it already matches.
        if ( 3 == connectionTarget )
        {
            boolean isHidden = isHidden();
            if ( isHidden == aHidden )
            {
                return;
            }
            closeStreams();
        }
        int err = _setHidden( iNativePeerHandle, aHidden, iMode);
        handleSetAttrErrors( err, "setHidden()");
    }

    /**
     * Returns a list of the files included in current directory.
     *
     * @throws  IOException if an I/O error occurs.
     * @throws ConnectionClosedException if the connection is closed
     */
    public final  synchronized Enumeration list() throws IOException
    {
        // An empty filter is passed through to native as is; list(String, boolean) rejects only
        // null.
        return list("", false);
    }

   /**
     * Returns a list of the files included in current directory.
     * A optional filter String value can be passed to filter files in
     * the list by specifying a string that contains a filename pattern.<br><br>
     * The following characters have special meaning in the names filter:
     * <ul>
     * <li> character (<code>*</code>)
     *           to match any sequence of characters
     * <li> question mark (<code>?</code>)
     *           to match any single character
     * <li> or any other character, representing itself
     * </ul>
     * <p>
     * For example <code>"a??b*.txt"</code> matches all files in the
     * directory that has name of length at least 4, starts with
     * <code>'a'</code> character and have <code>'b'</code> as a fourth
     * character and ends with <code>".txt"</code> as
     * extension.</p>
     *
     * @param filter A special string that will filter files in the list
     * @param includeHidden if set to true, filtered list will include hidden
     * files in a list
     * @throws  IOException if an I/O error occurs.
     * @return  An enumeration of the files in the directory.
     * @throws ConnectionClosedException if the connection is closed
     * @throws NullPointerException if the argument is null
        */
    public final Enumeration list( String filter, boolean includeHidden)
        throws IOException
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        if ( null == filter)
        {
            throw new NullPointerException(
                "Value of the parameter is null");
        }

        /* Receive buffer length. */
        int err = _getLenOfBuf( iNativePeerHandle, filter,
            includeHidden);
        byte[] byteArray = null;
        // A positive value is the byte length of the index buffer that _getListData fills, and
        // zero means an empty directory or no matches.
        if ( 0 < err)
        {
            byteArray = new byte[err];
        }
        else if ( 0 == err)
        {
            return new Vector().elements();
        }
        else
        {
            // handleListError always throws, so byteArray is never null when _getListData is
            // reached.
            handleListError( err);
        }

        String filesStr = _getListData( iNativePeerHandle,
            byteArray);
        if ( null == filesStr)
        {
            throw new IOException( "Internal error occurred");
        }
        return getFileNamesFromByteArray( byteArray, filesStr);
    }

    /**
     * Create the file named by this file connection.
     */
    public final void create() throws IOException
    {
        checkConnection();
        checkAccess( Connector.READ);
        /* Try creating the file */
        final int err = _create( iNativePeerHandle, iMode);
        switch ( err)
        {
            case ( -14):
            // Both -14 and -11 are reported as an existing file.
            case ( -11):
            {
                throw new IOException( "File already exists");
            }
            case ( -5):
            {
                throw new IOException(
                    "Connection has been invoked to a directory");
            }
            case ( -46):
            case ( -23):
            {
                throw new SecurityException( "Access denied");
            }
            case ( -12):
            {
                throw new IOException(
                    "Path of the file does not exist");
            }
            case ( 0):
            {
                break;
            }
            default:
            {
                throw new IOException(
                    "Unexpected error occurred in the file creation: " + err);
            }
        }
    }

    /**
     * Create the directory named by this file connection.
     */
    public final void mkdir() throws IOException
    {
        checkConnection();
        checkAccess( Connector.READ);
        /* Try creating the directory */
        final int err = _mkdir( iNativePeerHandle, iMode);
        switch (err)
        {
            case (-12):
            {
                throw new IOException( "Path of the directory does not exist");
            }
            case (-11):
            {
                throw new IOException( "Directory already exists");
            }
            case (-5):
            {
                throw new IOException( "Connection has been invoked on a file");
            }
            case (0):
            {
                break;
            }
            default:
            {
                throw new IOException(
                    "Unexpected error occurred in the directory creation"
                        + err);
            }
        }
    }

    /**
     * Determines if the file denoted by this abstract pathname exists.
     */
    public final boolean exists()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        final int retValue = _exists( iNativePeerHandle);
        if ( retValue> 0)
        {
            return true;
        }
        else if ( 0 == retValue)
        {
            return false;
        }
        else if ( -46 == retValue)
        {
            throw new SecurityException( "Access denied");
        }
        else if ( -23 == retValue)
        {
            throw new SecurityException( "Illegal connection mode with this URI");
        }

        return false;
    }

    /**
     * Tests whether the file denoted by this abstract pathname is
     * a directory.
     */
    public final boolean  isDirectory()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        return _isDirectory( iNativePeerHandle);
    }

    /**
     * Deletes the file or directory denoted by this abstract pathname.
     * If this pathname denotes a directory, then the directory must
     * be empty in order to be deleted.
     */
    public final void  delete() throws IOException
    {
        checkConnection();
        checkAccess( Connector.READ);
        /* Close all opened streams since they can disturb the file delete */
        closeStreams();
        // Streams are closed above even if the delete then fails, so the caller must reopen them
        // after an error.
        final int err = _delete( iNativePeerHandle);
        switch ( err)
        {
            case ( -14):
            {
                // -14 is ambiguous from native, so the target type decides whether to report a
                // non-empty directory or a file in use.
                if ( _isDirectory( iNativePeerHandle))
                {
                    throw new IOException( "Directory is not empty");
                }
                throw new IOException( "File is already in the use");
            }
            case ( -46):
            case ( -23):
            {
                throw new SecurityException( "Access denied");
            }
            case ( -43):
            {
                throw new IOException( "Directory is not empty");
            }
            case ( -18):
            {
                throw new IOException( "File or directory does not exist");
            }
            case ( -5):
            {
                throw new IOException(
                    "Mode of the file is read-only");
            }
            case ( 0):
            {
                break;
            }
            default:
            {
                throw new IOException(
                    "Unexpected error in the file or directory deletion: "
                        + err);
            }
        }
    }

    /**
     * Renames this file to the specified filename.
     *
     * @throws IOException
     *     if there is an I/O error
     * @throws IllegalArgumentException
     *     if the filename includes the file path
     * @throws NullPointerException
     *     if parameter is null
     */
    synchronized public final void  rename( String newName)
        throws IOException
    {
        if (null == newName)
        {
            throw new NullPointerException( "File name cannot be empty");
        }
        checkConnection();
        checkAccess( Connector.READ);
        int err = _validateName( iNativePeerHandle, newName);
        // 1 from validation means no rename is needed, but open streams are still closed to match
        // the normal path.
        if ( 1 == err)
        {
            closeStreams();
            return;
        }
        handleRenamingErrors( err);
        /* Close all opened streams since they can disturb the renaming */
        closeStreams();
        // The name validated above is the one renamed; only the mode is passed here.
        err = _rename( iNativePeerHandle, iMode);
        handleRenamingErrors( err);
    }

    /**
     * This method sets the length of a file connection. (In
     * effect, it truncates the file.)
     * <p>This call does not close an open stream to the file, and
     * if the new size is smaller than the current size, data
     * written by the stream may be lost.</p>
     * <p>If the new size exceeds the current size,
     * depending on the underlying file system, the file might just
     * be logically or might actually be extended. If the file is
     * actually extended, the content of the new space is undefined
     * and is not necessarily set to zero.</p>
     * @throws IOException if the new byte offset value exceeds
     * the size or if there is an I/O error
     * @throws IllegalArgumentException if the new size is illegal
     * @throws SecurityException If the application does not have a permission
     * to the specified file
     */
    synchronized public final void truncate( long aByteOffset)
        throws IOException
    {
        if( 0 > aByteOffset)
        {
            throw new IllegalArgumentException(
                "Argument value cannot be negative");
        }
        checkConnection();
        checkAccess( Connector.READ);
        // Buffered stream data is flushed first so that truncation applies to the bytes already
        // written.
        if ( iOutputStream != null)
        {
            iOutputStream.flush();
        }

        if ( iDataOutputStream != null)
        {
            iDataOutputStream.flush();
        }
        int err =  _truncate( iNativePeerHandle, aByteOffset);
        switch ( err)
        {
            case ( -46):
            case ( -23):
            {
                throw new SecurityException( "Access denied");
            }
            case ( -18):
            {
                throw new IOException( "File does not exist");
            }
            case ( -14):
            {
                throw new IOException( "File is already in the use");
            }
            case ( -5):
            {
                throw new IOException(
                    "Connection has been invoked to the directory");
            }
            case (-2):
            {
                throw new IOException( "File is in the read-only mode");
            }
            case ( 0):
            {
                return;
            }
            default:
            {
                throw new IOException(
                    "Truncating a file failed. Error code: " + err);
            }
        }
    }

    /**
     * This method sets the connection to point to a new file or
     * directory within the same directory.
     *
     * @param fileName the name of a sibling file or directory to the file or
     * directory identified by the current connection. The new
     * connection target must be in the same directory.
     * @throws IOException if there is an I/O error
     * @throws IllegalArgumentException if the new file or directory
     * does not exist
     */
    synchronized public final void setFileConnection( String fileName)
        throws IOException
    {
        // Unlike rename(), the closed check comes before the null check here.
        checkConnection();
        if ( null == fileName)
        {
            throw new NullPointerException( "File/dir name cannot be empty");
        }

        int err = _setFileConnection( iNativePeerHandle,
            fileName, iMode);

        switch ( err)
        {
            case ( -23):
            case ( -46):
            {
                throw new SecurityException( "Access denied");
            }
            case ( -12):
            case ( -1):
            {
                throw new IllegalArgumentException(
                    "A new connection target does not exists");
            }
            case ( -6):
            {
                throw new IllegalArgumentException(
                    "File name cannot contains path");
            }
            case ( -10):
            {
                throw new IOException(
                    "A new connection target does not exists");
            }
            case ( -28):
            {
                throw new IOException(
                    "A file name is invalid");
            }
            case ( -5):
            {
                throw new IOException(
                    "File connection has been opened on a file");
            }
            case ( 0):
            {
                /* Prompt for access to the new file/dir */
                Protocol.showSecurityPrompt( newTargetURL( fileName), iMode);
                // The native endpoint switches only after the name check and the prompt, so a
                // rejected name leaves the old target in place.
                err = _setEndpointToNewValue( iNativePeerHandle);
                if ( 0 != err)
                {
                    throw new IOException(
                        "Setting connection failed for unexpected error: " + err);
                }
                break;
            }
            default:
            {
                throw new IOException(
                    "Setting a new file connection failed. Error code: " + err);
            }
        }
    }

    /**
     * Returns the URL of the target that setFileConnection( aFileName) sets:
     * this directory's parent for "..", else the escaped name in this
     * directory.
     */
    private String newTargetURL( String aFileName) throws IOException
    {
        String url = getURL();
        if ( "..".equals( aFileName))
        {
            return url.substring( 0, url.lastIndexOf( '/', url.length() - 2) + 1);
        }
        StringBuffer buffer = new StringBuffer( url);
        byte[] bytes = aFileName.getBytes( "UTF-8");
        for ( int i = 0; i < bytes.length; i++)
        {
            int c = bytes[ i] & 0xff;
            if ( c < 128 && ( Character.isLetterOrDigit( (char) c)
                || 0 <= "-_.!~*'()/".indexOf( c)))
            {
                buffer.append( (char) c);
            }
            else
            {
                buffer.append( '%').append(
                    Integer.toHexString( 0x100 | c).substring( 1).toUpperCase());
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the name of the file or the directory denoted by this file
     * connection, or an empty string if it is not available.
     */
    public final String getName()
    {
        final String retStr = _getName( iNativePeerHandle);
        if ( null == retStr)
        {
            // A null native result becomes an empty string, so callers never see null.
            return new String( "");
        }
        return retStr;
    }

   /**
     * Returns the path of the file or directory denoted by this
     * file connection, or an empty string if it is not available.
     */
    public final String getPath()
    {
        final String retStr = _getPath( iNativePeerHandle);
        if ( null == retStr)
        {
            return new String( "");
        }
        return retStr;
    }

    /**
     * Returns the URL of the file denoted by this file connection.
     */
    public final String getURL()
    {
        final String retStr = _getURL( iNativePeerHandle);
        if ( null == retStr)
        {
            return new String( "");
        }
        return retStr;
    }

    /**
     * Determines when the file denoted by this pathname was
     * last modified. Returns 0 if the time is not available.
     */
    public final long  lastModified()
    {
        checkConnection();
        checkAccess( Connector.WRITE);
        final long retValue = _lastModified( iNativePeerHandle);
        // Any negative native result is reported as 0, the value that means the time is
        // unavailable.
        if ( 0 > retValue)
        {
            return 0L;
        }
        return retValue;
    }

    /**
     * Flushes the written data to the native file.
     */
    public void flush() throws IOException
    {
        final int retValue = _flush( iNativePeerHandle);
        if ( 0 != retValue)
        {
            throw new IOException(
                "Flushing an OutputStream failed: " + retValue);
        }
    }

    /**
     * Callback from the file-API output stream to free the native write resources; a nonzero
     * status is thrown.
     */
    public void releaseOutputStreamResources() throws IOException
    {
        final int retValue = _releaseOutputStreamResources( iNativePeerHandle);
        if ( 0 != retValue)
        {
            throw new IOException(
                "Releasing resources of the OutputStream failed: " + retValue);
        }
    }

    /**
     * Convert byte array to enumeration of file names.
     * @param aByteArray buffer to extract the file names from.
     * @param aFileString the string buffer containing file names.
     *
     * @return Enumeration of Strings representing the file names
     * within the parent filepath.
     *
     * @throws IOException if there was an error in converting the
     * bytearray to String enumeration
     */
    public static Enumeration getFileNamesFromByteArray(byte[] aByteArray,
        String aFileString) throws IOException
    {
        // Buffer layout: a big-endian int count, then one int length per name; the names are
        // concatenated in aFileString. For example, count 2 with lengths 3 and 5 over "a.bc.txt"
        // gives "a.b" and "c.txt".
        DataInputStream dis = null;
        try
        {
            /* Get how many files is included in byte array */
            dis = new DataInputStream( new ByteArrayInputStream(
                aByteArray));
            final int numOfFiles = dis.readInt();
            int fileNameLen;
            /* Create return vector, whose size is exactly same as
            count of files in directory */
            Vector fileNames = new Vector( numOfFiles);
            int startIndex = 0;
            for ( int i = 0; i < numOfFiles; i++)
            {
                fileNameLen = dis.readInt();
                // A length that overruns aFileString throws StringIndexOutOfBoundsException, not
                // IOException.
                String fileName = aFileString.substring( startIndex,
                    startIndex + fileNameLen);
                startIndex += fileNameLen;
                fileNames.addElement( fileName);
            }
            return fileNames.elements();
        }
        finally
        {
            try
            {
                if ( dis != null )
                {
                    dis.close();
                }
            }
            catch (Exception ex)
            {
                // Not needed
            }
        }
    }

    /**
     * Handles errors which may occur from get size operations.
     *
     * @param aSize  size to be handled
     *
     * @return size or -1
     */
    private long getSizeErrorHandler(final long aSize)
    {
        if ( 0 > aSize)
        {
            return -1L;
        }
        return aSize;
    }

    /**
     * Checks whether connection has been closed or not.
     * If connection is closed, it throws a ConnectionClosedException
     *
     * @throw ConnectionClosedException If the connection is closed
     */
    private void checkConnection()
    {
        // Public attribute methods use this to throw ConnectionClosedException; stream opening
        // uses checkTarget() instead.
        if ( true == iIsClosed)
        {
            throw new ConnectionClosedException( "Connection has been closed.");
        }
    }

    /**
     * Checks possible error codes after setting attribute to file or directory.
     *
     * @param err  Error code received from native implementation.
     * @param aOperName Name of the operation, which will be added to exception
     * message
     *
     * @throws IOException if setting the attribute failed
     * @throws SecurityException if the operation is not allowed
     */
    private void handleSetAttrErrors(final int err,final String aOperName)
        throws IOException
    {
        switch ( err)
        {
            case ( -14):
            {
                throw new IOException( "File is already in the use");
            }
            case ( -46):
            {
                throw new SecurityException( aOperName + " is not allowed");
            }
            case ( -18):
            {
                throw new IOException( "File/Directory doesn't exist");
            }
            case ( 0):
            {
                break;
            }
            default:
            {
                throw new IOException( "Setting a file/directory attribute failed" + err);
            }
        }
    }

    /**
     * Throws if the connection mode equals the given mode, i.e. the mode
     * in which the operation is not allowed.
     * @param aMode Connection mode to be checked.
     *
     * @throw IllegalModeException If access rights do not match.
     */
    private void checkAccess( int aMode) throws IllegalModeException
    {
        // aMode is the mode that is forbidden, not the one required: passing WRITE rejects
        // write-only connections and passing READ rejects read-only ones.
        if ( iMode == aMode)
        {
            throw new IllegalModeException( "Illegal mode for this operation call");
        }
    }

    /**
     * Handle the file opening errors of the fileListing method.
     *
     * @param aErr error code
     */
    private void handleListError( final int aErr) throws IOException
    {
        switch( aErr)
        {
            case( -5):
            {
                throw new IOException(
                    "Connection has not been invoked to the directory");
            }
            case( -28):
            case( -6):
            {
                throw new IllegalArgumentException(
                    "Parameter contains illegal data");
            }
            case( -18):
            {
                throw new IOException( "Directory doesn't exist");
            }
            default:
            {
                throw new IOException( "I/O error occurred: " + aErr);
            }
        }
    }

    /**
     * Checks the open flag and asks native whether a stream of the given direction may be opened
     * on the target, mapping target codes to exceptions.
     */
    private void checkTarget( boolean aOutputStream) throws IOException
    {
        if ( true == iIsClosed)
        {
            throw new IOException( "Connection has been closed");
        }
        int ret = _getConnectionTarget( iNativePeerHandle, aOutputStream);
        switch( ret)
        {
            case( 0):
            {
                throw new IOException( "File does not exist");
            }
            case( -14):
            {
                throw new IOException( "File is already in the use");
            }
            case( 2):
            case( 4):
            {
                throw new IOException(
                    "Connection has not been invoked to the file");
            }
            case( 1):
            // 1 and 5 allow both directions, while 3 and 6 allow reading only.
            case( 5):
            {
                break;
            }
            case( 8):
            // 8 and 9 allow reading but make writing a security failure rather than an
            // IOException.
            case( 9):
            {
                if ( aOutputStream)
                {
                    throw new SecurityException(
                        "Writing to the file is not allowed");
                }
                break;
            }
            case( -46):
            case( -23):
            {
                throw new SecurityException(
                    "Writing to the file is not allowed");
            }
            case( 3):
            case( 6):
            {
                if ( aOutputStream)
                {
                    throw new IOException(
                        "Write connection established to the read only file");
                }
                break;
            }
            case( 7):
            {
                throw new IOException( "File is used by other application");
            }
            case( -17455):
            {
                throw new SecurityException("The rights were not available but are 'expected'");
            }                        
            case( -17451):
            {
                throw new SecurityException("Access right evaluation failed for the supplied drm intent");
            }            
            case( -17452):
            {
                throw new SecurityException("No rights for a drm file");
            }                        
            default:
            {
                throw new IOException( "Opening a stream failed: " + ret);
            }
       }
    }

    /**
     * Handles the renaming errors.
     *
     * @param aErr error code
     */
    private void handleRenamingErrors( int aErr) throws IOException
    {
        switch ( aErr)
        {
            case ( -14):
            {
                throw new IOException( "File is already in the use");
            }
            case ( -11):
            {
                throw new IOException( "File/directory already exists");
            }
            case ( -46):
            case ( -23):
            {
                throw new SecurityException( "Access denied");
            }
            case ( -6):
            {
                throw new IllegalArgumentException(
                    "A new file name contains path");
            }
            case ( -18):
            {
                throw new IOException(
                    "File connection has not been opened");
            }
            case ( -28):
            {
                throw new IOException(
                    "A file name is invalid");
            }
            case ( 0):
            {
                break;
            }
            default:
            {
                throw new IOException( "Renaming failed. Error code: " + aErr);
            }
        }
    }

    /**
     * Close input and output streams atomically
     */
    synchronized private void closeStreams() throws IOException
    {
        // Output streams are closed before input streams, and the first close that throws stops
        // the rest.
        if ( iOutputStream != null)
        {
            iOutputStream.close();
        }

        if ( iDataOutputStream != null)
        {
            iDataOutputStream.close();
        }

        if ( iInputStream != null)
        {
            iInputStream.close();
        }

        if ( iDataInputStream != null)
        {
            iDataInputStream.close();
        }
    }

    protected void initializeReadData()
    {
        // The native read state is prepared before the Java input streams are built on it.
        _initializeReadData( iNativePeerHandle);
        initializeInputStreams();
    }

    protected void initializeWriteData()
    {
        _initializeWriteData( iNativePeerHandle);
        initializeOutputStreams();
    }
    
    protected void waitForCompletion()
    {
        iReadOperation.waitForCompletion();
    }

    /**
     * Gets the output stream of the connection.
     */
    private OutputStream openFileApiOutputStream() throws IOException
    {
        checkMode( Connector.WRITE);
        // The close lock is held so a concurrent close cannot run between ensureOpen() and storing
        // the new stream.
        synchronized( iCloseOperation.getLock())
        {
            ensureOpen();

            if ( iOutputStream != null)
            {
                // openOutputStream can be called only once
                throw new IOException();
            }

            iOutputStream = new FileApiNativeOutputStream( this,
                iCloseOperation.getLock(), this);
        }
        return iOutputStream;
    }

    private DataOutputStream openFileApiDataOutputStream() throws IOException
    {
        checkMode( Connector.WRITE);
        synchronized( iCloseOperation.getLock())
        {
            ensureOpen();

            if ( iDataOutputStream != null)
            {
                // openDataOutputStream can be called only once
                throw new IOException();
            }

            iDataOutputStream =
                new DataOutputStream( openOutputStream());
        }
        return iDataOutputStream;
    }

    public String getMimeType()
    {
        // May return null; this method does not substitute an empty string the way getName() does.
        return _getMimeType( iNativePeerHandle);
    }

    public String getPathAndFileName()
    {
        return _getPathAndFileName( iNativePeerHandle);
    }
}
