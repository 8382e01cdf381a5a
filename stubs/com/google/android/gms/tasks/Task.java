// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): only the members the SDK calls.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class Task<T> {

    @NonNull
    public abstract Task<T> addOnCompleteListener(@NonNull OnCompleteListener<T> listener);

    public abstract boolean isSuccessful();

    public abstract T getResult();

    @Nullable
    public abstract Exception getException();
}
