/*
 * Stand-in phone: the natives of com.galrara.midp.io.protocol.file.FileConnectionImpl. Its peer
 * is a file or directory of the phone's drives (device.Drives), on this machine the file of the
 * drive's folder. A file is read-only when its owner may not write it, and hidden when its name
 * starts with '.' or this machine keeps its DOS hidden attribute. Its URLs are escaped, as JSR-75
 * gives them: the path of a URL is decoded, and the URL answered escaped; names and paths are not.
 * Each native answers the codes that the Java side reads.
 */
package device.com.galrara.midp.io.protocol.file;

import device.Drives;
import device.Peer;
import device.StreamPeer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class FileConnectionImpl {
    private static final int KErrNotFound = -1;
    private static final int KErrAlreadyExists = -11;
    private static final int KErrPathNotFound = -12;
    private static final int KErrDirFull = -43;
    private static final int KErrBadName = -28;
    private static final int KErrPermissionDenied = -46;

    private static final String SCHEME = "file://";
    private static final String PARENT = "..";

    /**
     * A file or directory of the phone, and the streams that read and write it.
     */
    public static final class FilePeer extends StreamPeer {
        private String iPath;
        private boolean iDirectory;
        private boolean iCheck;
        private String iNewPath;
        private boolean iNewDirectory;
        private long iPosition;
        private List<String> iList;

        File file() {
            return Drives.host(iPath);
        }

        boolean isDirectory() {
            return iDirectory || file().isDirectory();
        }

        /**
         * Before the first read, the whole file is available.
         */
        public int available() {
            return iIn != null ? super.available() : (int) Math.min(file().length(), Integer.MAX_VALUE);
        }

        int initializeReadData() {
            try {
                iIn = new FileInputStream(file());
                return 0;
            } catch (IOException e) {
                return KErrNotReady;
            }
        }

        /**
         * Opens the file for writing from the position set, without truncating it.
         */
        int initializeWriteData() {
            try {
                iOut = Channels.newOutputStream(FileChannel.open(file().toPath(), StandardOpenOption.WRITE)
                    .position(iPosition));
                return 0;
            } catch (IOException e) {
                return KErrNotReady;
            }
        }

        int releaseOutputStreamResources() {
            OutputStream out = iOut;
            iOut = null;
            try {
                if (out != null) {
                    out.close();
                }
                return 0;
            } catch (IOException e) {
                return KErrGeneral;
            }
        }

        protected void release() throws IOException {
            if (iIn != null) {
                iIn.close();
            }
            if (iOut != null) {
                iOut.close();
            }
        }
    }

    private static FilePeer peer(int aHandle) {
        return (FilePeer) Peer.get(aHandle);
    }

    /**
     * @return the phone's path of a file URL, "file:///C:/dir/file" or "file://localhost/C:/dir/",
     *         its escapes decoded, with no '/' at its end, or null when the URL is not one
     */
    static String path(String aUrl) {
        int root = aUrl.indexOf('/', SCHEME.length());
        if (!aUrl.startsWith(SCHEME) || root < 0
                || root > SCHEME.length() && !"localhost".equals(aUrl.substring(SCHEME.length(), root))) {
            return null;
        }
        String path;
        try {
            path = URLDecoder.decode(aUrl.substring(root + 1).replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String[] names = path.split("/", -1);
        for (int i = 1; i < names.length; i++) {
            if (!validName(names[i])) {
                return null;
            }
        }
        return path;
    }

    private static boolean validName(String aName) {
        return aName.length() > 0 && !aName.matches("\\.*") && !aName.matches(".*[\\\\/:*?\"<>|].*");
    }

    private static boolean writable(File aFile) {
        try {
            return Files.getPosixFilePermissions(aFile.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean hidden(File aFile) {
        try {
            return aFile.getName().startsWith(".") || (Boolean) Files.getAttribute(aFile.toPath(), "dos:hidden");
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }

    private static boolean allowed(String aPath, int aMode) {
        return (Drives.access(aPath) & aMode) == aMode;
    }

    public static int _open(Object aConnection, int aHandle, String aUrl, int aMode, boolean aCheckAccess) {
        String path = path(aUrl);
        if (path == null) {
            return Peer.KErrArgument;
        }
        if (Drives.host(path) == null) {
            return Peer.KErrNotReady;
        }
        if (aCheckAccess && !allowed(path, aMode)) {
            return KErrPermissionDenied;
        }
        FilePeer peer = peer(aHandle);
        peer.iPath = path;
        peer.iDirectory = aUrl.endsWith("/") || path.indexOf('/') < 0;
        peer.iCheck = aCheckAccess;
        return 0;
    }

    private static long drive(int aHandle, int aKind) {
        File drive = Drives.host(peer(aHandle).iPath.split("/")[0]);
        return aKind == 0 ? drive.getTotalSpace() : aKind == 1 ? drive.getUsableSpace()
            : drive.getTotalSpace() - drive.getFreeSpace();
    }

    public static long _totalSize(Object aConnection, int aHandle) {
        return drive(aHandle, 0);
    }

    public static long _availableSize(Object aConnection, int aHandle) {
        return drive(aHandle, 1);
    }

    public static long _usedSize(Object aConnection, int aHandle) {
        return drive(aHandle, 2);
    }

    public static long _directorySize(Object aConnection, int aHandle, boolean aSubDirectories) {
        File file = peer(aHandle).file();
        return !file.exists() ? KErrNotFound : file.isDirectory() ? size(file, aSubDirectories) : Peer.KErrNotSupported;
    }

    private static long size(File aDirectory, boolean aSubDirectories) {
        long size = 0;
        for (File file : aDirectory.listFiles()) {
            size += file.isFile() ? file.length() : aSubDirectories ? size(file, true) : 0;
        }
        return size;
    }

    public static long _fileSize(Object aConnection, int aHandle) {
        File file = peer(aHandle).file();
        return file.isDirectory() ? Peer.KErrNotSupported : file.exists() ? file.length() : KErrNotFound;
    }

    public static int _canWrite(Object aConnection, int aHandle) {
        return writable(peer(aHandle).file()) ? 1 : 0;
    }

    public static int _isHidden(Object aConnection, int aHandle) {
        return hidden(peer(aHandle).file()) ? 1 : 0;
    }

    public static int _setWritable(Object aConnection, int aHandle, boolean aWritable, int aMode) {
        File file = peer(aHandle).file();
        return !file.exists() ? Peer.KErrNotReady : file.setWritable(aWritable) ? 0 : Peer.KErrGeneral;
    }

    public static int _setHidden(Object aConnection, int aHandle, boolean aHidden, int aMode) {
        File file = peer(aHandle).file();
        if (!file.exists()) {
            return Peer.KErrNotReady;
        }
        try {
            Files.setAttribute(file.toPath(), "dos:hidden", aHidden);
            return 0;
        } catch (IOException | UnsupportedOperationException e) {
            return Peer.KErrNotSupported;
        }
    }

    /**
     * Lists the directory's names that match aFilter ('*' any names, '?' any one character), a
     * directory's ending in '/'.
     *
     * @return the length of the buffer that _getListData fills, 0 when there are none
     */
    public static int _getLenOfBuf(Object aConnection, int aHandle, String aFilter, boolean aIncludeHidden) {
        FilePeer peer = peer(aHandle);
        File directory = peer.file();
        if (!directory.exists()) {
            return Peer.KErrNotReady;
        }
        if (!directory.isDirectory()) {
            return Peer.KErrNotSupported;
        }
        if (aFilter.indexOf('/') >= 0 || aFilter.indexOf('\\') >= 0) {
            return Peer.KErrArgument;
        }
        if (aFilter.length() > 0 && !validName(aFilter.replace('*', 'a').replace('?', 'a'))) {
            return KErrBadName;
        }
        StringBuilder pattern = new StringBuilder();
        for (char c : aFilter.toCharArray()) {
            pattern.append(c == '*' ? ".*" : c == '?' ? "." : Character.isLetterOrDigit(c) ? "" + c : "\\" + c);
        }
        Pattern filter = Pattern.compile(aFilter.length() > 0 ? pattern.toString() : ".*", Pattern.CASE_INSENSITIVE);
        peer.iList = new ArrayList<String>();
        File[] files = directory.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if ((aIncludeHidden || !hidden(file)) && filter.matcher(file.getName()).matches()) {
                peer.iList.add(file.getName() + (file.isDirectory() ? "/" : ""));
            }
        }
        return peer.iList.isEmpty() ? 0 : 4 + 4 * peer.iList.size();
    }

    /**
     * Fills aBuffer with the number of names, then the length of each.
     *
     * @return the names
     */
    public static String _getListData(Object aConnection, int aHandle, byte[] aBuffer) {
        ByteBuffer buffer = ByteBuffer.wrap(aBuffer).putInt(peer(aHandle).iList.size());
        StringBuilder names = new StringBuilder();
        for (String name : peer(aHandle).iList) {
            buffer.putInt(name.length());
            names.append(name);
        }
        return names.toString();
    }

    public static int _create(Object aConnection, int aHandle, int aMode) {
        FilePeer peer = peer(aHandle);
        File file = peer.file();
        if (peer.iDirectory) {
            return Peer.KErrNotSupported;
        }
        if (file.exists()) {
            return KErrAlreadyExists;
        }
        try {
            return !file.getParentFile().isDirectory() ? KErrPathNotFound
                : file.createNewFile() ? 0 : KErrAlreadyExists;
        } catch (IOException e) {
            return Peer.KErrGeneral;
        }
    }

    public static int _mkdir(Object aConnection, int aHandle, int aMode) {
        FilePeer peer = peer(aHandle);
        File file = peer.file();
        return !peer.iDirectory ? Peer.KErrNotSupported : file.exists() ? KErrAlreadyExists
            : !file.getParentFile().isDirectory() ? KErrPathNotFound : file.mkdir() ? 0 : Peer.KErrGeneral;
    }

    public static int _exists(Object aConnection, int aHandle) {
        return peer(aHandle).file().exists() ? 1 : 0;
    }

    public static boolean _isDirectory(Object aConnection, int aHandle) {
        return peer(aHandle).file().isDirectory();
    }

    public static int _delete(Object aConnection, int aHandle) {
        File file = peer(aHandle).file();
        String[] names = file.list();
        return !file.exists() ? Peer.KErrNotReady : !writable(file) ? Peer.KErrNotSupported
            : names != null && names.length > 0 ? KErrDirFull : file.delete() ? 0 : Peer.KErrGeneral;
    }

    /**
     * Keeps aNewName for _rename.
     *
     * @return 1 when it is the name now, 0 when it is kept
     */
    public static int _validateName(Object aConnection, int aHandle, String aNewName) {
        FilePeer peer = peer(aHandle);
        String name = aNewName.endsWith("/") ? aNewName.substring(0, aNewName.length() - 1) : aNewName;
        int slash = peer.iPath.lastIndexOf('/');
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return Peer.KErrArgument;
        }
        if (!validName(name) || slash < 0) {
            return KErrBadName;
        }
        if (name.equals(peer.iPath.substring(slash + 1))) {
            return 1;
        }
        peer.iNewPath = peer.iPath.substring(0, slash + 1) + name;
        return 0;
    }

    public static int _rename(Object aConnection, int aHandle, int aMode) {
        FilePeer peer = peer(aHandle);
        File file = peer.file();
        if (!file.exists()) {
            return Peer.KErrNotReady;
        }
        if (Drives.host(peer.iNewPath).exists()) {
            return KErrAlreadyExists;
        }
        if (peer.iCheck && !allowed(peer.iNewPath, aMode)) {
            return KErrPermissionDenied;
        }
        if (!file.renameTo(Drives.host(peer.iNewPath))) {
            return Peer.KErrGeneral;
        }
        peer.iPath = peer.iNewPath;
        return 0;
    }

    public static int _truncate(Object aConnection, int aHandle, long aByteOffset) {
        File file = peer(aHandle).file();
        if (!file.exists()) {
            return Peer.KErrNotReady;
        }
        if (file.isDirectory()) {
            return Peer.KErrNotSupported;
        }
        if (!writable(file)) {
            return Peer.KErrGeneral;
        }
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
            channel.truncate(aByteOffset);
            return 0;
        } catch (IOException e) {
            return Peer.KErrGeneral;
        }
    }

    /**
     * Keeps the new target, a name in the directory or "..", for _setEndpointToNewValue.
     */
    public static int _setFileConnection(Object aConnection, int aHandle, String aFileName, int aMode) {
        FilePeer peer = peer(aHandle);
        if (!peer.file().isDirectory()) {
            return Peer.KErrNotSupported;
        }
        int slash = peer.iPath.lastIndexOf('/');
        String name = aFileName.endsWith("/") ? aFileName.substring(0, aFileName.length() - 1) : aFileName;
        String path;
        if (PARENT.equals(aFileName)) {
            if (slash < 0) {
                return KErrNotFound;
            }
            path = peer.iPath.substring(0, slash);
        } else if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return Peer.KErrArgument;
        } else if (!validName(name)) {
            return KErrBadName;
        } else {
            path = peer.iPath + "/" + name;
        }
        File target = Drives.host(path);
        if (!target.exists()) {
            return KErrNotFound;
        }
        if (peer.iCheck && !allowed(path, aMode)) {
            return KErrPermissionDenied;
        }
        peer.iNewPath = path;
        peer.iNewDirectory = target.isDirectory();
        return 0;
    }

    public static int _setEndpointToNewValue(Object aConnection, int aHandle) {
        FilePeer peer = peer(aHandle);
        peer.iPath = peer.iNewPath;
        peer.iDirectory = peer.iNewDirectory;
        return 0;
    }

    /**
     * @return the name, a directory's ending in '/', "" for a root
     */
    public static String _getName(Object aConnection, int aHandle) {
        FilePeer peer = peer(aHandle);
        int slash = peer.iPath.lastIndexOf('/');
        return slash < 0 ? "" : peer.iPath.substring(slash + 1) + (peer.isDirectory() ? "/" : "");
    }

    /**
     * @return "/C:/dir/", the path of the directory that holds the target ("/C:/" for a root)
     */
    public static String _getPath(Object aConnection, int aHandle) {
        String path = peer(aHandle).iPath;
        int slash = path.lastIndexOf('/');
        return "/" + (slash < 0 ? path + "/" : path.substring(0, slash + 1));
    }

    /**
     * @return the URL, escaped
     */
    public static String _getURL(Object aConnection, int aHandle) {
        FilePeer peer = peer(aHandle);
        try {
            return new URI("file", "", "/" + peer.iPath + (peer.isDirectory() ? "/" : ""), null).toASCIIString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static long _lastModified(Object aConnection, int aHandle) {
        return peer(aHandle).file().lastModified();
    }

    /**
     * Sets where writing starts.
     */
    public static int _setFilePos(Object aConnection, int aHandle, long aPosition) {
        peer(aHandle).iPosition = aPosition;
        return 0;
    }

    /**
     * @return 0 absent, 1 a file that may be written, 2 a directory, 3 a read-only file
     */
    public static int _getConnectionTarget(Object aConnection, int aHandle, boolean aWrite) {
        File file = peer(aHandle).file();
        return !file.exists() ? 0 : file.isDirectory() ? 2 : writable(file) ? 1 : 3;
    }

    public static int _initializeReadData(Object aConnection, int aHandle) {
        return peer(aHandle).initializeReadData();
    }

    public static int _initializeWriteData(Object aConnection, int aHandle) {
        return peer(aHandle).initializeWriteData();
    }

    /**
     * Each write reaches the file at once.
     */
    public static int _flush(Object aConnection, int aHandle) {
        return 0;
    }

    public static int _releaseOutputStreamResources(Object aConnection, int aHandle) {
        return peer(aHandle).releaseOutputStreamResources();
    }
}
