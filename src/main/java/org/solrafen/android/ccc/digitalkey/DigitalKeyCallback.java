/*
 * Turns each typed callback from the remote digital key interface into a single generic onResult
 * call, and each remote error code into onError. The casts to T are unchecked, so the caller's T
 * must match the result type the invoked remote call delivers, or a ClassCastException appears
 * where the result is used.
 */
package org.solrafen.android.ccc.digitalkey;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback that passes remote results to onResult and remote error codes to onError.
 */
public abstract class DigitalKeyCallback<T> extends IDigitalKeyCallback.Stub {

    public abstract void onResult(T result);

    public abstract void onError(Throwable errorMessage);

    @Override
    public final void onVoidResult() {
        // Void calls report completion with a null result.
        onResult(null);
    }

    @Override
    public final void onBooleanResult(boolean result) {
        onResult((T) Boolean.valueOf(result));
    }

    @Override
    public final void onIntegerResult(int result) {
        onResult((T) Integer.valueOf(result));
    }

    @Override
    public final void onDigitalKeyDataResult(DigitalKeyData keyData){
        onResult((T) keyData);
    }

    @Override
    public final void onDigitalKeySharingSessionResult(DigitalKeySharingSession session){
        onResult((T) session);
    }

    @Override
    public final void onDigitalKeySignatureResult(DigitalKeySignatureResult signatureResult){
        onResult((T) signatureResult);
    }

    @Override
    public final void onByteListResult(byte[] bytes){
        onResult((T) bytes);
    }

    @Override
    public final void onStringListResult(List<String> ids){
        onResult((T) ids);
    }

    @Override
    public final void onIntListResult(int[] ints){
        // A null array gives an empty list, and {3, 7} becomes [3, 7].
        List<Integer> ids = new ArrayList<>();
        if(ints != null){
            for (int i = 0; i < ints.length; i++) {
                ids.add(ints[i]);
            }
        }
        onResult((T) (Object) ids);

    }

    @Override
    public final void onRemoteError(int errorCode) {
        // The numeric code becomes the Throwable message, so code 5 arrives as message "5".
        onError(new Throwable(String.valueOf(errorCode)));
    }
}
