// Stand-in for the maker's common library, which no registry serves: only what this library calls.
package com.jalnelin.common.ids;

import com.google.common.base.Preconditions;

import java.math.BigInteger;

/**
 * Writes a non-negative number in the table's base, most significant digit first, each digit
 * replaced by the table's character at that index.
 */
public final class SubstitutionTableNumberCodec {

    private static final String LOWER_CASE_TABLE = "0123456789abcdefghijklmnopqrstuvwxyz";

    private final String table;

    private SubstitutionTableNumberCodec(String table) {
        this.table = table;
    }

    public static SubstitutionTableNumberCodec lowerCaseOnly() {
        return new SubstitutionTableNumberCodec(LOWER_CASE_TABLE);
    }

    public String encode(BigInteger number) {
        Preconditions.checkArgument(number.signum() >= 0, "Cannot encode a negative number: %s", number);
        BigInteger base = BigInteger.valueOf(table.length());
        StringBuilder encoded = new StringBuilder();
        do {
            BigInteger[] quotientAndDigit = number.divideAndRemainder(base);
            encoded.append(table.charAt(quotientAndDigit[1].intValue()));
            number = quotientAndDigit[0];
        } while (number.signum() > 0);
        return encoded.reverse().toString();
    }
}
