package org.cytato.indexmanagement.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What a part of an example prints to System.out, for the tests that check an example's output.
 */
public class Printed {

	/** A part of an example. */
	public interface Part {
		void run() throws Exception;
	}

	public static String by(Part part) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			part.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
