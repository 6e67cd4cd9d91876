package gr.uoa.di.madgik.grs.record.field;

/**
 * Stand-in for a gRS2 record field.
 */
public abstract class Field {
}
