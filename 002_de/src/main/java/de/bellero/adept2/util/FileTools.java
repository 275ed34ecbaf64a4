package de.bellero.adept2.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class provides a few useful methods to handle files.
 */
public final class FileTools {

    /**
     * The compatibility requirements a sanitised file name has to meet.
     *
     * @see #sanitise(String,String,Compatibility)
     */
    public static  enum Compatibility {

        /**
         * Sanitise for general compatibility.
         */
        FILESYSTEM,
        /**
         * Sanitise for compatibility with web names.
         */
        WEB_NAME,
        /**
         * Sanitise for compatibility with web paths.
         */
        WEB_PATH
    };

    /**
     * The illegal characters that cannot be used in file names.
     */
    public final static String ILLEGAL_CHARS;

    /**
     * The additional illegal characters for compatibility with web servers.
     * This includes all {@link #ILLEGAL_CHARS}.
     */
    public final static String ILLEGAL_CHARS_WEB;

    /**
     * The illegal characters that cannot be used as the first or last
     * character of a file name.
     */
    public final static String ILLEGAL_CHARS_WEB_START_END;

    static {
        char illegalChars[] = {
        };
        ILLEGAL_CHARS = new String(illegalChars);

        illegalChars = new char[]{
        };
        ILLEGAL_CHARS_WEB = ILLEGAL_CHARS + new String(illegalChars);

        illegalChars = new char[]{
        };
        ILLEGAL_CHARS_WEB_START_END = new String(illegalChars);
    }

    /**
     * @param file The file for which to get the extension. This must not
     *             be {@code null}.
     * @return The extension, e.g., for a file named test.adl it would be 'adl'.
     *         The empty string is returned in case there is no extension.
     */
    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * @param filename The filename for which to get the extension. This
     *                 must not be {@code null}.
     * @return The extension, e.g., for a filename test.adl it would be 'adl'.
     *         The empty string is returned in case there is no extension.
     */
    public static String getExtension(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        return dotIndex > -1 ? filename.substring(dotIndex + 1) : "";
    }

    /**
     * @param file      The file to check. This must not be {@code null}.
     * @param extension The extension, e.g., for a file named test.adl it would be 'adl'.
     *                  The comparison is not case-sensitive.
     * @return {@code true} if the given file has the given extension,
     *         else {@code false}.
     * @see #getExtension(java.io.File)
     */
    public static boolean hasExtension(File file, String extension) {
        final String ext = getExtension(file);
        return ext.equalsIgnoreCase(extension);
    }

    /**
     * Returns a file with the same path as the given one but without the
     * last extension. E.g., for '/home/myuser/file1.test.adl' it will return
     * '/home/myuser/file1.test'. For the inverse, see
     * {@link #getExtension(File)}.
     *
     * @param file The file of which to get the path without extension. This
     *             must not be {@code null}.
     * @return The path of the file without the last extension.
     *         If there is no extension, the same path as for the given file
     *         is returned.
     * @see #getExtension(File)
     */
    public static File getWithoutExtension(File file) {
        return new File(getWithoutExtension(file.getPath()));
    }

