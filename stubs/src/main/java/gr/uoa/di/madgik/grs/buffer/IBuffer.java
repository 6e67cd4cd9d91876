package gr.uoa.di.madgik.grs.buffer;

/**
 * Stand-in for the gRS2 buffer: the states a result set goes through.
 */
public interface IBuffer {

	public enum Status { Open, Close, Dispose }
}
