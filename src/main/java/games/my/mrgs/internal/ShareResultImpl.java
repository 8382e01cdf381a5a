/*
 * Immutable result of a share action, holding its status and the chosen target, which may be null;
 * toString prints both.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSShareResult;

public final class ShareResultImpl implements MRGSShareResult {

    @NonNull
    private final MRGSShareResult.Status status;
    /**
     * Not marked NonNull, so it may be null; toString then prints 'null'.
     */
    private final String chosenTarget;

    public ShareResultImpl(@NonNull MRGSShareResult.Status status, String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @NonNull
    @Override
    public MRGSShareResult.Status getStatus() {
        return status;
    }

    @Override
    public String getChosenTarget() {
        return chosenTarget;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSShareResult{" +
                "status=" + status +
                ", chosenTarget='" + chosenTarget + '\'' +
                '}';
    }
}
