/*
 * Checked exception from message decoding; ProtocolBase disconnects whenever it catches one.
 */
package evnomex;

public class ProtocolException extends Exception
{
}
