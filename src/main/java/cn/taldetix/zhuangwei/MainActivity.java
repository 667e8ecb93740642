/*
 * Runs the admin login screen and the app's self-update. On start it fills in the saved name and
 * password and probes the version endpoint, which both sets the network banner and, when the
 * server's version code is above the build's, opens a forced-update dialog that blocks login.
 * doLogin posts the credentials, holds the result until at least 900 ms have passed, turns away
 * non-admin accounts, and otherwise stores the token and opens the area screen that fits the
 * account. openDownload streams the APK on a worker thread with a progress dialog and then calls
 * installApk, which may first send the user to the install-permission settings; onResume resumes
 * that install.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private EditText etName, etPwd;
    private Button btnLogin;
    private ProgressBar progress;
    private TextView tvMsg;

    private boolean updateRequired = false;   // 版本检测后置位;true 则阻止登录
    /**
     * Set only after a download that finished without error; onResume uses it to retry the install
     * once permission is granted.
     */
    private File apkFile = null;
    /**
     * Guards against a second concurrent download; it is set before the worker starts and cleared
     * on the UI thread whichever way the download ends.
     */
    private boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etName = findViewById(R.id.etName);
        etPwd = findViewById(R.id.etPwd);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);
        tvMsg = findViewById(R.id.tvMsg);

        ((TextView)findViewById(R.id.tvVersion)).setText("版本 1.0.25");
        // These views are filled only when the layout has them, so a layout without them does not
        // crash here.
        TextView tvBrand = findViewById(R.id.tvBrand); if(tvBrand!=null) tvBrand.setText("装维管理端");
        TextView tvSlogan = findViewById(R.id.tvSlogan); if(tvSlogan!=null) tvSlogan.setText("岳池装维 · 管理专用");

        // The same "login" preferences are written by doLogin, which also removes the saved
        // password when a login is rejected.
        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        String savedName = sp.getString("name",""), savedPwd = sp.getString("pwd","");
        if(!savedName.isEmpty()) etName.setText(savedName);
        if(!savedPwd.isEmpty()) etPwd.setText(savedPwd);

        // 版本更新发现时, 登录页自动弹出下载安装
        if(getIntent().getBooleanExtra("auto_update", false)){
            // Only when opened with auto_update, which the tabs screen sends: the version is
            // checked again and the download starts at once, without the forced dialog; any error
            // is silently ignored.
            Api.get("/api/app_version?app=admin", new Api.Callback(){
                public void onResult(JSONObject d, Exception e){
                    // A missing code defaults to 0, so an incomplete reply never starts an update.
                    if(d!=null && d.optBoolean("ok") && d.optInt("code",0) > BuildConfig.VERSION_CODE){
                        openDownload();
                    }
                }
            });
        }

        // The keyboard's Done action on the password field submits exactly like the button.
        etPwd.setOnEditorActionListener((v,id,ev)->{ if(id==EditorInfo.IME_ACTION_DONE){ doLogin(); return true;} return false; });
        btnLogin.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ doLogin(); } });

        // 网络状态自检
        final LinearLayout netTip = findViewById(R.id.netTip);
        final TextView tvNet = findViewById(R.id.tvNet);
        // The version call doubles as a connectivity probe: only a reply with ok set counts as
        // connected, while an exception, a null body or ok=false all show the offline tip.
        Api.get("/api/app_version?app=admin", new Api.Callback(){
            public void onResult(JSONObject d, Exception e){
                if(e==null && d!=null && d.optBoolean("ok")){
                    netTip.setBackgroundColor(0x1A2E9E5C); tvNet.setTextColor(0xFF2E7D32); tvNet.setText("● 网络正常 · 已连接平台服务");
                    // A newer server build makes the update mandatory, and showForcedUpdate sets
                    // updateRequired.
                    if(d.optInt("code",0) > BuildConfig.VERSION_CODE){ showForcedUpdate(d.optString("name",""), d.optString("note","")); }
                } else {
                    netTip.setBackgroundColor(0x1AF5A623); tvNet.setTextColor(0xFFB8860B); tvNet.setText("● 无法连接平台服务器，请检查网络后重试");
                }
            }
        });
    }

    private void doLogin(){
        // updateRequired is never cleared in this class, so once it is set, login stays blocked
        // for the life of this screen.
        if(updateRequired){ Toast.makeText(this, "请先更新到最新版本后再登录", Toast.LENGTH_SHORT).show(); return; }
        final String name = etName.getText().toString().trim();
        final String pwd = etPwd.getText().toString().trim();
        // Input is trimmed, so whitespace-only fields count as empty, and the trimmed values are
        // what get sent and saved.
        if(name.isEmpty() || pwd.isEmpty()){ tvMsg.setVisibility(View.VISIBLE); tvMsg.setText("请输入姓名/手机号和密码"); return; }
        tvMsg.setVisibility(View.GONE);
        // The button stays disabled until the delayed handler below runs, which stops duplicate
        // submissions.
        btnLogin.setEnabled(false); btnLogin.setText("正在连接服务器…");
        progress.setVisibility(View.VISIBLE);
        findViewById(R.id.tvLoading).setVisibility(View.VISIBLE);
        final long t0=System.currentTimeMillis();
        JSONObject b=new JSONObject();
        // The catch only satisfies JSONException; with literal keys these puts do not fail.
        try{b.put("name",name);b.put("password",pwd);}catch(Exception e){}
        Api.post("/api/unified_login", b, new Api.Callback(){
            public void onResult(final JSONObject d, final Exception e){
                // Holds the spinner for at least 900 ms: a reply after 300 ms waits 600 ms, and a
                // reply after 1200 ms gives 900 − 1200 = −300, clamped to 0.
                long wait=Math.max(0, 900-(System.currentTimeMillis()-t0));
                // Posting to the main looper makes all the UI updates below run on the main
                // thread, whatever thread the callback came on.
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(()->{
                    btnLogin.setEnabled(true); btnLogin.setText("登 录");
                    progress.setVisibility(View.GONE);
                    findViewById(R.id.tvLoading).setVisibility(View.GONE);
                    // An exception takes precedence, so no body is examined when the request
                    // failed.
                    if(e!=null){ tvMsg.setVisibility(View.VISIBLE); tvMsg.setText("网络连接失败，请检查网络后重试"); return; }
                    if(d!=null && d.optBoolean("ok")){
                        String tk=d.optString("token","");
                        // 装维账号一律拦截 (admin=false), 站内提示
                        if(!d.optBoolean("admin")){
                            getSharedPreferences("login",MODE_PRIVATE).edit().remove("pwd").apply();
                            tvMsg.setVisibility(View.VISIBLE);
                            tvMsg.setText("该账号是装维账号，请使用「装维工作平台」APP登录");
                            return;
                        }
                        ZWData.clear(); ZWData.token=tk;
                        // An empty restricted_area means the account is not limited to an area;
                        // that choice selects the next screen below.
                        ZWData.restrictedArea=d.optString("restricted_area","");
                        getSharedPreferences("login",MODE_PRIVATE).edit()
                            .putString("name",name).putString("pwd",pwd).putString("token",tk).apply();
                        // 限定区域账号直接进入限定区域主页
                        if(!ZWData.restrictedArea.isEmpty()){
                            Intent i=new Intent(MainActivity.this, AreaHubActivity.class);
                            i.putExtra("area", ZWData.restrictedArea); i.putExtra("restricted", true);
                            i.putExtra("token", tk); i.putExtra("login_name", name);
                            startActivity(i);
                        } else {
                            Intent i=new Intent(MainActivity.this, AreaPickActivity.class);
                            i.putExtra("token", tk); i.putExtra("login_name", name);
                            startActivity(i);
                        }
                        // Finishing removes the login screen from the back stack after either
                        // route.
                        finish();
                    } else {
                        // The server's msg is shown when there is one; with no body or no msg the
                        // text falls back to "登录失败".
                        tvMsg.setVisibility(View.VISIBLE); tvMsg.setText(d!=null?d.optString("msg","登录失败"):"登录失败");
                        // A message containing "密码" clears the saved password, so a wrong one is
                        // not filled in again on the next launch.
                        if(d!=null && d.optString("msg","").contains("密码")){
                            getSharedPreferences("login",MODE_PRIVATE).edit().remove("pwd").apply();
                        }
                    }
                }, wait);
            }
        });
    }

    // 强制更新弹窗
    private void showForcedUpdate(String ver, String note){
        // Set before the dialog appears; the dialog cannot be cancelled, and its only button leads
        // to the download.
        updateRequired = true;
        // When a release note is present, it goes first with a blank line before the fixed notice.
        String msg = (note!=null&&!note.isEmpty()? note+"\n\n":"") + "检测到新版本 v"+ver+"，本次为强制更新，请下载安装最新版本后再使用。";
        new AlertDialog.Builder(this).setTitle("需要更新").setMessage(msg)
            .setPositiveButton("立即更新", (d,w)-> openDownload())
            .setCancelable(false).show();
    }

    // 更新弹窗内载入下载 (监听进度, 显示百分比)
    private void openDownload(){
        if(downloading){ Toast.makeText(this,"正在下载中，请稍候...",Toast.LENGTH_SHORT).show(); return; }
        // The app's external download folder is used, falling back to internal files when external
        // storage is unavailable.
        File ext = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        final File dir = ext==null ? getFilesDir() : ext;
        final File target = new File(dir, "zhuangwei_update.apk");
        // An older or partial file with the same name is removed so it cannot be installed by
        // mistake.
        if(target.exists()) target.delete();
        final ProgressBar bar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL); box.setPadding(20,10,20,10);
        final TextView tip = new TextView(this); tip.setText("正在下载新版本 0%"); tip.setGravity(Gravity.CENTER); tip.setTextSize(14); tip.setPadding(0,0,0,10);
        box.addView(tip); box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not cancellable, so the user cannot leave this dialog while the worker is still writing
        // the file.
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("下载更新").setView(box).setCancelable(false).show();
        downloading = true;
        new Thread(new Runnable(){ public void run(){
            Exception err=null; java.net.HttpURLConnection c=null; java.io.InputStream in=null; FileOutputStream out=null;
            try{
                // The file name has non-ASCII characters, so it is URL-encoded before being
                // appended to the Api.download base.
                String u = Api.download + "/static/download/" + java.net.URLEncoder.encode("装维管理端.apk","UTF-8");
                c = (java.net.HttpURLConnection)new java.net.URL(u).openConnection();
                // Connecting may take up to 15 s; each read then waits up to 60 s.
                c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                if(code!=java.net.HttpURLConnection.HTTP_OK) throw new Exception("下载失败("+code+")");
                // This is −1 when the server sends no length, and both the progress display and
                // the completeness check are then skipped.
                int total = c.getContentLength();
                in = c.getInputStream();
                out = new FileOutputStream(target);
                byte[] b = new byte[16384]; int n; long done=0; int last=-1;
                while((n=in.read(b))!=-1){ out.write(b,0,n); done+=n;
                    // done is a long, so done*100 cannot overflow; for example, with a total of
                    // 2,000,000, after 16,384 bytes pct=0. A UI update is posted only when the
                    // percentage changes, so at most 101 are posted.
                    if(total>0){ final int pct=(int)(done*100/total); if(pct!=last){ last=pct; runOnUiThread(new Runnable(){public void run(){ bar.setProgress(pct); tip.setText("正在下载新版本 "+pct+"%"); }}); } }
                }
                out.flush(); out.close(); in.close(); c.disconnect();
                // A body shorter than the declared length throws here, and the catch deletes the
                // truncated file.
                if(total>0 && done!=total) throw new Exception("下载不完整，请重试");
            } catch(Exception ex){ err=ex;
                // Closed here too, so a failed download leaves no open file, stream or connection.
                try{ if(out!=null) out.close(); if(in!=null) in.close(); }catch(Exception ignored){}
                if(c!=null) c.disconnect();
                // Any failure deletes the file, so apkFile only ever points to a complete
                // download.
                target.delete(); }
            final Exception fe = err;
            runOnUiThread(new Runnable(){ public void run(){
                // Both outcomes reset the flag and close the progress dialog; the toast wording
                // asks the user to tap the update button again.
                downloading=false; dlg.dismiss();
                if(fe!=null) Toast.makeText(MainActivity.this,"下载失败："+fe.getMessage()+"\n可稍后重新点“立即更新”",Toast.LENGTH_LONG).show();
                else { apkFile = target; installApk(target); }
            }});
        }},"apk-download").start();
    }

    private void installApk(File apk) {
        // The file may have been removed since the download, for example when onResume calls this
        // later.
        if (apk == null || !apk.exists()) { Toast.makeText(this, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show(); return; }
        // Without install permission, a dialog is shown and the method returns; onResume calls it
        // again when the user comes back with the permission granted.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle("允许安装应用")
                .setMessage("安装更新需要开启“允许安装未知应用”权限。\n\n请在新页面找到【装维平台】并允许，返回后自动继续安装。\n华为手机：设置 > 安全 > 更多安全设置 > 安装外部来源应用（或关闭“增强防护”）")
                .setPositiveButton("去开启", (d,w)->{
                    // The settings page for this package is tried first, then the general page,
                    // and a toast is shown if neither can be opened.
                    try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName()))); }
                    catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)); } catch (Exception e2) {
                        Toast.makeText(this, "请到 设置 > 安全 中允许本应用安装未知应用", Toast.LENGTH_LONG).show(); } }
                })
                .setCancelable(false).show();
            return;
        }
        // The authority is the package name plus ".fileprovider" and has to match the app's
        // provider declaration; the read grant lets the installer open the content URI.
        try { Uri uri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri, "application/vnd.android.package-archive"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);
        } catch (Exception e) { Toast.makeText(this, "无法自动安装，请在弹出的安装确认页点击“继续安装”", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onResume(){
        // The install prompt runs on every resume while a downloaded file exists, permission is
        // granted and no download is in progress.
        super.onResume();
        // 开启未知来源权限后自动继续安装
        if(apkFile!=null && apkFile.exists() && getPackageManager().canRequestPackageInstalls() && !downloading) installApk(apkFile);
    }
}
