/*
 * Stand-in for the real-time VM: the natives of ImportanceParameters (see ReleaseParametersNatives).
 */
package javax.realtime;

final class ImportanceParametersNatives {
    static void initImportanceParameters(ImportanceParameters p, int priority, int importance) {
        p._info = ReleaseParametersNatives.newHandle();
    }
}
