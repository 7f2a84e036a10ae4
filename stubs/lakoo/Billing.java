/*
 * Stand-in for the publisher's billing service (not rebuilt here): it never charges, so every
 * purchase answers unpaid.
 */
package lakoo;

public final class Billing {
    private static boolean paid;

    /** Price in fen, as text: 200 gives "2元". */
    public static String priceText(int fen) {
        return fen / 100 + "元";
    }

    /** Asks to charge the price; true only when paid. */
    public static boolean charge(int fen) {
        return paid;
    }
}
