/*
 * Decides on an update by comparing a server version number, given as a decimal string, with the
 * installed versionCode from PackageManager. callUpdateService runs checkUpdate. When the server
 * number is larger, it shows a toast and starts a download-and-install service by implicit intent,
 * passing versionURL as the down_url extra. getVersionInfo only prints the response of a fixed
 * HTTP request.
 */
package com.raldavik.util.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.raldavik.R;

public class VersionUtils {
    Context context;
    String newVesion;

    String versionURL;

    public VersionUtils(Context context, String newVesion, String versionURL) {
        this.context = context;
        this.newVesion = newVesion;
        // A null versionURL falls back to the app_url string resource.
        this.versionURL = versionURL != null ? versionURL : context.getResources().getString(R.string.app_url);

        System.out.println("newVesion:" + newVesion);
        System.out.println("versionURL:" + versionURL);

    }

    public void getVersionInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The request uses neither versionURL nor the fields; AsyncHttpClient calls onSuccess
        // later, and the response is only printed.
        client.get("http://update.example/softupdate.asp?versionUpde=true&platform=android", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                System.out.println(response);
            }
        });


    }

    // 获取版本号
    public int getVersionCode() {
        PackageManager manager = context.getPackageManager();

        {
            String packageName = context.getPackageName();
            int versionCode = 0;
            try {
                // If the package can't be found, the stack trace is printed and 0 is returned, so
                // any positive server version then counts as newer.
                versionCode = manager.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            System.out.println("当前程序版本：" + versionCode);
            return versionCode;
        }
    }


    // 判断是否更新
    public boolean checkUpdate() {
        // parseInt throws NumberFormatException when newVesion is null or not a decimal integer;
        // equal versions return false.
        if (Integer.parseInt(newVesion) > getVersionCode())
        {
            System.out.println("服务器程序版本：" + newVesion);
            return true;
        }
        return false;
    }

    public boolean callUpdateService() {
        if (checkUpdate()) {
            Toast.makeText(context, "有最新版本，程序马上更新", Toast.LENGTH_LONG).show();
            Intent intent = new Intent("com.yeung.silentinstall.DownAndInstallService");
            intent.putExtra("down_url", versionURL);
            context.startService(intent);
            System.out.println("callUpdateService有最新版本，程序马上更新");
            return true;
        } else return false;
    }
}
