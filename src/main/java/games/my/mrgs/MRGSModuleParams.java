/*
 * The contract for per-module settings: each implementation supplies copy() to duplicate itself.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Settings of one optional module, handed to MRGService.service and copied there.
 */
public interface MRGSModuleParams {
    @NonNull
    MRGSModuleParams copy();
}
