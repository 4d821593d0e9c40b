// Stand-in for Cloud Functions' HttpsCallableReference: call(data) sends a plain copy of the data
// (as JSON would carry it) to the function of that name in CallableFunctions and completes at
// once with its result, or fails with a FirebaseFunctionsException (INTERNAL for an unexpected
// error).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.util.CustomClassMapper;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(CallableFunctions.INSTANCE.call(name, CustomClassMapper.convertToPlainJavaTypes(data))));
        } catch (Exception e) {
            return Tasks.forException(e instanceof FirebaseFunctionsException ? e
                    : new FirebaseFunctionsException("INTERNAL: " + e, FirebaseFunctionsException.Code.INTERNAL));
        }
    }
}
