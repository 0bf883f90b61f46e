/*
 * Starts TaskService once per class from a GB18030 config file in a temp folder. The folder's lib
 * directory holds a jar with demo.LineTask, compiled at run time, which appends its task id to the
 * file named by its "out" parameter on every run. The config lists the tasks the service runs and
 * also holds extra sections, some invalid, that tests load explicitly. Tests talk to the console
 * over TCP, edit the config to change the task list, check parsed periods and first start dates,
 * and use Blocker to hold a run while suspend and unload are requested. stopService stops the
 * console, unloads every task and detaches from the shared Config.
 */
package cn.jallara.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.jallara.cfg.Config;
import cn.jallara.exec.ExecutorPool;
import cn.jallara.task.console.TaskConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Config is one shared instance, so the service is started once for the class from one config file
 * that also holds the sections the rule tests load.
 */
public class TaskServiceTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File cfgFile, outA, outB;
	/**
	 * port is the console port; far is an hour about 12 hours from now.
	 */
	private static int port, far;

	/**
	 * Compiled by buildJar into the lib jar, so demo.LineTask is reachable only through
	 * task_lib_path.
	 */
	private static final String TASK_SRC = "package demo;\n"
			+ "public class LineTask extends cn.jallara.task.Task {\n"
			+ "	public void initTask(cn.jallara.task.TaskContext c) {}\n"
			+ "	public void destroyTask() {}\n"
			+ "	public void runTask() {\n"
			+ "		try { java.io.FileWriter w = new java.io.FileWriter(context.getParameter(\"out\"), true);\n"
			+ "			w.write(getTaskId() + \"\\n\"); w.close(); }\n"
			+ "		catch (java.io.IOException e) { throw new RuntimeException(e); }\n"
			+ "	}\n}\n";

	/** Blocks in its run until the gate opens. */
	public static class Blocker extends Task {
		/**
		 * A count of 0 lets runs return at once; tests swap in a count-1 latch to hold a run until
		 * countDown, and volatile lets task threads see the swap.
		 */
		static volatile CountDownLatch gate = new CountDownLatch(0);

		public void runTask() {
			try {
				// The 10 s bound keeps a failed test from hanging the run forever.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		public void initTask(TaskContext context) {
		}

		public void destroyTask() {
		}
	}

	@BeforeClass
	public static void startService() throws Exception {
		File lib = tmp.newFolder("lib");
		buildJar(new File(lib, "tasks.jar"));
		// Binding port 0 and closing again yields a port that is free now, used for the console.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		outA = new File(tmp.getRoot(), "a.txt");
		outB = new File(tmp.getRoot(), "b.txt");
		// an hour about half a day away, so tasks scheduled daily at it do not run during the test
		far = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
		String blocker = Blocker.class.getName();
		// svcA and svcB run every second, with svcB depending on svcA; the weekday formula turns
		// today's Monday-based day d into d plus 3 wrapped to 1..7, so Friday (5) gives Monday
		// (1).
		String cfg = "task_lib_path = " + lib.getPath() + "\ntask_console_port = " + port
				+ "\ntask_list = svcA, svcB, dropped\n"
				+ "[svcA]\nclass = demo.LineTask\nperiod = 1s\nout = " + outA.getPath() + "\n"
				+ "[svcB]\nclass = demo.LineTask\nname = dependent job\nperiod = 1s\ndepends = svcA\nout = "
				+ outB.getPath() + "\n"
				+ "[dropped]\nclass = demo.LineTask\nhour = " + far + "\n"
				+ "[added]\nclass = demo.LineTask\nhour = " + far + "\n"
				+ "[p90m]\nclass = demo.LineTask\nperiod = 90m\n"
				+ "[p2]\nclass = demo.LineTask\nperiod = 2\n"
				+ "[p1w]\nclass = demo.LineTask\nperiod = 1W\n"
				+ "[hm]\nclass = demo.LineTask\nhour = " + far + "\nminute = 30\n"
				+ "[wd]\nclass = demo.LineTask\nperiod = 1w\nhour = " + far + "\nweekday = " + ((mondayBased(Calendar.getInstance()) + 2) % 7 + 1) + "\n"
				+ "[badperiod]\nclass = demo.LineTask\nperiod = 0s\n"
				+ "[badhour]\nclass = demo.LineTask\nhour = 24\n"
				+ "[badminute]\nclass = demo.LineTask\nminute = 60\n"
				+ "[badweekday]\nclass = demo.LineTask\nweekday = 8\n"
				+ "[noclass]\nname = no class\n"
				+ "[notask]\nclass = java.lang.String\n"
				+ "[missing]\nclass = demo.Missing\n"
				+ "[blk]\nclass = " + blocker + "\nperiod = 24h\nhour = " + far + "\n"
				+ "[blkdep]\nclass = " + blocker + "\nperiod = 24h\nhour = " + far + "\ndepends = blk\n";
		cfgFile = tmp.newFile("tasks.conf");
		Files.write(cfgFile.toPath(), cfg.getBytes("GB18030"));
		// Starts the service, which loads task_list and opens the console on port.
		TaskService.main(new String[] { cfgFile.getPath() });
	}

	@AfterClass
	public static void stopService() {
		// The console is stopped before unloading; TaskException from single unloads is ignored so
		// the rest are still unloaded.
		TaskConsole.getInstance().stopConsole();
		for (Task task : TaskManager.getInstance().getTasks()) {
			try {
				TaskManager.getInstance().unloadTask(task.getTaskId());
			} catch (TaskException e) {
			}
		}
		Config.getInstance().removeConfigFile(cfgFile.getPath());
		// Detaches the task configuration from Config so later config changes no longer reach it.
		Config.getInstance().removeConfigListener(Configuration.getInstance());
	}

	private static void buildJar(File jar) throws Exception {
		File src = new File(tmp.newFolder("src"), "LineTask.java");
		Files.write(src.toPath(), TASK_SRC.getBytes("UTF-8"));
		File classes = tmp.newFolder("classes");
		// Compiles against the location that holds Task, so LineTask's superclass resolves.
		String cp = new File(Task.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", cp,
				src.getPath()));
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("demo/LineTask.class"));
		FileInputStream in = new FileInputStream(new File(classes, "demo/LineTask.class"));
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}

	private static int mondayBased(Calendar c) {
		// DAY_OF_WEEK runs Sunday 1 to Saturday 7; subtracting 1 and mapping Sunday's 0 to 7 gives
		// Monday 1 to Sunday 7.
		int d = c.get(Calendar.DAY_OF_WEEK) - 1;
		return d == 0 ? 7 : d;
	}

	private static int lines(File f) throws Exception {
		return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
	}

	private static void await(File f, int n) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 s.
		for (int i = 0; i < 100 && lines(f) < n; i++) {
			Thread.sleep(100);
		}
		assertTrue(f + " has " + lines(f) + " lines", lines(f) >= n);
	}

	private static void awaitStatus(Task task, TaskStatus status) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s.
		for (int i = 0; i < 100 && task.getTaskStatus() != status; i++) {
			Thread.sleep(50);
		}
		assertEquals(status, task.getTaskStatus());
	}

	private static Thread runAsync(Task task) {
		// Runs the task on a plain thread outside the executor, so the test decides when a run
		// starts.
		Thread t = new Thread(task);
		t.start();
		return t;
	}

	private static String ask(BufferedReader in, Writer out, String line) throws Exception {
		out.write(line + "\n");
		out.flush();
		// Reads only the first reply line; callers read any further lines themselves.
		return in.readLine();
	}

	@Test
	public void serviceRunsTasksAndAnswersConsoleLines() throws Exception {
		TaskManager mgr = TaskManager.getInstance();
		// The depends setting resolves to svcA's task object in svcB's context.
		assertTrue(mgr.getTask("svcB").getContext().getDependTasks().contains(mgr.getTask("svcA")));
		await(outA, 2);
		await(outB, 2);

		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		Writer out = new OutputStreamWriter(s.getOutputStream());
		assertTrue(ask(in, out, "status -t svcB").startsWith("svcB\tdependent job\t"));
		// Tab-separated reply: id, class, empty name, a field, the run count in 次 and a time in 秒.
		assertTrue(ask(in, out, "count -t svcA").matches("svcA\tdemo.LineTask\t\t.*\t\\d+ 次\t\\d+ 秒\t"));
		// a run in progress defers the suspend
		String reply = ask(in, out, "suspend -t svcB");
		assertTrue(reply, reply.equals("任务[svcB]挂起成功") || reply.contains("稍后"));
		// Polls up to 50 status replies until the deferred suspend shows.
		for (int i = 0; i < 50 && !reply.endsWith("SUSPENDED\t"); i++) {
			reply = ask(in, out, "status -t svcB");
		}
		assertTrue(reply, reply.endsWith("SUSPENDED\t"));
		assertEquals("任务[svcB]卸载成功", ask(in, out, "unload -t svcB"));
		assertEquals("找不到任务[svcB]", ask(in, out, "status -t svcB"));
		assertTrue(ask(in, out, "load -t svcB").startsWith("svcB\tdependent job\t"));
		// A freshly loaded svcB is not suspended, so unsuspend is refused.
		assertTrue(ask(in, out, "unsuspend -t svcB").endsWith("无法进行解挂操作"));
		// Help spans three lines: description, usage, then an empty line.
		assertEquals("使用unload命令卸载任务", ask(in, out, "unload -?"));
		assertEquals("命令格式：unload [-t 任务ID]", in.readLine());
		assertEquals("", in.readLine());
		assertEquals("[-t] 缺少参数，需要任务编号", ask(in, out, "suspend -t"));
		assertEquals("未知的Action命令：bogus", ask(in, out, "bogus -t svcA"));
		// exit closes the connection, so readLine returns null.
		assertNull(ask(in, out, "exit"));
		s.close();

		// The reloaded svcB keeps running and writes at least one more line.
		int n = lines(outB);
		await(outB, n + 1);
	}

	@Test
	public void configEditFollowsTaskList() throws Exception {
		TaskManager mgr = TaskManager.getInstance();
		assertNotNull(mgr.getTask("dropped"));
		String cfg = new String(Files.readAllBytes(cfgFile.toPath()), "GB18030");
		// Swapping dropped for added in task_list makes the reload load added and unload dropped;
		// the loop polls up to about 5 s.
		Files.write(cfgFile.toPath(), cfg.replace("svcB, dropped", "svcB, added").getBytes("GB18030"));
		for (int i = 0; i < 100 && mgr.getTask("added") == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(mgr.getTask("added"));
		assertNull(mgr.getTask("dropped"));
	}

	@Test
	public void parsesScheduleSettings() throws Exception {
		TaskManager mgr = TaskManager.getInstance();
		String[] ids = { "p90m", "p2", "p1w", "hm", "wd" };
		// 90m is 5,400,000 ms, a bare 2 means 2 s, 1W and 1w both mean a week, and hour alone
		// gives a daily period of 86,400,000 ms.
		long[] periods = { 5400000L, 2000L, 604800000L, 86400000L, 604800000L };
		for (int i = 0; i < ids.length; i++) {
			Task task = mgr.loadTask(ids[i]);
			assertEquals(ids[i], periods[i], task.getPeriod());
			long delay = task.getContext().getFirstStartDate().getTime() - System.currentTimeMillis();
			// The first start lies within one period from now, allowing up to 1 s in the past.
			assertTrue(ids[i] + " " + delay, delay > -1000 && delay <= periods[i]);
			Calendar first = Calendar.getInstance();
			first.setTime(task.getContext().getFirstStartDate());
			if (ids[i].equals("hm")) {
				assertEquals(far, first.get(Calendar.HOUR_OF_DAY));
				assertEquals(30, first.get(Calendar.MINUTE));
				assertEquals(0, first.get(Calendar.SECOND));
				assertEquals(0, first.get(Calendar.MILLISECOND));
			} else if (ids[i].equals("wd")) {
				assertEquals((mondayBased(Calendar.getInstance()) + 2) % 7 + 1, mondayBased(first));
				assertEquals(far, first.get(Calendar.HOUR_OF_DAY));
			}
			mgr.unloadTask(ids[i]);
			assertNull(mgr.getTask(ids[i]));
		}
	}

	/** Once started, a context without a period gives a next date instead of spinning. */
	@Test
	public void nextDateWithoutPeriodReturns() throws Exception {
		// Daemon thread with a 2 s join, so a spinning call cannot keep the JVM alive or hang the
		// test.
		final TaskContext ctx = new TaskContext(null);
		ctx.setLastStartDate(new Date(System.currentTimeMillis() - 1000));
		Thread t = new Thread() {
			public void run() {
				ctx.getNextExecuteDate();
			}
		};
		t.setDaemon(true);
		t.start();
		t.join(2000);
		assertFalse("getNextExecuteDate spins", t.isAlive());
	}

	@Test
	public void refusesBadSettings() {
		String[] ids = { "badperiod", "badhour", "badminute", "badweekday", "noclass", "notask", "missing", "nosection" };
		String[] words = { "period", "hour", "minute", "weekday", "必须配置任务执行的类", "继承", "加载[demo.Missing]对应的类失败",
				"缺少配置信息" };
		for (int i = 0; i < ids.length; i++) {
			try {
				TaskManager.getInstance().loadTask(ids[i]);
				fail(ids[i]);
			} catch (TaskException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(words[i]));
			}
			// A failed load leaves no task registered under that id.
			assertNull(TaskManager.getInstance().getTask(ids[i]));
		}
	}

	@Test
	public void suspendAndUnloadWaitForTheRunInProgress() throws Exception {
		TaskManager mgr = TaskManager.getInstance();
		Task blk = mgr.loadTask("blk");
		Blocker.gate = new CountDownLatch(1);
		Thread run = runAsync(blk);
		awaitStatus(blk, TaskStatus.RUNNING);
		try {
			// While blk runs, suspend throws but leaves a pending suspend; unsuspend cancels it
			// with its own message, and the second suspend is pending again.
			mgr.suspendTask("blk");
			fail();
		} catch (TaskException e) {
		}
		try {
			mgr.unsuspendTask("blk");
			fail();
		} catch (TaskException e) {
			assertEquals("任务挂起操作被取消", e.getMessage());
		}
		try {
			mgr.suspendTask("blk");
			fail();
		} catch (TaskException e) {
		}
		assertEquals(TaskStatus.RUNNING, blk.getTaskStatus());
		Blocker.gate.countDown();
		run.join(5000);
		// When the run ends, the pending suspend takes effect and the task leaves the executor.
		assertEquals(TaskStatus.SUSPENDED, blk.getTaskStatus());
		assertFalse(ExecutorPool.isScheduled(blk));
		// The gate is already open, so this direct run returns at once.
		blk.run();
		assertEquals(1, blk.getContext().getTotalCount());
		// within the same millisecond as that start, the next execute date would be now
		Thread.sleep(20);
		mgr.unsuspendTask("blk");
		assertEquals(TaskStatus.READY, blk.getTaskStatus());
		// unsuspend makes the task READY and schedules it again.
		assertTrue(ExecutorPool.isScheduled(blk));

		// a dependant waiting on a running task is unloaded only when its own run ends
		Task dep = mgr.loadTask("blkdep");
		Blocker.gate = new CountDownLatch(1);
		Thread r1 = runAsync(blk);
		awaitStatus(blk, TaskStatus.RUNNING);
		// dep depends on the running blk, so its run waits in WAITING.
		Thread r2 = runAsync(dep);
		awaitStatus(dep, TaskStatus.WAITING);
		List<Task> both = java.util.Arrays.asList(dep, blk);
		// Both unloads are deferred while the runs are in progress.
		for (Task task : both) {
			try {
				mgr.unloadTask(task.getTaskId());
				fail(task.getTaskId());
			} catch (TaskException e) {
				assertTrue(e.getMessage().contains("卸载操作稍后被执行"));
			}
		}
		assertSame(dep, mgr.getTask("blkdep"));
		Blocker.gate.countDown();
		r1.join(5000);
		r2.join(5000);
		// Once the gate opens, both runs end and the deferred unloads destroy and unschedule them.
		for (Task task : both) {
			assertEquals(TaskStatus.DESTROYED, task.getTaskStatus());
			assertNull(mgr.getTask(task.getTaskId()));
			assertFalse(ExecutorPool.isScheduled(task));
		}
	}
}
