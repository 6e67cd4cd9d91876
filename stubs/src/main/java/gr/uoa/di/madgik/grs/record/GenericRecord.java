package gr.uoa.di.madgik.grs.record;

/**
 * Stand-in for the gRS2 record of any shape.
 */
public class GenericRecord extends Record {
}
