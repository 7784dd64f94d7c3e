/*
 * Maps a short string code to a small integer whose value depends on whether the engine type is
 * zero or not. One static lookup does all the work: the code's hash picks a single candidate
 * branch, the candidate literal is decrypted on demand and compared, and a match returns one of
 * two fixed integers. There is no shared mutable state and no required call order, so calls are
 * independent and repeatable.
 */
package app.locale.codes

import co.rendania.translation.StringFogHelper

/**
 * As a Kotlin object it is a single stateless instance, and every branch's result is fixed at
 * compile time apart from the engine type split.
 */
object LocaleCodeMapper {
    // Codes are matched by hash first, then against the encrypted literal; unknown codes fall through to the default.
    @JvmStatic
    fun resolveCode(engineType: Int, code: String): Int {
        // The helper is read once per call; at most one decrypt runs, because only the branch
        // whose hash matches reaches its comparison.
        val fog = StringFogHelper.fogImpl
        // Switching on the hash first avoids decrypting every literal. Different strings can share
        // a hash, so each branch still checks full equality before returning.
        when (code.hashCode()) {
            // Worked case: a code hashing to 3121 that equals the decrypted literal returns 2 when
            // engineType is 0 and 3 otherwise. If the hash matches but the string does not, the if
            // fails, the when ends, and the default below applies.
            3121 -> if (code == fog.decrypt(byteArrayOf(83, 120), byteArrayOf(50, 10, 14, -103, 75, -78, -55, -58))) return engineType.let { if (it == 0) 2 else 3 }
            3141 -> if (code == fog.decrypt(byteArrayOf(-34, 79), byteArrayOf(-68, 40, 105, -40, 100, -55, -4, -79))) return engineType.let { if (it == 0) 1 else 0 }
            3166 -> if (code == fog.decrypt(byteArrayOf(23, 122), byteArrayOf(116, 27, 82, 65, 127, -97, 67, -107))) return engineType.let { if (it == 0) 2 else 1 }
            3184 -> if (code == fog.decrypt(byteArrayOf(15, -7), byteArrayOf(108, -118, -103, -43, -41, -22, 54, -102))) return engineType.let { if (it == 0) 1 else 0 }
            3197 -> if (code == fog.decrypt(byteArrayOf(-107, 12), byteArrayOf(-15, 109, 18, 88, -12, -120, -10, 79))) return engineType.let { if (it == 0) 0 else 1 }
            // This branch yields the largest values in the table: 9 for engine type 0 and 8 for
            // any other engine type.
            3201 -> if (code == fog.decrypt(byteArrayOf(-69, 49), byteArrayOf(-33, 84, -111, -82, -23, -71, -50, 3))) return engineType.let { if (it == 0) 9 else 8 }
            3239 -> if (code == fog.decrypt(byteArrayOf(-4, 78), byteArrayOf(-103, 34, -1, -67, 104, -126, -26, -88))) return engineType.let { if (it == 0) 0 else 1 }
            3241 -> if (code == fog.decrypt(byteArrayOf(6, 4), byteArrayOf(99, 106, 39, -37, 109, -88, 16, -116))) return engineType.let { if (it == 0) 4 else 1 }
            3246 -> if (code == fog.decrypt(byteArrayOf(-32, 2), byteArrayOf(-123, 113, -28, -120, -28, 26, 79, -44))) return engineType.let { if (it == 0) 0 else 4 }
            3259 -> if (code == fog.decrypt(byteArrayOf(112, -91), byteArrayOf(22, -60, -69, 10, -123, 8, 59, 51))) return engineType.let { if (it == 0) 0 else 1 }
            3267 -> if (code == fog.decrypt(byteArrayOf(-58, 33), byteArrayOf(-96, 72, -47, -14, 118, 88, 63, 88))) return engineType.let { if (it == 0) 1 else 0 }
            3276 -> if (code == fog.decrypt(byteArrayOf(72, -11), byteArrayOf(46, -121, 99, 4, 43, 112, -31, -78))) return engineType.let { if (it == 0) 3 else 8 }
            3325 -> if (code == fog.decrypt(byteArrayOf(-2, 110), byteArrayOf(-106, 11, -38, -110, 67, -88, -68, 17))) return engineType.let { if (it == 0) 1 else 0 }
            3329 -> if (code == fog.decrypt(byteArrayOf(-35, 118), byteArrayOf(-75, 31, 109, -28, -112, 74, -72, -34))) return engineType.let { if (it == 0) 2 else 3 }
            3338 -> if (code == fog.decrypt(byteArrayOf(94, 48), byteArrayOf(54, 66, -34, 27, -16, -107, 66, 50))) return engineType.let { if (it == 0) 0 else 1 }
            3341 -> if (code == fog.decrypt(byteArrayOf(36, 61), byteArrayOf(76, 72, 12, -9, 103, 3, 121, -5))) return engineType.let { if (it == 0) 0 else 1 }
            3355 -> if (code == fog.decrypt(byteArrayOf(-17, -65), byteArrayOf(-122, -37, 64, -33, 69, -5, 27, -63))) return engineType.let { if (it == 0) 1 else 0 }
            3370 -> if (code == fog.decrypt(byteArrayOf(0, -72), byteArrayOf(105, -53, 14, 31, -86, 16, 16, 99))) return engineType.let { if (it == 0) 0 else 1 }
            // Worked case: with engineType 0 a match here returns 7, and with engineType 2 it
            // returns 6, because every non-zero type shares the second value.
            3371 -> if (code == fog.decrypt(byteArrayOf(122, 97), byteArrayOf(19, 21, 83, -114, 59, 107, -101, -41))) return engineType.let { if (it == 0) 7 else 6 }
            3383 -> if (code == fog.decrypt(byteArrayOf(-68, -72), byteArrayOf(-42, -39, -50, 90, 96, -117, 65, -104))) return engineType.let { if (it == 0) 4 else 1 }
            3424 -> if (code == fog.decrypt(byteArrayOf(-55, -25), byteArrayOf(-94, -116, -115, -37, -11, -119, -79, -103))) return engineType.let { if (it == 0) 0 else 1 }
            3428 -> if (code == fog.decrypt(byteArrayOf(-45, 101), byteArrayOf(-72, 10, 29, 103, -76, 101, 96, -108))) return engineType.let { if (it == 0) 4 else 0 }
            3494 -> if (code == fog.decrypt(byteArrayOf(-23, -14), byteArrayOf(-124, -127, 53, -30, -127, 52, 102, 7))) return engineType.let { if (it == 0) 1 else 0 }
            3508 -> if (code == fog.decrypt(byteArrayOf(32, -64), byteArrayOf(78, -94, 16, 115, 107, 53, 61, 78))) return engineType.let { if (it == 0) 2 else 0 }
            3518 -> if (code == fog.decrypt(byteArrayOf(-87, 20), byteArrayOf(-57, 120, 55, 41, -99, 113, 25, 4))) return engineType.let { if (it == 0) 3 else 0 }
            3580 -> if (code == fog.decrypt(byteArrayOf(29, 49), byteArrayOf(109, 93, -122, -102, -57, -7, 65, 14))) return engineType.let { if (it == 0) 2 else 1 }
            3588 -> if (code == fog.decrypt(byteArrayOf(1, -121), byteArrayOf(113, -13, 79, -64, 55, 74, -95, -112))) return engineType.let { if (it == 0) 1 else 4 }
            3645 -> if (code == fog.decrypt(byteArrayOf(-98, -49), byteArrayOf(-20, -96, 78, -117, 52, -53, -116, -23))) return engineType.let { if (it == 0) 0 else 1 }
            3651 -> if (code == fog.decrypt(byteArrayOf(62, 120), byteArrayOf(76, 13, -108, 60, 3, -83, 39, 14))) return engineType.let { if (it == 0) 2 else 1 }
            3672 -> if (code == fog.decrypt(byteArrayOf(59, -86), byteArrayOf(72, -63, 119, -112, 90, -5, 103, -118))) return engineType.let { if (it == 0) 1 else 0 }
            3673 -> if (code == fog.decrypt(byteArrayOf(97, 29), byteArrayOf(18, 113, -78, 59, 85, -5, -47, -78))) return engineType.let { if (it == 0) 0 else 1 }
            3683 -> if (code == fog.decrypt(byteArrayOf(-51, 101), byteArrayOf(-66, 19, -80, -70, 125, -90, 18, 52))) return engineType.let { if (it == 0) 0 else 1 }
            3684 -> if (code == fog.decrypt(byteArrayOf(-50, -10), byteArrayOf(-67, -127, -92, 33, -81, 83, 61, -33))) return engineType.let { if (it == 0) 3 else 2 }
            // The two values here are not ordered the same way as in most branches: engine type 0
            // gives 7 while others give 2, so callers cannot assume the first value is the smaller
            // one.
            3693 -> if (code == fog.decrypt(byteArrayOf(-21, -87), byteArrayOf(-97, -56, 39, 15, -75, -69, 61, -42))) return engineType.let { if (it == 0) 7 else 2 }
            3697 -> if (code == fog.decrypt(byteArrayOf(109, 16), byteArrayOf(25, 117, 52, -70, -23, -105, -84, -86))) return engineType.let { if (it == 0) 1 else 0 }
            3700 -> if (code == fog.decrypt(byteArrayOf(-49, -75), byteArrayOf(-69, -35, -117, -72, -59, -116, -82, -120))) return engineType.let { if (it == 0) 2 else 1 }
            3710 -> if (code == fog.decrypt(byteArrayOf(-41, -113), byteArrayOf(-93, -3, -105, 18, 16, -68, 108, -29))) return engineType.let { if (it == 0) 1 else 0 }
            3734 -> if (code == fog.decrypt(byteArrayOf(-13, 64), byteArrayOf(-122, 43, 19, 113, -45, 12, 82, -1))) return engineType.let { if (it == 0) 1 else 0 }
            3741 -> if (code == fog.decrypt(byteArrayOf(58, -51), byteArrayOf(79, -65, 98, -1, -106, -88, -103, -25))) return engineType.let { if (it == 0) 3 else 2 }
            3749 -> if (code == fog.decrypt(byteArrayOf(85, -29), byteArrayOf(32, -103, 54, 68, -27, 98, 3, 97))) return engineType.let { if (it == 0) 0 else 1 }
            3763 -> if (code == fog.decrypt(byteArrayOf(-58, 95), byteArrayOf(-80, 54, 61, -83, 122, 121, -125, 84))) return engineType.let { if (it == 0) 0 else 1 }
            // This is the last explicit entry; adding a code needs both its exact hash as the case
            // label and a matching decryptable literal, or the new branch is never taken.
            3886 -> if (code == fog.decrypt(byteArrayOf(-94, -42), byteArrayOf(-40, -66, -83, -77, -106, -27, -78, 61))) return engineType.let { if (it == 0) 0 else 4 }
        }
        // The fallback covers three situations: no case label matches, a label matches but the
        // decrypted literal differs, or a matching branch falls out of the when. For example, an
        // unlisted code returns 0 for engine type 0 and 1 for engine type 7.
        return engineType.let { if (it == 0) 0 else 1 }
    }
}
