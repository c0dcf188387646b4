package oracle.opatch.opatchext;

import java.util.BitSet;

/**
 * Result of the conflict check of one patch against another: bit 0 set for an overlay, bit 1 for
 * a conflict, bit 2 when the first patch is a superset of the second.
 */
public class BitVector
{
    private final BitSet bits;

    public BitVector(BitSet bits)
    {
        // Keeps the BitSet given, with no copy, so later changes to it show here.
        this.bits = bits;
    }

    public BitSet getBitVector()
    {
        return bits;
    }
}
