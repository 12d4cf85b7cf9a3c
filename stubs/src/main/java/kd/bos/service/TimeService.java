// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.service;

/** The time service handed to a filter builder. */
public class TimeService {
}
