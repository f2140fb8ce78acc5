/*
 * Stand-in for the real-time VM: the natives of SporadicParameters (see ReleaseParametersNatives).
 * A behaviour other than the four the class names is refused.
 */
package javax.realtime;

final class SporadicParametersNatives {
    static void registerNatives() {
    }

    static void initSporadicParameters(SporadicParameters p) {
        p._info = ReleaseParametersNatives.newHandle();
    }

    static void setMinimumInterarrival0(SporadicParameters p, long m, int n) {
    }

    static void setMitViolationBehavior0(SporadicParameters p, String s) {
        if (!s.equals(SporadicParameters.mitViolationExcept) && !s.equals(SporadicParameters.mitViolationIgnore)
            && !s.equals(SporadicParameters.mitViolationSave) && !s.equals(SporadicParameters.mitViolationReplace))
            throw new IllegalArgumentException(s);
    }
}
