/*
 * Checks that PowerFilter.main prints the power ids of its sample answer joined by @@@. System.out
 * is swapped for a buffer and restored in finally.
 */
package cn.zalvozo.operation.management.engine.filter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PowerFilterTest {

	@Test
	public void mainPrintsPowerIdsOfSampleAnswer() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			PowerFilter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("btn1@@@checkbox1", printed.toString().trim());
	}
}
