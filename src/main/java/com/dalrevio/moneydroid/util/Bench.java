package com.dalrevio.moneydroid.util;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.Stack;

public class Bench {
	private static final String EMPTY = "";

	public final static String tag = Bench.class.getSimpleName();

	// identifier, nr of tests, used for displaying a value next to tag to
	// distinguish them
	private static int id = 0, nr = 0;

	/**
	 * The two stacks are always pushed and popped together, so the entries at the same depth
	 * belong to one test. Nested start/end pairs therefore time nested sections, and end() always
	 * closes the innermost open one.
	 */
	private static Stack<Long> startTimes = new Stack<Long>();

	// with this comments you can identify the benchmark tests
	private static Stack<String> startComments = new Stack<String>();

	/**
	 * Log the current time since the start of the benchmark test. <br>
	 * Best use with a comment which describes the measure-point
	 */
	public static void currentTime() {
		currentTime(EMPTY);
	}

	/**
	 * Log the current time since the start of the benchmark test. <br>
	 * Best use with a comment which describes the measure-point
	 */
	public static void currentTime(final String comment) {
		if (startTimes.size() > 0) {
			// Only peeks, so it can be called any number of times between start and end.
			// Nanoseconds are divided by 1,000,000 and truncated: 1,999,999 ns logs as 1ms.
			long duration = System.nanoTime() - startTimes.peek();
			MDLog.i(tag,
					String.format("Benchmark %d - %s (id: %d) " + comment
							+ ": %dms", nr, startComments.peek(), id,
							duration / 1000000));
		} else
			MDLog.e(tag, "stack is empty");
	}

	/** finish current benchmark test */
	public static void end() {
		if (startTimes.size() > 0) {
			long duration = System.nanoTime() - startTimes.pop();
			MDLog.i(tag,
					String.format("Benchmark %d - %s (id: %d) was finished in %dms",
							nr, startComments.pop(), id, duration / 1000000));
			// nr is the current nesting depth. id is not restored here: it counts every start so
			// far and is not stored per test, so an outer test logs the latest id.
			nr--;
		} else
			MDLog.e(tag, "stack is empty");
		
		
	}

	/**
	 * force NPE -> stacktrace can be examined to find out where a benchmark was
	 * started
	 */
	public static void produceNPE() {
		String[] s = null;
		Object o = s[1];
	}

	/**
	 * start a Benchmark test
	 */
	public static void start() {
		start(EMPTY);
	}

	/**
	 * start a Benchmark test <br>
	 * Best use with a comment which describes the measured section of code
	 */
	public static void start(final String comment) {
		// nr is raised before the push, so the first open test is logged as "Benchmark 1".
		nr++;
		id++;

		startTimes.add(System.nanoTime());
		startComments.add(comment);
	}

	/**
	 * Compare two ways of formatting percentages next to currency amounts
	 */
	public static void testRounding() {

		String tmp = "test";
		Random generator = new Random();
		float[] percents = new float[1000];
		long[] amounts = new long[1000];
		for (int i = 0; i < amounts.length; i++) {
			percents[i] = generator.nextFloat();
			// nextLong can return any long, negative ones included, so the currency formatter is
			// exercised on the full range.
			amounts[i] = generator.nextLong();
		}

		{

			Bench.start();
			{
				for (int i = 0; i < amounts.length; i++)
					tmp = MDC.formatCurrency(amounts[i]) + " ("
							+ ((int) (percents[i] * 1000 + 0.5f)) / 10.0f
							+ "%)";
			}
			Bench.end();

			MDLog.d(tag, tmp);
		}
		{
			// create DecimalFormat for as many decimal digits as desired
			DecimalFormat df = new DecimalFormat("##0.0");
			Bench.start();
			{
				for (int i = 0; i < amounts.length; i++)
					tmp = MDC.formatCurrency(amounts[i]) + " ("
							+ df.format(percents[i] * 100) + "%)";
			}
			Bench.end();
			MDLog.d(tag, tmp);
		}
	}

	/** Prevent calling constructor */
	private Bench() {
		// Throws even if reached via reflection, so no instance is ever created.
		throw new AssertionError();
	}
}
