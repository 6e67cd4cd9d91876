package gr.uoa.di.madgik.grs.writer;

/**
 * Stand-in for the gRS2 writer's failure.
 */
public class GRS2WriterException extends Exception {

	private static final long serialVersionUID = 1L;

	public GRS2WriterException(String message) {
		super(message);
	}
}
