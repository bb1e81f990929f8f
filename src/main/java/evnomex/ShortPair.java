/*
 * Immutable pair of shorts; the controller passes lists of them as equalizer bands.
 */
package evnomex;

public class ShortPair
{
    public final short first;
    public final short second;
    
    public ShortPair(final short first, final short second) {
        this.first = first;
        this.second = second;
    }
}
