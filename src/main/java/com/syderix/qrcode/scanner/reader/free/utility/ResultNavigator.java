/*
 * Opens ResultActivity and passes a scan's details as string extras in one Bundle.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syderix.qrcode.scanner.reader.free.activity.ResultActivity;

public class ResultNavigator {
    private static ResultNavigator instance;

    /**
     * Lazily created on the first call, and later calls return the same object. The class keeps no
     * other state.
     */
    public static ResultNavigator getInstance() {
        if (instance == null) {
            instance = new ResultNavigator();
        }
        return instance;
    }

    public void openResult(Activity activity, String currentId, String currentType, String resultStr, String imageFile, String isStoreImage, String currentColor) {
        Intent intent = new Intent(activity, ResultActivity.class);
        Bundle bundle = new Bundle();
        // Every key ends in an underscore, so code reading these extras must use exactly these
        // names. Null arguments are stored as null values.
        bundle.putString("currentID_", currentId);
        bundle.putString("currentType_", currentType);
        bundle.putString("resultStr_", resultStr);
        bundle.putString("imageFile_", imageFile);
        bundle.putString("isStoreImage_", isStoreImage);
        bundle.putString("currentColor_", currentColor);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