    /**
     * Returns a path the same as the given one but without the
     * last extension. E.g., for '/home/myuser/file1.test.adl' it will return
     * '/home/myuser/file1.test'. For the inverse, see
     * {@link #getExtension(String)}.
     *
     * @param path The path of which to get the path without extension. This
     *             must not be {@code null}.
     * @return The path without the last extension.
     *         If there is no extension, the same path as for the given file
     *         is returned.
     * @see #getExtension(String)
     */
    public static String getWithoutExtension(String path) {
        final File file = new File(path);
        String fileName = file.getName();
        final int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > -1) {
            fileName = fileName.substring(0, dotIndex);
            if (file.getParent() != null) {
                return file.getParent() + File.separator + fileName;
            }
            return fileName;
        }
        return path;
    }

    /**
     * Relativises the given {@code target} with respect to the given {@code base}.
     *
     * @param base   The full path to relativise from. This must not be
     *               {@code null}.
     * @param target The full path that might be relative to the given
     *               {@code base}. This must not be {@code null}.
     * @return The relatised path for the {@code target}. It returns the same
     *         {@code target} but as a relative path.
     * @see #relativise(java.nio.file.Path,java.nio.file.Path)
     */
    public static Path relativise(String base, String target) {
        return relativise(new File(base).toPath(), new File(target).toPath());
    }

    /**
     * Relativises the given {@code target} with respect to the given {@code base}.
     *
     * @param base   The full path to relativise from. This must not be
     *               {@code null}.
     * @param target The full path that might be relative to the given
     *               {@code base}. This must not be {@code null}.
     * @return The relatised path for the {@code target}. It returns the same
     *         {@code target} but as a relative path.
     * @see #relativise(java.lang.String,java.lang.String)
     */
    public static Path relativise(Path base, Path target) {
        return base.relativize(target);
    }

    /**
     * Sanitises the given {@code filename} by replacing all illegal characters
     * according to {@link #ILLEGAL_CHARS} by the {@code replacement}.
     *
     * @param filename    The filename to be sanitised. This value must not
     *                    be {@code null} or empty.
     * @param replacement The replacement for illegal chars.
     *                    May be {@code null} or an empty string, in which case the illegal chars
     *                    are just filtered.
     * @return The sanitised file name.
     * @see #sanitise(String,String,de.bellero.adept2.util.FileTools.Compatibility)
     */
    public static String sanitise(String filename, String replacement) {
        return sanitise(filename, replacement, null);
    }

    /**
     * Sanitises the given {@code filename} according to the given compatibility
     * guide by replacing all illegal characters by the {@code replacement}.
     *
     * @param filename      The filename to be sanitised. This value must not
     *                      be {@code null} or empty.
     * @param replacement   The replacement for illegal chars.
     *                      May be {@code null} or an empty string, in which case the illegal chars
     *                      are just filtered.
     * @param compatibility The compatibility layer to take care of.
     *                      If {@code null}, {@link Compatibility#FILESYSTEM}
     *                      is used.
     * @return The sanitised file name, excluding directories.
     * @see #sanitise(java.lang.String, java.lang.String)
     */
    public static String sanitise(final String filename, String replacement, Compatibility compatibility) {
        ArgChecks.notBlank(filename, "filename");
        if (null == replacement) {
            replacement = "";
        }
        String illegal = ILLEGAL_CHARS;
        if (null == compatibility) {
            compatibility = Compatibility.FILESYSTEM;
        } else {
            if (Compatibility.WEB_NAME == compatibility
                || Compatibility.WEB_PATH == compatibility) {
                illegal = ILLEGAL_CHARS_WEB;
            }
        }
        StringBuilder ret = null;
        // sanitise the replacement string first if there is a replacement
        for (int i = 0; replacement.length() > i; ++i) {
            final char c = replacement.charAt(i);
            if (-1 < illegal.indexOf(c)) {
                if (null == ret) {
                    ret = new StringBuilder();
                    ret.append(replacement.substring(0, i));
                }
                ret.append('_');
                continue;
            }
            if (null != ret) {
                ret.append(c);
            }
        }
        if (null != ret) {
            replacement = ret.toString();
        }

        ret = new StringBuilder(filename.length());
        // replace the contents of all illegal characters
        for (int i = 0; filename.length() > i; ++i) {
            final char c = filename.charAt(i);
            if (-1 < illegal.indexOf(c)) {
                ret.append(replacement);
                continue;
            }
            ret.append(c);
        }
        // get rid of leading and trailing illegal chars
        if (0 < ret.length() && Compatibility.WEB_PATH == compatibility) {
            illegal = ILLEGAL_CHARS_WEB_START_END;
            char c = ret.charAt(0);
            while (0 < ret.length()
                   && -1 < illegal.indexOf(c)) {
                ret.deleteCharAt(0);
                c = 0 < ret.length() ? ret.charAt(0) : '.';
            }

            c = 0 < ret.length() ? ret.charAt(ret.length() - 1) : '.';
            while (0 < ret.length()
                   && -1 < illegal.indexOf(c)) {
                ret.deleteCharAt(ret.length() - 1);
                c = 0 < ret.length() ? ret.charAt(ret.length() - 1) : '.';
            }
        }
        // check if it has a length at all
        if (0 >= ret.length()) {
            String msg;
            switch (compatibility) {
                default:
                case FILESYSTEM:
                    msg = String.format(
                            "The filename %s is not compatible with a file system.",
                            filename);
                    break;
                case WEB_NAME:
                    msg = String.format(
                            "The filename %s is not compatible with a file name on a web server.",
                            filename);
                    break;
                case WEB_PATH:
                    msg = String.format(
                            "The filename %s is not compatible with a file name on a web server including the path.",
                            filename);
                    break;
            }
            throw new IllegalArgumentException(msg);
        }
        return ret.toString();
    }

    /**
     * Creates a new <em>empty</em> file or directory in the specified {@code parent}
     * and marks it for removal when the program exits. If a directory exists at
     * the given location it will be used.
     *
     * @param parent    The parent directory in which to create a new temporary directory or file.
     *                  {@code null} means the default temporary-file directory,
     *                  which is taken from the {@code java.io.tmpdir} system property.
     * @param child     The child name for the resulting file.
     * @param directory Flag stating whether to create a temporary directory instead of a file.
     * @return The file referring to a new <em>empty</em> file or to a directory
     *         which is marked for removal when the program exits.
     * @throws IOException If a file of that name already exists, the file cannot
     *                     be created or a SecurityException is thrown.
     */
    public static File createTempFile(File parent, String child, boolean directory)
            throws IOException {
        if (null == parent) {
            String tmpDirString = System.getProperty("java.io.tmpdir");
            parent = new File(tmpDirString);
        }
        String msg = String.format("", parent.getAbsolutePath(), File.separator, child);
        final File ret = new File(parent, child);
        try {
            if (directory) {
                if (!ret.exists()) {
                    if (!ret.mkdir()) {
                        msg
                                = String.format(
                                "Cannot create temporary directory '%s'.",
                                msg);
                        throw new IOException(msg);
                    }
                    ret.deleteOnExit();
                } else {
                    if (!ret.isDirectory()) {
                        msg
                                = String.format(
                                "Cannot create temporary directory '%s'. "
                                + "It exists but it is not a directory.",
                                msg);
                        throw new IOException(msg);
                    }
                }
            } else {
                if (ret.exists()) {
                    msg
                            = String.format(
                            "Cannot create temporary file '%s'. "
                            + "It already exists.",
                            msg);
                    throw new IOException(msg);
                } else {
                    if (!ret.createNewFile()) {
                        msg
                                = String.format(
                                "Cannot create temporary file '%s'.",
                                msg);
                        throw new IOException(msg);
                    }
                    ret.deleteOnExit();
                    if (!ret.exists()) {
                        msg
                                = String.format(
                                "Cannot create temporary directory '%s'.",
                                msg);
                        throw new IOException(msg);
                    }
                }
            }
        } catch (SecurityException se) {
            msg
                    = String.format(
                    "Cannot create temporary directory '%s' "
                    + "or temporary file in it.",
                    msg);
            throw new IOException(msg);
        }
        return ret;
    }

    /**
     * Closes the given {@code closeable} if it is not null.
     *
     * @param <C>       Type of the closeable.
     * @param closeable The closeable to close.
     * @return Always {@code null}.
     * @throws java.io.IOException if a problem occurs closing the {@code closeable}.
     */
    public static <C extends Closeable> C close(C closeable) throws IOException {
        if (null != closeable) {
            closeable.close();
        }
        return null;
    }

    /**
     * Closes a {@code Closeable}, ignoring possible {@link java.io.IOException}s.
     * Useful for cleaning up readers and writers in exception handling etc.
     *
     * @param closeable The closable to be closed. This may be {@code null} in which
     *                  case nothing is done.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ignored) {

            }
        }
    }

    /**
     * Closes a list of Closeables, ignoring possible {@link java.io.IOException}s.
     * Null elements are ignored.
     * Useful for cleaning up readers and writers in exception handling etc.
     *
     * @param closeables The closeables to be closed. The array itself must not be
     *                   {@code null}.
     */
    public static void closeQuietly(final Closeable... closeables) {
        for (final Closeable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    /**
     * Gets the contents of the {@code file} as a byte array.
     * This method loads the complete file at once and therefore this method
     * cannot be used for files that have a size above 2GB.
     *
     * @param file The file to be read. This must be a valid existing file.
     * @return The byte array representing the {@code file}.
     * @throws IOException If an IO error occurs while reading the {@code file}.
     */
    public static byte[] toByteArray(final File file)
            throws IOException {
        if (file.length() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("file is too large to be copied to a byte array");
        }
        final int bytesTotal = (int) file.length();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            final byte[] bytes = new byte[bytesTotal];
            int bytesReadTotal = 0;
            while (bytesReadTotal < bytesTotal) {
                final int bytesRead = fis.read(bytes, bytesReadTotal, bytesTotal - bytesReadTotal);
                bytesReadTotal += bytesRead;
            }
            fis = close(fis);
            return bytes;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Translates the given {@code classPaths} to an array of valid typed
     * URLs.
     *
     * @param classPaths The class path, which is a list of elements that
     *                   may be URLs. If this is {@code null} or empty, an empty array
     *                   is returned. {@code null} elements are skipped with a warning.
     * @param logger     The logger to report problems. This must not be {@code null}.
     * @return The valid URLs translated out of the given {@code classPaths}.
     */
    public static URL[] pathPropertyToURLs(
            final List<String> classPaths,
            final Logger logger) {
        if (null == classPaths
            || 0 == classPaths.size()) {
            return new URL[0];
        }

        final List<URL> ret = new ArrayList<>(classPaths.size());
        for (String classPath : classPaths) {
            if (null == classPath) {
                logger.warning("Can not transform 'null' to a valid URI. Continue adding further classpaths.");
                continue;
            }
            final URL url = pathPropertyToURL(classPath, logger);
            if (null != url) {
                ret.add(url);
            }
        }

        return ret.toArray(new URL[ret.size()]);
    }

    /**
     * Translates the given {@code classPath} to a valid typed URL.
     *
     * @param classPath The class path, which is an element that may be
     *                  a URL. If this is {@code null}, a warning is logged.
     * @param logger    The logger to report problems. This must not be {@code null}.
     * @return The valid URL translated out of the given {@code classPath}; null in
     *         the case the path is not an URL or a valid file in the file system.
     */
    public static URL pathPropertyToURL(
            String classPath,
            Logger logger) {
        URL ret = null;
        if (null == classPath) {
            logger.warning(
                    new StringBuilder()
                    .append("Can not transform '").append(classPath)
                    .append("' to a valid URI.")
                    .toString());
            return ret;
        }
        try {
            try {
                ret = new URL(classPath);
            } catch (MalformedURLException ignored) {

            }
            if (null == ret) {
                ret = new File(classPath).getCanonicalFile().toURI().toURL();
            }
        } catch (IOException ioe) {
            final String msg = "Can not transform '%s' to a valid URL/file."
                               + " Ignoring it and continuing adding further classpaths.";
            logger.log(Level.WARNING, String.format(msg, classPath), ioe);
        }
        return ret;
    }

    /**
     * Gets a directory at the given {@code path}.
     * If the directory does neither exist nor can be created then null is returned.
     *
     * @param path   The (absolute or relative, see {@link File}) path to the desired directory.
     * @param create {@code true} if the necessary directory structure should be created.
     *               {@code false} if you do not wish for creating the directory.
     * @return The directory at the specified location if it exists or if it could be created.
     *         Else null.
     */
    public static File getDir(
            final String path,
            final boolean create) {
        File ret = null;
        if (StringTools.hasValue(path)) {
            ret = new File(path);
            try {
                if (!(ret.exists()
                      && ret.isDirectory())) {
                    if (!create
                        || !ret.mkdirs()) {
                        ret = null;
                    }
                }
            } catch (SecurityException se) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Checks whether the specified {@code file} is a writable file or, if it does
     * not exist, whether its parent directory is writable. Missing parent
     * directories are created.
     *
     * @param file    The file. This must not be {@code null}.
     * @param usedFor The meaning of this file, which must not be {@code null} or empty.
     * @throws java.io.IOException If the file cannot be accessed appropriately,
     *                             which means it can neither be found nor created or if it refers to a directory.
     */
    public static void fileAccessible(
            final File file,
            final String usedFor)
            throws IOException {
        try {
            if (!file.exists()) {
                final File parentDir = file.getAbsoluteFile().getParentFile();
                if ((!parentDir.exists() || !parentDir.isDirectory())
                    && !parentDir.mkdirs()
                    || !parentDir.canWrite()) {
                    final String msg = "The file '%s' (%s) does not exist and cannot be created.";
                    throw new IOException(String.format(msg, file.getPath(), usedFor));
                }
            } else if (file.isDirectory()
                       || !file.canWrite()) {
                final String msg = "The file '%s' (%s) cannot be written.";
                throw new IOException(String.format(msg, file.getPath(), usedFor));
            }
        } catch (SecurityException se) {
            final String msg = "The file '%s' (%s) cannot be accessed.";
            throw new IOException(String.format(msg, file.getPath(), usedFor));
        }
    }

    /**
     * Creates the given {@code file} and its parent directories, if any.
     *
     * @param path The path to the file. This must not be {@code null}.
     * @throws IOException If something goes wrong during creation.
     * @see #fileAccessible(File,String)
     */
    public static void createFileWithParents(final Path path)
            throws IOException {
        String msg = null;
        final Path parent = path.getParent();
        try {
            if (!Files.exists(path)) {
                if (null != parent) {
                    Files.createDirectories(parent);
                } else {
                    msg
                            = "Cannot create file '%s' with parents "
                              + "since the file has no parents.";
                    msg = String.format(msg, path);
                }
            } else if (null != parent
                       && !Files.isWritable(parent)) {
                msg = "Cannot create file '%s' "
                      + "its parent directory '%s' is not writable.";
                msg = String.format(msg, path.getFileName(), parent);
            }
            if (null != msg) {
                throw new IOException(msg);
            }
            Files.createFile(path);
        } catch (SecurityException se) {
            msg = "Creating file '%s' and/or its parent directories failed.";
            msg = String.format(msg, path);
            throw new IOException(msg, se);
        }
    }

    /**
     * Deletes the contents of the given {@code tree}.
     * If {@code includeRoot} then the {@code tree} is also deleted.
     *
     * @param tree Path to root element from which to remove all
     *             its contents, i.e., files and directories.
     *             This must not be {@code null}.
     * @return {@code true} if everything as expected, else {@code false}.
     * @throws IOException If it could not be deleted.
     * @see java.nio.file.Files#deleteIfExists(java.nio.file.Path)
     */
    public static boolean deleteTree(
            final Path tree,
            final boolean includeRoot)
            throws IOException {
        final IOException[] failures = new IOException[1];
        final FileVisitor<? super Path> visitor
                                        = new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        try {
                            if (!file.equals(tree)) {
                                Files.delete(file);
                            }
                        } catch (IOException ex) {
                            if (null == failures[0]) {
                                failures[0] = ex;
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                        try {
                            if (!dir.equals(tree)) {
                                Files.delete(dir);
                            }
                        } catch (IOException ex) {
                            if (null == failures[0]) {
                                failures[0]
                                        = null != exc ? exc : ex;
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                };
        Files.walkFileTree(tree, visitor);
        boolean ret;
        if (includeRoot) {
            ret = Files.deleteIfExists(tree);
        } else {
            File f = tree.toFile();
            ret = null != f;
            if (ret) {
                // check whether tree was a directory with no content
                if (f.isDirectory()) {
                    final String[] list = f.list();
                    ret = (null != list)
                          && 0 >= list.length;
                } else {
                    // not a directory, only fine if it is a file
                    ret = f.isFile();
                }
            }
        }
        if (null != failures[0]) {
            throw failures[0];
        }

        return ret;
    }

    /**
     * Returns the file name (without the directory path) of the given URL.
     *
     * @param url The URL of which to get the file name. This must not be {@code null}.
     * @return The file name of the given {@code url} or {@code null} if
     *         the path of the URL contains no slash.
     */
    public static String getSimpleFileName(final URL url) {
        String ret = null;
        final String path = url.getPath();
        int index = path.lastIndexOf('/');
        if (-1 < index) {
            ret = path.substring(++index);
        }
        return ret;
    }

    /**
     * Checks whether the given {@code url} is accessible by checking the
     * connection via {@link java.net.URL#openConnection()} and using either
     * {@link InputStream} or {@link OutputStream} on that connection.
     *
     * @param url    The URL that is to be accessible. This must not be {@code null}.
     * @param logger The logger for printing detailed information. This may be {@code null}.
     * @param write  {@code true} if the {@code url} is checked for read
     *               and write access, {@code  false} if only read access is checked.
     * @return {@code true} if the {@code url} is accessible, else {@code false}.
     * @see java.net.URL#openConnection()
     */
    public static boolean urlAccessible(
            final URL url,
            final Logger logger,
            final boolean write) {
        ArgChecks.notNull(url, "url");
        boolean ret = false;

        try {
            final URLConnection conn = url.openConnection();
            conn.setDoOutput(write);
            conn.connect();

            if (conn instanceof HttpURLConnection) {
                final int respCode = ((HttpURLConnection) conn).getResponseCode();
                ret = (300 > respCode)
                      || (403 == respCode)
                      || (401 == respCode);
                if (ret) {
                    if ((null != logger)
                        && logger.isLoggable(Level.FINE)) {
                        final String msg
                                     = "The URL '%s' specifies a HTTP connection, "
                                       + "the connection returned the response code %d, "
                                       + "expecting the URL to be accessible.";
                        logger.fine(String.format(msg, url, respCode));
                    }
                } else {
                    if ((null != logger)
                        && logger.isLoggable(Level.INFO)) {
                        final String msg
                                     = "The URL '%s' specifies a HTTP connection, "
                                       + "the connection returned the response code %d, "
                                       + "expecting the URL to be inaccessible.";
                        logger.info(String.format(msg, url, respCode));
                    }
                }
            } else {
                try (final InputStream is = conn.getInputStream()) {
                    ret = true;
                    if ((null != logger)
                        && logger.isLoggable(Level.FINE)) {
                        final String msg
                                     = "Retrieved the input stream for the connection of the URL '%s'. "
                                       + "Expecting the URL to be accessible for reading.";
                        logger.fine(String.format(msg, url));
                    }
                }
            }

            if (ret
                && write) {
                try (final OutputStream os = conn.getOutputStream()) {
                    ret = true;
                    if ((null != logger)
                        && logger.isLoggable(Level.FINE)) {
                        final String msg
                                     = "Retrieved the output stream for the connection of the URL '%s'. "
                                       + "Expecting the URL to be accessible for writing.";
                        logger.fine(String.format(msg, url));
                    }
                } catch (IOException ioe) {
                    if ("file".equalsIgnoreCase(url.getProtocol())) {
                        try {
                            File file = new File(url.toURI());
                            ret = file.exists()
                                  && file.canWrite();
                            if ((null != logger)
                                && logger.isLoggable(Level.FINE)) {
                                final String msg
                                             = "Checked the existence and write access for the file '%s'. "
                                               + "Expecting the URL '%s' to be accessible for writing.";
                                logger.fine(String.format(msg, file.getPath(), url));
                            }
                        } catch (URISyntaxException use) {
                            ret = false;
                            if ((null != logger)
                                && logger.isLoggable(Level.FINE)) {
                                final String msg = "Failed to convert the file URL '%s' do URI. "
                                                   + "Expecting the URL not to be accessible for writing.";
                                logger.fine(String.format(msg, url));
                            }
                        } catch (SecurityException se) {
                            ret = false;
                            if ((null != logger)
                                && logger.isLoggable(Level.FINE)) {
                                final String msg
                                             = "Failed to get whether the file "
                                               + "URI '%s' exists or is accessible "
                                               + "for writing. Expecting it not to be "
                                               + "accessible for writing.";
                                logger.fine(String.format(msg, url));
                            }
                        }
                    } else {
                        ret = false;
                        if ((null != logger)
                            && logger.isLoggable(Level.INFO)) {
                            final String msg
                                         = "Failed to retrieve the output stream for the connection of the URL '%s'. "
                                           + "Expecting the URL not to be accessible for writing.";
                            logger.info(String.format(msg, url));
                        }
                    }
                }
            }

            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (IOException ioe) {
            ret = false;
            if ((null != logger)
                && logger.isLoggable(Level.INFO)) {
                final String msg
                             = "An IOException occurred when checking the "
                               + "accessibility of the URL '%s'. Expecting the URL to be inaccessible.";
                logger.info(String.format(msg, url));
            }
        } catch (SecurityException se) {
            ret = false;
            if ((null != logger)
                && logger.isLoggable(Level.INFO)) {
                final String msg
                             = "A SecurityException occurred when checking the "
                               + "accessibility of the URL '%s'. Expecting the URL to be inaccessible.";
                logger.info(String.format(msg, url));
            }
        }
        return ret;
    }

    /**
     * Collects all directories and jar-Files of the given path and generates a URL Array from them.
     *
     * @param path   The path from which to get all jar-files for that classpath.
     *               This is the root for directory iteration. This must not be {@code null}.
     * @param logger The logger for reporting problems. This must not be {@code null}.
     * @return Array of URLs containing the URLs of all directories and jar-files in the subtree
     *         at the given path.
     * @see java.nio.file.Files#walkFileTree(java.nio.file.Path,java.nio.file.FileVisitor)
     */
    public static URL[] getAllEntriesForClassPath(
            final Path path,
            final Logger logger) {
        final List<URL> ret = new ArrayList<>();

        final FileVisitor<? super Path> visitor
                                        = new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (FileTools.hasExtension(file.toFile(), "jar")) {

                            try {
                                ret.add(file.toUri().toURL());
                            } catch (MalformedURLException mue) {
                                String message
                                               = "Can not transform '%s' to a valid URL/file. "
                                                 + "Ignoring it and continuing adding further classpaths.";
                                message = String.format(message, file);
                                logger.log(Level.WARNING, message, mue);
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        try {
                            ret.add(dir.toUri().toURL());
                        } catch (MalformedURLException mue) {
                            String message
                                           = "Can not transform '%s' to a valid URL/file. "
                                             + "Ignoring it and continuing adding further classpaths.";
                            message = String.format(message, dir);
                            logger.log(Level.WARNING, message, mue);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                };

        try {
            Files.walkFileTree(path, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                               visitor);
        } catch (IOException ioe) {
            String msg
                   = "There has been a problem iterating the classpath '%s' Ignoring subtree.";
            msg = String.format(msg, path);
            logger.log(Level.INFO, msg, ioe);
        }

        return ArrayTools.toArray(ret, URL.class
        );
    }

    /**
     * Adds all directories and jar-Files of the given path to the given class path list.
     *
     * @param path      The path from which to get all jar-files for that classpath.
     *                  This is the root for directory iteration. This must not be {@code null}.
     * @param classPath List to which all entries are added. This must not be {@code null}.
     * @param logger    The logger for reporting problems. This must not be {@code null}.
     * @return The given list, extended by the folders and jar-files in the given
     *         subtree; the given {@code path} itself is not added.
     * @see java.nio.file.Files#walkFileTree(java.nio.file.Path,java.nio.file.FileVisitor)
     */
    public static List<String> addAllEntriesForClassPath(
            final Path path,
            final List<String> classPath,
            final Logger logger) {
        final FileVisitor<? super Path> visitor
                                        = new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (!path.equals(file)
                            && FileTools.hasExtension(file.toFile(), "jar")) {

                            classPath.add(file.toFile().getAbsolutePath());
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        if (!path.equals(dir)) {
                            classPath.add(dir.toFile().getAbsolutePath() + File.separatorChar);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                };

        try {
            Files.walkFileTree(path, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                               visitor);
        } catch (IOException ioe) {
            String msg
                   = "There has been a problem iterating the classpath '%s' Ignoring subtree.";
            msg = String.format(msg, path);
            logger.log(Level.INFO, msg, ioe);
        }

        return classPath;
    }

    /**
     * Looks for a file in certain default locations and returns the first matching file
     * that is found. If the given default locations do not work or no file was
     * found at any of the locations, then returns null.
     *
     * @param relativePaths The default paths relative to the working directory's
     *                      parent directory. This must not be {@code null}.
     * @param absolutePaths The default paths that are taken into account after the
     *                      {@code relativePaths}. This must not be {@code null}.
     * @return The absolute path, i.e., {@link File#getAbsolutePath()},
     *         to the first existing file in order of evaluation, or {@code null}
     *         if nothing found.
     */
    public static String findFileAtDefaultLocation(
            String[] relativePaths,
            String[] absolutePaths) {
        String ret = null;

        File parentDir = null;
        try {
            parentDir = new File(new File(".").getCanonicalPath()).getParentFile();
        } catch (IOException ignore) {

        }

        if (parentDir != null) {
            for (final String path : relativePaths) {
                final File f = new File(parentDir, path);
                if (f.exists()) {
                    ret = f.getAbsolutePath();
                    break;
                }
            }
        }

        if (ret == null) {
            for (final String path : absolutePaths) {
                final File f = new File(path);
                if (f.exists()) {
                    ret = f.getAbsolutePath();
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Copies everything from {@code src} beyond {@code src} to
     * {@code dest}, and keeps its structure.
     *
     * @param src     Source path where to copy from. This must not be {@code null}.
     * @param filter  The filter to be used to select the files to copy; directories
     *                are always copied. This may be {@code null} to copy everything.
     * @param dest    Destination path where to copy to. This must not be {@code null}.
     * @param options These options specify how the copy should be done.
     * @throws IOException If something goes wrong while performing the operations.
     * @see java.nio.file.Files#walkFileTree(java.nio.file.Path,java.nio.file.FileVisitor)
     */
    public static void copy(
            final Path src,
            final FilenameFilter filter,
            final Path dest,
            final CopyOption... options)
            throws IOException {
        final FileVisitor<? super Path> visitor
                                        = new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                            throws IOException {
                        final Path fileName = file.getFileName();
                        final Path parent = file.getParent();
                        boolean accept = (null == filter)
                                         || (null != parent) && filter.accept(parent.toFile(), fileName.toString());
                        if (accept) {
                            Files.copy(file, dest.resolve(src.relativize(file)), options);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                            throws IOException {
                        final Path targetdir = dest.resolve(src.relativize(dir));
                        try {
                            Files.copy(dir, targetdir);
                        } catch (final FileAlreadyExistsException faee) {
                            if (!Files.isDirectory(targetdir)) {
                                throw faee;
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                };
        Files.walkFileTree(src, visitor);
    }

    /**
     * Unzips all the contents of the given zip file to the given target directory.
     *
     * @param zipFile   The zip file to unzip. This must be an existing file and
     *                  must not be {@code null}.
     * @param targetDir The target directory to which to unzip all contents. Either this
     *                  directory exists allready or it can be created. This must not be {@code null}.
     * @throws IOException If something goes wrong during unzipping
     */
    public static void unzip(
            final File zipFile,
            final File targetDir)
            throws IOException {
        if (!zipFile.isFile()) {
            final String msg = "Cannot unzip from a directory '%s'.";
            throw new IOException(String.format(msg, zipFile));
        }

        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                final String msg = "Cannot create the necessary target directory '%s'.";
                throw new IOException(String.format(msg, targetDir));
            }
        }
        if (!targetDir.isDirectory()) {
            final String msg = "Cannot unzip to a file '%s' but only to a directory.";
            throw new IOException(String.format(msg, targetDir));
        }

        final byte[] buffer = new byte[2048];
        final String targetDirPrefix = targetDir.getCanonicalPath() + File.separator;
        try (final ZipInputStream zis
                                  = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                final String entryName = ze.getName();
                final File target = new File(targetDir, entryName);
                // reject entries that would end up outside of the target directory
                if (!target.getCanonicalPath().startsWith(targetDirPrefix)) {
                    final String msg = "The zip entry '%s' lies outside of the target directory '%s'.";
                    throw new IOException(String.format(msg, entryName, targetDir));
                }
                if (ze.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        final String msg = "Cannot create the target directory '%s'.";
                        throw new IOException(String.format(msg, target));
                    }
                } else {
                    target.getParentFile().mkdirs();
                    target.createNewFile();
                    try (final FileOutputStream fos = new FileOutputStream(target)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        close(fos);
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            close(zis);
        }
    }

    /**
     * This constructor is not meant to be used.
     */
    private FileTools() {

    }
}
