/*
 * An activity result contract that asks for several runtime permissions and returns a map from
 * each permission name to whether it was granted. Its input is a String array. createIntent packs
 * the names into the request-permissions intent. getSynchronousResult lets the launch be skipped
 * when everything is already granted. Otherwise parseResult rebuilds the map from the names and
 * grant codes carried in the result intent.
 */
package permissions;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;

public final class RequestMultiplePermissions extends ActivityResultContract {

    @Override
    public Intent createIntent(Context context, Object obj) {
        String[] input = (String[]) obj;
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }

    // Answers right away only when every requested permission is already granted.
    @Override
    public SynchronousResult getSynchronousResult(Context context, Object obj) {
        String[] input = (String[]) obj;
        // Null or empty input resolves at once with an empty map, and nothing is launched.
        if (input != null && input.length != 0) {
            SimpleArrayMap<String, Boolean> grantedPermissionsMap = new ArrayMap<>();
            boolean allPermissionsGranted = true;
            for (String permission : input) {
                // 0 is PackageManager.PERMISSION_GRANTED.
                boolean isGranted = ContextCompat.checkSelfPermission(context, permission) == 0;
                grantedPermissionsMap.put(permission, isGranted);
                if (!isGranted) {
                    allPermissionsGranted = false;
                }
            }
            // Returning null means there is no immediate result, so the intent is launched; the
            // partial map built here is dropped in that case.
            return allPermissionsGranted ? new SynchronousResult<>(grantedPermissionsMap) : null;
        }
        return new SynchronousResult<>(Collections.emptyMap());
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK; any other code, or a null intent, gives an empty map.
        if (resultCode == -1 && intent != null) {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (grantResults != null && permissions != null) {
                HashMap<String, Boolean> grantedPermissionsMap = new HashMap<>();
                int length = permissions.length;
                for (int i = 0; i < length; i++) {
                    // grantResults runs in step with permissions, so entry i holds the result for
                    // name i, and 0 means granted.
                    grantedPermissionsMap.put(permissions[i], grantResults[i] == 0);
                }
                return grantedPermissionsMap;
            }
        }
        return Collections.emptyMap();
    }
}
