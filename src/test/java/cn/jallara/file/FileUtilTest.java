/*
 * Exercises FileUtil's static helpers against files in a temporary folder. These cover splitting a
 * file into numbered parts and merging them back, recursive copying and listing, reading text in a
 * given charset, and normalising paths. Each split is checked both by its part sizes and by
 * merging the parts and comparing the bytes with the source.
 */
package cn.jallara.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File make(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size gives the same content for the same size in every run.
		new Random(size).nextBytes(b);
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), b);
		return f;
	}

	private static List<Long> sizes(List<File> files) {
		List<Long> l = new ArrayList<Long>();
		for (File f : files) l.add(f.length());
		return l;
	}

	@Test
	public void splitMergeCopyListAndRead() throws Exception {
		File src = make("data.bin", 300000);
		String partsDir = tmp.getRoot() + "/parts";
		// 300000 bytes in 3 parts gives three 100000-byte parts named data_0.bin to data_2.bin in
		// partsDir.
		List<File> parts = FileUtil.splitFile(src, partsDir, 3);
		assertEquals(Arrays.asList(100000L, 100000L, 100000L), sizes(parts));
		assertEquals(new File(partsDir, "data_2.bin").getAbsolutePath(), parts.get(2).getAbsolutePath());
		File merged = new File(tmp.getRoot(), "merged.bin");
		FileUtil.mergeFiles(merged, parts);
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(merged.toPath()));

		File text = new File(partsDir + "/sub", "中文.txt");
		text.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(text);
		out.write("你好，世界\n第二行".getBytes("GB18030"));
		out.close();
		File copy = new File(tmp.getRoot(), "copy");
		FileUtil.copyFile(new File(partsDir), copy);
		List<File> all = FileUtil.getAllFiles(copy.getPath());
		// Three copied parts plus sub/中文.txt make four, since getAllFiles descends into
		// subdirectories and counts files only.
		assertEquals(4, all.size());
		assertTrue(all.contains(new File(copy, "sub/中文.txt")));
		assertEquals("你好，世界\n第二行", FileUtil.readFileContent(copy + "/sub/中文.txt", "GB18030"));
		assertArrayEquals(Files.readAllBytes(parts.get(1).toPath()), Files.readAllBytes(new File(copy, "data_1.bin").toPath()));
		// a path that is no file falls back to the class path
		assertNotNull(FileUtil.readFileContent("cn/jallara/file/FileUtil.class", "ISO-8859-1"));
		// A path that is neither a file nor on the class path gives null.
		assertNull(FileUtil.readFileContent(tmp.getRoot() + "/none.txt", "GB18030"));
		assertEquals(FileUtil.convertSeparator(copy.getCanonicalPath()), FileUtil.getCanonicalPath(copy + "/sub/../"));
		// Leading and trailing spaces and the trailing separator are dropped, and backslashes
		// become slashes.
		assertEquals("C:/a/b", FileUtil.convertSeparator(" C:\\a\\b\\ "));
	}

	@Test
	public void splitPartSizes() throws Exception {
		// each part holds length / count bytes, a remainder goes into one more part
		int[][] cases = { { 10, 3, 3, 3, 3, 1 }, { 9, 3, 3, 3, 3 }, { 3001, 3, 1000, 1000, 1000, 1 }, { 2048, 2, 1024, 1024 }, { 3, 5, 1, 1, 1 }, { 0, 2, 0 } };
		// Each case is {length, count, expected part sizes...}. For example, 10 bytes in 3 gives
		// 3, 3, 3 plus a 1-byte remainder, 3 bytes in 5 gives three 1-byte parts, and 0 bytes in 2
		// gives one empty part.
		for (int[] c : cases) {
			File src = make("f" + c[0], c[0]);
			List<File> parts = FileUtil.splitFile(src, c[1]);
			List<Long> expected = new ArrayList<Long>();
			for (int i = 2; i < c.length; i++) expected.add((long) c[i]);
			assertEquals("size " + c[0], expected, sizes(parts));
			// The sources have no extension, so the first part keeps a trailing dot, as in f10_0.
			assertEquals(new File(tmp.getRoot(), "f" + c[0] + "_0.").getAbsolutePath(), parts.get(0).getAbsolutePath());
			File merged = new File(tmp.getRoot(), "m" + c[0]);
			FileUtil.mergeFiles(merged, parts);
			assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(merged.toPath()));
		}
		File one = make("one.bin", 5);
		// With a count of 1 the source file itself comes back as the only part.
		assertEquals(Arrays.asList(one), FileUtil.splitFile(one, 1));
	}

	@Test
	public void mergeOntoAFullDiskFails() throws Exception {
		try {
			// Writing to /dev/full fails with no space left on the device, so mergeFiles must pass
			// that IOException on to the caller.
			FileUtil.mergeFiles(new File("/dev/full"), Arrays.asList(make("part.bin", 5000)));
			fail("merge reported success");
		} catch (IOException expected) {
		}
	}
}
