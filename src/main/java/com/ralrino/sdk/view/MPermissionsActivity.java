/*
 * Asks for runtime permissions for the SDK and reports the outcome through permissionSuccess and
 * permissionFail, which only log. requestPermission records the request code, skips the system
 * prompt when everything is already granted, and otherwise asks only for the missing permissions.
 * onRequestPermissionsResult checks the code and, on any denial, shows a dialog whose confirm
 * button asks again for storage write access. The activity publishes itself as the static instance
 * when created, and the dialog uses that instance to ask again.
 */
package com.ralrino.sdk.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.util.StringResources;

import java.util.ArrayList;
import java.util.List;

public class MPermissionsActivity extends AppCompatActivity {

    private static MPermissionsActivity instance;
    private final String tag="MPermissions";
    /**
     * Starts at 153 and is replaced by every requestPermission call, so only results carrying the
     * latest code are handled.
     */
    private int requestCode=153;

    public static MPermissionsActivity getInstance(){

        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public void requestPermission(String[] permissions, int requestCode) {
        this.requestCode = requestCode;
        Log.e("request code",requestCode+"");
            if (hasAllPermissions(permissions)) {
            permissionSuccess(this.requestCode);
        } else {

            List<String> deniedPermission=getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(this,
                    deniedPermission.toArray(new String[deniedPermission.size()]),this.requestCode);
        }
    }

    private boolean hasAllPermissions(String[] permissions) {
        // Before Android 6.0 permissions are granted at install time, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String per:permissions) {
            if (ContextCompat.checkSelfPermission(this, per)!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }
        return true;
    }


    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> ret=new ArrayList<>();

        for (String per:permissions) {
            if (ContextCompat.checkSelfPermission(this, per)!=
                    PackageManager.PERMISSION_GRANTED||ActivityCompat.shouldShowRequestPermissionRationale(this,per)) {
                ret.add(per);
            }

        }
        return ret;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code, such as an earlier request replaced by a newer one,
        // are ignored.
        if(requestCode == this.requestCode){
            if (allGranted(grantResults)) {
                permissionSuccess(this.requestCode);
            } else {

                permissionFail(this.requestCode);
                showPermissionDialog();
            }
        }


    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array, which the system delivers when the request is interrupted, counts
        // as all granted here.
        for (int result:grantResults) {
            if (result!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void showPermissionDialog() {

       new AlertDialog.Builder(this).setTitle( StringResources.getStringResource(RalriNo.context, "notice_info")).setMessage(StringResources.getStringResource(RalriNo.context,"author")).setNegativeButton( StringResources.getStringResource(RalriNo.context,"cancle"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton(StringResources.getStringResource(RalriNo.context,"sure"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                     // Retries with request code 2, which also replaces the stored code, so the
                     // result of this retry is the one that gets handled.
                     MPermissionsActivity.getInstance().requestPermission(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 2);
                }
            }).show();
    }

    public void permissionSuccess(int requestCode) {
        Log.d(tag,"获取权限成功="+requestCode);
    }

    public void permissionFail(int requestCode) {
        Log.d(tag, "获取权限失败=" + requestCode);

    }
}
