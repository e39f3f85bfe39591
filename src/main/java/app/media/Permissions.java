package app.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions
{
    /**
     * Fine location is grouped with phone state and phone number so they can be requested
     * together.
     */
    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,           // 폰 정보를 얻어오기 위해서 필요
            Manifest.permission.READ_PHONE_NUMBERS,         // 폰 번호 읽기
    };
    /**
     * Android grants a runtime request only for permissions also declared in the manifest.
     */
    public static final String[] mainPermissions = {
            Manifest.permission.READ_CONTACTS,              // 주소록 확인
            Manifest.permission.CAMERA,                     // 카메라 사용
            Manifest.permission.WRITE_EXTERNAL_STORAGE,     // 외부 저장소에 쓰기
            Manifest.permission.READ_PHONE_STATE,           // 폰 사용
            Manifest.permission.READ_PHONE_NUMBERS,         // 폰 번호 읽기
    };
    // 카메라 접근을 위한 권한
    public static final String[] cameraPermissions = {
            Manifest.permission.CAMERA                      // 카메라 사용
    };
    // 주소록 접근을 위한 권한
    public static final String[] contactPermissions = {
            Manifest.permission.READ_CONTACTS               // 주소록 확인
    };
    // 위치정보 접근을 위한 권한
    public static final String[] coarseLocationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    // 로컬 디스크 사용을 위한 권한
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,     // 외부 저장소에 읽기
            Manifest.permission.WRITE_EXTERNAL_STORAGE     // 외부 저장소에 쓰기
    };
    // 계정 정보 접근을 위한 권한
    public static final String[] accountPermissions = {
            Manifest.permission.GET_ACCOUNTS              // 계정 정보 가져오기
    };
    // 지정한 권한이 허용되어 있으면 true 리턴
    public static boolean hasPermission(Context context, String permission) {
        // This only reads the current grant state and never prompts the user.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Each helper checks one permission, not the matching array.
     */
    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }
    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasPhoneNumbersPermission(Context context){
        return hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS);
    }
}
