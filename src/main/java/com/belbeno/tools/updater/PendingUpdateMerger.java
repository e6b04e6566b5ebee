/*
 * Applies a staged product update in place. Given a product directory, it reads
 * updates/pending/deletes and updates/pending/updates under it and mirrors them onto the product
 * tree, logging to update.log and to standard error. The constructor resolves canonical paths and
 * opens the shared static log writer, then merge runs three tree walks in a fixed order: a
 * permission check, deletions, then copies. Each walk is a FileFilter passed to listFiles that
 * does its work in accept, returns false and recurses by calling listFiles with itself, consuming
 * staged entries as it goes. An IOException is rethrown unchecked, which stops the run, and main
 * logs it.
 */
package com.belbeno.tools.updater;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class PendingUpdateMerger
{
    /**
     * Takes exactly one argument, the product directory; any other count prints usage and exits
     * with status 1. Every Throwable from setup or merging is printed to stderr and, when the log
     * writer was opened, to update.log, which is flushed and closed in finally.
     */
    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.err.println("Syntax error.");
            System.err.println("Usage: java " + PendingUpdateMerger.class.getName()
                + " <product-dir>");
            System.exit(1);
        }

        try
        {
            PendingUpdateMerger merger = new PendingUpdateMerger(new File(args[0]));
            merger.merge();
        }
        catch (Throwable e)
        {
            e.printStackTrace();

            // The writer is still null if the constructor threw before opening update.log, for
            // example on a missing directory.
            if (ms_logWriter != null)
            {
                try
                {
                    e.printStackTrace(ms_logWriter);
                    ms_logWriter.flush();
                }
                catch (Throwable e2)
                {
                    e2.printStackTrace();
                }
            }
        }
        finally
        {
            if (ms_logWriter != null)
            {
                try
                {
                    ms_logWriter.flush();
                    ms_logWriter.close();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rejects a null or nonexistent directory before opening anything. Canonical paths are kept so
     * the filters can compare them with canonical paths of visited files as plain string prefixes.
     */
    private PendingUpdateMerger(File rootDir) throws IOException
    {
        if (rootDir == null)
            throw new IllegalArgumentException("Product directory must be specified");
        if (!rootDir.exists())
            throw new IllegalArgumentException("Product directory must exist");
        m_rootDir = rootDir;
        m_rootPath = m_rootDir.getCanonicalPath();

        m_logFile = new File(m_rootPath, "update.log");
        System.out.println("Logging to file " + m_logFile);
        // FileOutputStream without append truncates update.log, so each run starts a fresh log.
        ms_logWriter = new PrintWriter(new FileOutputStream(m_logFile));

        File updatesRoot = new File(m_rootDir, "updates");
        File pendingDir = new File(updatesRoot, "pending");

        m_updateDir = new File(pendingDir, "updates");
        m_updatePath = m_updateDir.getCanonicalPath();

        m_deleteDir = new File(pendingDir, "deletes");
        m_deletePath = m_deleteDir.getCanonicalPath();
    }

    /**
     * Timestamps the message in update.log and flushes at once so earlier lines survive a later
     * failure, then echoes the bare message to stderr; a failed log write is reported on stderr
     * instead of thrown.
     */
    private void log(String s)
    {
        try
        {
            ms_logWriter.print(new Date().toString() + ": ");
            ms_logWriter.println(s);
            ms_logWriter.flush();
        }
        catch (Throwable e)
        {
            System.err.println("Could not log message: \"" + s + "\": " + e.toString());
        }
        System.err.println(s);
    }

    /**
     * Same as the message variant, but writes the stack trace after the timestamp.
     */
    private void log(Throwable e)
    {
        try
        {
            ms_logWriter.print(new Date().toString() + ": ");
            e.printStackTrace(ms_logWriter);
            ms_logWriter.flush();
        }
        catch (Throwable e2)
        {
            System.err.println("Could not log exception: \"" + e.toString() + "\": " +
                e2.toString());
        }
        e.printStackTrace();
    }

    /**
     * The permission walk comes first so an unwritable target throws before any file is deleted or
     * copied; deletes run before updates, so a path both deleted and staged ends with the staged
     * copy.
     */
    private void merge()
    {
        if (m_updateDir.exists())
        {
            DiskCheckFilter diskCheck = new DiskCheckFilter();
            // listFiles only drives the filter; its result is empty because accept returns false.
            m_updateDir.listFiles(diskCheck);
            long diskNeeded = diskCheck.getBytesNeeded();
        }

        if (m_deleteDir.exists())
        {
            m_deleteDir.listFiles(new DeleteFilter());
        }

        if (m_updateDir.exists())
        {
            m_updateDir.listFiles(new UpdateFilter());
        }
    }

    /**
     * Strips basePath plus one separator character; base /p/updates/pending/deletes and full
     * /p/updates/pending/deletes/lib/a.jar give lib/a.jar. Returns null when fullPath lies outside
     * basePath.
     */
    private String getRelativeFileName(String basePath, String fullPath)
    {
        if (fullPath.startsWith(basePath))
            return fullPath.substring(basePath.length() + 1);
        else
            return null;
    }

    /**
     * Each staged entry names the product path at the same relative location: a staged file
     * deletes that product file, an empty staged directory deletes that product directory with all
     * its contents, and a non-empty staged directory only descends.
     */
    private class DeleteFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            try
            {
                String relativePath = getRelativeFileName(m_deletePath, file.getCanonicalPath());
                File target;

                // Null means the entry lies outside the deletes tree, which happens while
                // recursing into a product directory being removed; the entry is then its own
                // target.
                if (relativePath == null)
                    target = file;
                else
                    target = new File(m_rootDir, relativePath);

                if (target.exists())
                {
                    if (target.isDirectory())
                    {
                        // A product directory is only touched when the staged entry is also a
                        // directory; a staged plain file for it removes just the staged file.
                        if (file.isDirectory())
                        {
                            File[] files = file.listFiles();
                            if ((files != null) && (files.length != 0))
                            {
                                file.listFiles(this); // recurse
                                // Inside a product directory being removed, the emptied
                                // subdirectory is deleted here, because the marker cleanup below
                                // only covers staged entries.
                                if (relativePath == null)
                                    file.delete();
                            }
                            else
                            {
                                // Recursing over the product directory's own children makes each
                                // resolve outside the deletes tree, so they are removed directly,
                                // deepest first, before the directory itself.
                                target.listFiles(this); // recurse
                                log("Deleting directory " + target);
                                if (!target.delete())
                                {
                                    log("WARNING: Failed to remove " + relativePath);
                                    // Deletion is retried when the JVM exits.
                                    target.deleteOnExit();
                                }
                            }
                        }
                    }
                    else
                    {
                        log("Deleting file " + target);
                        if (!target.delete())
                        {
                            log("WARNING: Failed to remove " + relativePath);
                            target.deleteOnExit();
                        }
                    }
                }
                else
                {
                    log("WARNING: Cannot delete nonexistent file: " + target);
                }

                // For a staged directory this runs after its children were removed, so it is empty
                // by then.
                if (relativePath != null)
                    file.delete();

                return false;
            }
            catch (IOException ioe)
            {
                // Unchecked, so it aborts this walk and the rest of merge.
                throw new RuntimeException(ioe.toString());
            }
        }
    }

    /**
     * Copies staged entries onto the same relative product paths, creating missing directories and
     * truncating existing files, then deletes each staged file after its copy and each staged
     * directory after its contents.
     */
    private class UpdateFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            try
            {
                String relativePath = getRelativeFileName(m_updatePath, file.getCanonicalPath());
                File target = new File(m_rootDir, relativePath);

                if (file.isDirectory())
                {
                    if (!target.exists())
                        target.mkdirs();
                    file.listFiles(this); // recurse
                    file.delete();
                }
                else
                {
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try
                    {
                        fis = new FileInputStream(file);
                        fos = new FileOutputStream(target);

                        byte[] buf = new byte[8192];
                        int bytesRead;
                        int bytesWritten = 0;

                        // Stops once the staged file's length has been written or read reports end
                        // of stream.
                        while (bytesWritten < file.length())
                        {
                            bytesRead = fis.read(buf);
                            if (bytesRead < 0)
                                break;
                            if (bytesRead > 0)
                            {
                                fos.write(buf, 0, bytesRead);
                                bytesWritten += bytesRead;
                            }
                        }

                        fos.flush();
                    }
                    finally
                    {
                        // Both streams are closed even if the copy threw; close errors are ignored
                        // so they don't replace the copy error.
                        if (fis != null)
                        {
                            try
                            {
                                fis.close();
                                fis = null;
                            }
                            catch (IOException ioe)
                            {
                            }
                        }

                        if (fos != null)
                        {
                            try
                            {
                                fos.close();
                                fos = null;
                            }
                            catch (IOException ioe)
                            {
                            }
                        }
                    }

                    // Reached only after a successful copy; a failed copy leaves the staged file
                    // in place.
                    file.delete();
                }

                return false;
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe.toString());
            }
        }
    }
    
    /**
     * Checks that every existing target is writable while estimating space; staged lib/ holding
     * files of 1000 and 500 bytes gives 16384 for the directory plus 1500, so 17884.
     */
    private class DiskCheckFilter implements FileFilter
    {
        private long m_bytesNeeded = 0;
        
        public long getBytesNeeded()
        {
            return m_bytesNeeded;
        }

        public boolean accept(File file)
        {
            if (file.isDirectory())
            {
                // Each directory is charged a flat 4096 * 4 = 16384 bytes.
                m_bytesNeeded += 4096 * 4;
                file.listFiles(this);
            }
            else
            {
                m_bytesNeeded += file.length();
                try
                {
                    String relativePath = getRelativeFileName(m_updatePath, file.getCanonicalPath());
                    File target = new File(m_rootDir, relativePath);
                    
                    // an existing target must be writable
                    if (target.exists() && target.canWrite() == false)
                    {
                        // If can't modify the files, don't make any changes
                        log("Aborting update, cannot modify " + target);
                        throw new RuntimeException("Cannot modify " + target);
                    }
                }
                catch (IOException e)
                {
                    // can't check the permissions, so don't update any files!!!
                    log("Aborting update, cannot verify file permissions of " + file);
                    throw new RuntimeException("Cannot verify permissions of " + file, e);
                }
            }

            return false;
        }
    }
    
    private File m_rootDir;
    private File m_updateDir;
    private File m_deleteDir;
    /**
     * Canonical root and staged paths; the update and delete paths are the prefixes
     * getRelativeFileName strips.
     */
    private String m_rootPath;
    private String m_updatePath;
    private String m_deletePath;
    private File m_logFile;

    /**
     * Static so main can write to and close the log without a reference to the merger.
     */
    private static PrintWriter ms_logWriter;
}
