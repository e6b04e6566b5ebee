/*
 * Tests run PendingUpdateMerger.main on a product directory built inside a temporary folder. Empty
 * markers under updates/pending/deletes name product paths to remove. Files under
 * updates/pending/updates are copied over the product, and each run writes update.log. Each test
 * gets a new product folder from the @Before method, lays out files with the file and dir helpers,
 * then calls merge, which captures stderr. It then checks the product tree, what is left in the
 * pending folders and the log. The argument checks run in a child JVM, because a bad-argument run
 * is expected to end its process with status 1.
 */
package com.belbeno.tools.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PendingUpdateMergerTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private File m_product;

    /**
     * Creates any missing parent directories so nested paths can be written in one call. The File
     * is returned so a caller can overwrite it with binary data or change its permissions.
     */
    private File file(String path, String content) throws IOException
    {
        File file = new File(m_product, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void dir(String path)
    {
        new File(m_product, path).mkdirs();
    }

    private String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(m_product, path).toPath()),
            StandardCharsets.UTF_8);
    }

    private boolean exists(String path)
    {
        return new File(m_product, path).exists();
    }

    /** Runs main on the product directory and returns what it wrote to stderr. */
    private String merge(String productDir)
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // Autoflush makes all output reach the buffer. The finally block puts the old stream back
        // even if main throws, so later tests do not write into this buffer.
        System.setErr(new PrintStream(err, true));
        try
        {
            PendingUpdateMerger.main(new String[] { productDir });
        }
        finally
        {
            System.setErr(oldErr);
        }
        return err.toString();
    }

    private String merge()
    {
        return merge(m_product.getPath());
    }

    @Before
    public void createProduct() throws IOException
    {
        m_product = m_temp.newFolder("product");
    }

    @Test
    public void deletesAppliesMarkers() throws IOException
    {
        file("lib/old.jar", "old");
        file("lib/kept.jar", "kept");
        file("docs/a/b/c.txt", "c");
        file("docs/top.txt", "t");
        // An empty marker file removes the same relative path from the product. A marker directory
        // such as docs removes the whole tree, including docs/a/b/c.txt. A marker for a path that
        // does not exist only produces a warning.
        file("updates/pending/deletes/lib/old.jar", "");
        dir("updates/pending/deletes/docs");
        file("updates/pending/deletes/missing.txt", "");

        String err = merge();

        assertFalse(exists("lib/old.jar"));
        assertEquals("kept", read("lib/kept.jar"));
        assertFalse(exists("docs"));
        assertTrue(err.contains("WARNING: Cannot delete nonexistent file: "
            + new File(m_product, "missing.txt")));
        // The markers are consumed: the deletes folder must still exist afterwards, but empty.
        assertEquals(0, new File(m_product, "updates/pending/deletes").list().length);
    }

    @Test
    public void updatesCopyOverProductAfterDeletes() throws IOException
    {
        file("lib/a.jar", "old");
        file("lib/b.jar", "old b");
        file("updates/pending/deletes/lib/a.jar", "");
        // The array holds 20000 bytes in which (byte) i wraps through every byte value many times.
        // Comparing it byte for byte shows the copy is exact and not decoded as text.
        byte[] binary = new byte[20000];
        for (int i = 0; i < binary.length; i++)
            binary[i] = (byte) i;
        File source = file("updates/pending/updates/lib/b.jar", "");
        Files.write(source.toPath(), binary);
        // a.jar is both deleted and updated. The expected result "new a" shows that deletes run
        // before updates.
        file("updates/pending/updates/lib/a.jar", "new a");
        file("updates/pending/updates/plugins/x/p.jar", "p");

        merge();

        assertEquals("new a", read("lib/a.jar"));
        assertArrayEquals(binary, Files.readAllBytes(new File(m_product, "lib/b.jar").toPath()));
        assertEquals("p", read("plugins/x/p.jar"));
        assertEquals(0, new File(m_product, "updates/pending/updates").list().length);
    }

    @Test
    public void unwritableTargetAbortsBeforeAnyChange() throws Exception
    {
        File locked = file("lib/a.jar", "old");
        file("lib/b.jar", "b");
        file("updates/pending/deletes/lib/b.jar", "");
        file("updates/pending/updates/lib/a.jar", "new");
        file("updates/pending/updates/lib/c.jar", "c");

        locked.setWritable(false);
        // Mode bits do not stop root, an immutable file does.
        boolean immutable = locked.canWrite();
        if (immutable)
            assertEquals(0, new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor());
        try
        {
            assertFalse(locked.canWrite());
            merge();
        }
        finally
        {
            // The lock is undone in any case so that TemporaryFolder can remove the file.
            if (immutable)
                new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
            locked.setWritable(true);
        }

        // The abort is logged together with the exception. Every later assertion checks that
        // nothing was deleted, copied or taken out of the pending folders, so the check must
        // happen before any change is made.
        String log = read("update.log");
        assertTrue(log.contains("Aborting update, cannot modify " + locked));
        assertTrue(log.contains("java.lang.RuntimeException: Cannot modify " + locked));
        assertEquals("old", read("lib/a.jar"));
        assertEquals("b", read("lib/b.jar"));
        assertFalse(exists("lib/c.jar"));
        assertTrue(exists("updates/pending/deletes/lib/b.jar"));
        assertEquals("new", read("updates/pending/updates/lib/a.jar"));
        assertTrue(exists("updates/pending/updates/lib/c.jar"));
    }

    @Test
    public void logIsFreshTimestampedAndEchoed() throws IOException
    {
        file("first.txt", "1");
        file("updates/pending/deletes/first.txt", "");
        merge();
        file("second.txt", "2");
        file("updates/pending/deletes/second.txt", "");

        String err = merge();

        List<String> lines = Files.readAllLines(new File(m_product, "update.log").toPath());
        // Only the second run's line is present, which shows the log is rewritten on each run
        // rather than appended to.
        assertEquals(1, lines.size());
        String message = "Deleting file " + new File(m_product, "second.txt");
        // The pattern matches the Date.toString layout (day, month, day number, time, zone, year)
        // followed by ": " and the message quoted literally.
        assertTrue(lines.get(0), lines.get(0).matches(
            "\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}: \\Q" + message + "\\E"));
        assertTrue(err.contains(message));
    }

    @Test
    public void wrongUseIsRefused() throws Exception
    {
        // The child JVM uses the running Java installation and the same class location as this
        // test.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String classes = new File(PendingUpdateMerger.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).getPath();
        String[][] argLists = { {}, { "a", "b" } };
        for (String[] args : argLists)
        {
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", classes,
                PendingUpdateMerger.class.getName());
            // The arguments go after the class name; both an empty list and a two-element list
            // must be refused.
            builder.command().addAll(Arrays.asList(args));
            File errFile = m_temp.newFile();
            assertEquals(1, builder.redirectError(errFile).start().waitFor());
            String err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
            assertTrue(err, err.startsWith("Syntax error."));
            assertTrue(err, err.contains("Usage: java " + PendingUpdateMerger.class.getName()
                + " <product-dir>"));
        }

        File missing = new File(m_temp.getRoot(), "missing");
        // This case runs in-process, so main must return here rather than end the JVM. The
        // directory must also not be created.
        String err = merge(missing.getPath());
        assertTrue(err, err.contains("Product directory must exist"));
        assertFalse(missing.exists());
    }
}
