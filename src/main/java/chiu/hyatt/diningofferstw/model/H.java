/*
 * Declares an empty class H with no members or behavior.
 */
package chiu.hyatt.diningofferstw.model;

public class H {}
