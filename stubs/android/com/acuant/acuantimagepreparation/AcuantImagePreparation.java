// Stands in for Acuant's image preparation (Acuant SDK, not served): crop and quality scores need an SDK set
// up with accepted credentials, which the stand-in's initializer never gives, so it answers with the
// not-initialised error.
package com.acuant.acuantimagepreparation;

import android.content.Context;
import com.acuant.acuantcommon.model.Error;
import com.acuant.acuantimagepreparation.model.AcuantImage;

public final class AcuantImagePreparation {

    public interface EvaluateImageListener {
        void onSuccess(AcuantImage image);

        void onError(Error error);
    }

    private AcuantImagePreparation() {
    }

    public static void evaluateImage(Context context, String imageUrl, EvaluateImageListener listener) {
        // Context and imageUrl go unread here, while Acuant's evaluation loads and scores that
        // image.
        listener.onError(new Error(Error.ERROR_NOT_INITIALIZED, "Acuant SDK is not initialized"));
    }
}
