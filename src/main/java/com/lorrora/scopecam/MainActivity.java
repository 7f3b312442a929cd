/*
 * Hosts a single-page web app bundled in the APK inside a locked-down WebView and gives it a small
 * native bridge. Page requests are answered from the app's assets or with an empty 404. Navigation
 * stays inside the bundled pages, and a few user-tapped HTTPS links go to an external browser.
 * Camera and microphone requests, file choosing and video capture are forwarded to Android, with
 * one pending request of each kind held in a field until its result arrives. The Downloads bridge
 * writes validated images to a cache folder for sharing and streams large files into the shared
 * Downloads collection.
 */
package com.lorrora.scopecam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ROOT = "https://" + HOST + "/assets/web/";
    private static final int FILE_REQUEST = 10, CAPTURE_REQUEST = 11, PERMISSION_REQUEST = 12;
    private WebView web; private ValueCallback<Uri[]> fileCallback; private PermissionRequest pendingPermission;
    private final Downloads downloads = new Downloads();

    /**
     * Port -1 means the URI names no port, so the default HTTPS port and an explicit 443 are both
     * accepted as the bundled-asset origin.
     */
    private static boolean local(Uri u) { return u != null && "https".equals(u.getScheme()) && HOST.equals(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443); }
    /**
     * Requires an exact host and path match, with trailing-slash variants listed where accepted,
     * so query-only or deeper paths on the same hosts fail.
     */
    private static boolean officialChannel(Uri u) { if (u == null || !"https".equals(u.getScheme()) || !(u.getPort()==-1||u.getPort()==443)) return false; String h=u.getHost(), p=u.getPath(); return ("www.mercadolibre.com.mx".equals(h)&&"/tienda/taller-ejemplo".equals(p))||("www.instagram.com".equals(h)&&("/taller.ejemplo/".equals(p)||"/taller.ejemplo".equals(p)))||("www.youtube.com".equals(h)&&("/@TallerEjemplo".equals(p)||"/@TallerEjemplo/".equals(p))); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Maps "/assets/" on HOST to the APK assets folder, so ROOT+"index.html" is read from
        // assets/web/index.html.
        var assets = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web = new WebView(this); web.setBackgroundColor(Color.rgb(16,16,16));
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setMediaPlaybackRequiresUserGesture(true);
        // Exposes Downloads to page scripts as window.ScopeCamAndroid; bridge calls arrive on a
        // WebView background thread, hence the runOnUiThread and synchronized use below.
        web.addJavascriptInterface(downloads, "ScopeCamAndroid");
        web.setWebViewClient(new WebViewClient(){
            // Every request the asset loader does not serve, including any non-HOST URL, gets an
            // empty 404, so the page cannot fetch from the network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){ Uri u=request.getUrl(); if(local(u)){ WebResourceResponse r=assets.shouldInterceptRequest(u); if(r!=null) return r; } return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
            // Only bundled pages load in the WebView; approved external links open in a browser on user tap.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ Uri u=request.getUrl(); if(local(u)&&u.getPath()!=null&&u.getPath().startsWith("/assets/web/")) return false; if(request.isForMainFrame()&&request.hasGesture()&&"https".equals(u.getScheme())&&("www.taller.example".equals(u.getHost())||"taller.example".equals(u.getHost())||officialChannel(u)))
                try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){toast("No se encontró un navegador.");}
                // Reached both after a browser hand-off and for every other URL, so neither kind
                // loads in the WebView; a failed hand-off just shows a toast.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // The back-key cancel listener also calls cancel(), so the page's confirm() gets an
            // answer on every way the dialog closes.
            @Override public boolean onJsConfirm(WebView view,String url,String message,JsResult result){ new AlertDialog.Builder(MainActivity.this,android.R.style.Theme_Material_Dialog_Alert).setTitle("ScopeCam").setMessage(message).setPositiveButton("Continuar",(d,w)->result.confirm()).setNegativeButton("Cancelar",(d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show(); return true; }
            // Runs on the UI thread. A request that is not from the bundled origin, arrives while
            // another is pending, or names any resource besides video or audio capture is denied
            // outright. Video maps to CAMERA and audio to RECORD_AUDIO; if all are already held
            // the request is granted at once, otherwise it is parked until the runtime dialog
            // returns.
            @Override public void onPermissionRequest(PermissionRequest request){ runOnUiThread(()->{ if(!local(request.getOrigin())||pendingPermission!=null){request.deny();return;} List<String> list=new ArrayList<>(); for(String r:request.getResources()){ if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r))list.add(Manifest.permission.CAMERA); else if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))list.add(Manifest.permission.RECORD_AUDIO); else{request.deny();return;} } List<String> missing=new ArrayList<>(); for(String p:list) if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED) missing.add(p); if(missing.isEmpty()) request.grant(request.getResources()); else{pendingPermission=request; requestPermissions(missing.toArray(new String[0]),PERMISSION_REQUEST);} }); }
            // Drops the parked request only if it is the one being cancelled, so a late result is
            // not applied to a stale request.
            @Override public void onPermissionRequestCanceled(PermissionRequest request){ if(pendingPermission==request) pendingPermission=null; }
            // Any earlier callback is answered with null first, because an unanswered callback
            // blocks later choosers. With capture enabled and a video accept type, the camera
            // intent is tried first and falls back to the picker if no app handles it. Returns
            // true in every case; on failure the callback gets null.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){ if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=callback; try{ boolean video=Arrays.stream(params.getAcceptTypes()).anyMatch(t->t.startsWith("video/")); if(params.isCaptureEnabled()&&video){ try{startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE),CAPTURE_REQUEST); return true;}catch(Exception ignored){} } Intent i=params.createIntent(); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i,FILE_REQUEST); }catch(Exception e){fileCallback=null;callback.onReceiveValue(null);toast("No se pudo abrir el selector de archivos.");} return true; }
        });
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(16,16,16)); root.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Pads the root by system-bar insets so page content is not drawn under them; API 30+ also
        // includes the display cutout, older versions use system-window insets.
        root.setOnApplyWindowInsetsListener((v,i)-> { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ Insets in=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(in.left,in.top,in.right,in.bottom); } else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom()); return i; });
        setContentView(root); root.requestApplyInsets(); web.loadUrl(ROOT+"index.html");
    }
    /**
     * Grants only when results is non-empty and every entry is granted; an empty array, as when
     * the dialog is interrupted, denies the parked request.
     */
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] results){super.onRequestPermissionsResult(code,perms,results); if(code==PERMISSION_REQUEST&&pendingPermission!=null){var r=pendingPermission;pendingPermission=null;boolean ok=results.length>0;for(int x:results)ok&=x==PackageManager.PERMISSION_GRANTED;if(ok)r.grant(r.getResources());else r.deny();}}
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data); if((code!=FILE_REQUEST&&code!=CAPTURE_REQUEST)||fileCallback==null)return; var cb=fileCallback;fileCallback=null; Uri[] values=null; if(result==RESULT_OK&&code==CAPTURE_REQUEST&&data!=null&&data.getData()!=null)values=new Uri[]{data.getData()}; else if(code==FILE_REQUEST)values=WebChromeClient.FileChooserParams.parseResult(result,data); if(values!=null)for(Uri u:values)if(u==null||!"content".equals(u.getScheme())){values=null;break;} cb.onReceiveValue(values); if(result==RESULT_OK&&values==null)toast("No se recibió un archivo compatible.");}
    /**
     * The page decides: evaluateJavascript yields the JSON text "true" only when scopeNativeBack
     * exists and returns true, and only then does the activity finish.
     */
    @Override public void onBackPressed(){ if(web!=null)web.evaluateJavascript("typeof scopeNativeBack==='function' && scopeNativeBack()",r->{if("true".equals(r))finish();});}
    /**
     * When the page has an open camera stream, an active recording is stopped through its record
     * button, otherwise the camera is closed.
     */
    @Override protected void onStop(){super.onStop(); if(web!=null)web.evaluateJavascript("if(typeof camStream!=='undefined'&&camStream){if(camRecorder&&camRecorder.state==='recording')document.getElementById('recordBtn').click();else closeCamera();}",null);}
    /**
     * Pending callbacks are answered before teardown, and a half-written download is deleted by
     * abort().
     */
    @Override protected void onDestroy(){ if(pendingPermission!=null){pendingPermission.deny();pendingPermission=null;} if(fileCallback!=null){fileCallback.onReceiveValue(null);fileCallback=null;} downloads.abort(); if(web!=null){web.removeJavascriptInterface("ScopeCamAndroid");web.destroy();web=null;} super.onDestroy(); }
    /**
     * Posted to the UI thread because bridge methods call it from a background thread.
     */
    private void toast(String s){runOnUiThread(()->Toast.makeText(this,s,Toast.LENGTH_LONG).show());}

    /**
     * Native bridge for page scripts: three share calls that return false on any rejected input,
     * and a download session held in the fields below.
     */
    public final class Downloads {
        /**
         * A non-null output marks an open download session; written counts decoded bytes against
         * the expected total.
         */
        private Uri target; private OutputStream output; private long written,expected;
        /**
         * Caps input at 6,500,000 Base64 characters and 4,800,000 decoded bytes, e.g. 4,800,000
         * bytes encode to 6,400,000 characters. Leading bytes must match a PNG or JPEG header.
         * Files older than a day are removed from the cache folder before each new one is written,
         * and the file is returned as a FileProvider URI.
         */
        private Uri temporaryAttachment(String encoded,boolean png,String prefix)throws Exception{ if(encoded==null||encoded.length()>6_500_000) throw new IllegalArgumentException(); byte[]d=Base64.decode(encoded,Base64.DEFAULT); if(d.length<12||d.length>4_800_000)throw new IllegalArgumentException(); if(png){byte[]h={(byte)0x89,'P','N','G',13,10,26,10};for(int i=0;i<h.length;i++)if(d[i]!=h[i])throw new IllegalArgumentException();}else if((d[0]&255)!=255||(d[1]&255)!=216||(d[2]&255)!=255)throw new IllegalArgumentException(); File dir=new File(getCacheDir(),"community_share"); if(!dir.isDirectory()&&!dir.mkdirs())throw new IllegalStateException(); File[] old=dir.listFiles(); long limit=System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS; if(old!=null)for(File f:old)if(f.lastModified()<limit)f.delete(); File out=File.createTempFile(prefix,png?".png":".jpg",dir); try(FileOutputStream f=new FileOutputStream(out)){f.write(d);} return FileProvider.getUriForFile(MainActivity.this,getPackageName()+".communityfiles",out); }
        /**
         * The URI goes in both EXTRA_STREAM and ClipData with the read-grant flag so the chosen
         * app can open the FileProvider URI; the chooser starts on the UI thread.
         */
        private void openChooser(Intent send,Uri uri,String title){send.putExtra(Intent.EXTRA_STREAM,uri); send.setClipData(ClipData.newRawUri("Archivo",uri)); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); runOnUiThread(()->{try{startActivity(Intent.createChooser(send,title));}catch(Exception e){toast("No se encontró una aplicación compatible. Usa la opción de descarga o correo.");}});}
        /**
         * The body is limited to 2,200 characters and the attachment must pass the JPEG check.
         */
        @JavascriptInterface public boolean composeRewardsEmail(String body,String jpegBase64){ try{ if(body==null||body.length()>2200)return false; Uri uri=temporaryAttachment(jpegBase64,false,"Comprobante-TallerEjemplo-"); Intent send=new Intent(Intent.ACTION_SEND).setType("message/rfc822"); send.putExtra(Intent.EXTRA_EMAIL,new String[]{"puntos@taller.example"}); send.putExtra(Intent.EXTRA_SUBJECT,"Solicitud de puntos Taller Ejemplo"); send.putExtra(Intent.EXTRA_TEXT,body); openChooser(send,uri,"Seleccionar aplicación de correo"); return true; }catch(Exception e){return false;} }
        @JavascriptInterface public boolean shareCard(String pngBase64){ try{ Uri uri=temporaryAttachment(pngBase64,true,"Honey-Badger-Card-"); Intent send=new Intent(Intent.ACTION_SEND).setType("image/png"); openChooser(send,uri,"Compartir Honey Badger Card"); return true; }catch(Exception e){return false;} }
        @JavascriptInterface public boolean shareImage(String jpegBase64){ try{ Uri uri=temporaryAttachment(jpegBase64,false,"ScopeCam-Diana-"); Intent send=new Intent(Intent.ACTION_SEND).setType("image/jpeg"); openChooser(send,uri,"Compartir fotografía ScopeCam"); return true; }catch(Exception e){return false;} }
        // Streams a file into Download/ScopeCam: begin, then base64 chunks via append, then finish.
        @JavascriptInterface public synchronized boolean begin(String name,String mime,long bytes){ if(output!=null||bytes<=0||bytes>2L*1024*1024*1024)return false; try{ if(name==null||name.length()>120)return false; String clean=name.replaceAll("[^A-Za-z0-9._-]","_"); if(clean.isEmpty()||clean.startsWith("."))clean="ScopeCam_"+System.currentTimeMillis()+".mp4"; mime=mime==null?"":mime.split(";")[0]; if(!mime.equals("video/mp4")&&!mime.equals("video/webm")&&!mime.equals("video/quicktime")&&!mime.equals("video/3gpp")&&!mime.equals("image/jpeg")&&!mime.equals("image/png")){ if(clean.toLowerCase().endsWith(".mp4"))mime="video/mp4"; else if(clean.toLowerCase().endsWith(".webm"))mime="video/webm"; else if(clean.toLowerCase().endsWith(".mov"))mime="video/quicktime"; else if(clean.toLowerCase().endsWith(".jpg")||clean.toLowerCase().endsWith(".jpeg"))mime="image/jpeg"; else if(clean.toLowerCase().endsWith(".png"))mime="image/png"; else return false;} ContentValues v=new ContentValues(); v.put(MediaStore.MediaColumns.DISPLAY_NAME,clean); v.put(MediaStore.MediaColumns.MIME_TYPE,mime); v.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/ScopeCam"); v.put(MediaStore.MediaColumns.IS_PENDING,1); ContentResolver r=getContentResolver(); target=r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,v); if(target==null)return false; output=r.openOutputStream(target,"w"); if(output==null){abort();return false;} written=0;expected=bytes;return true; }catch(Exception e){abort();return false;} }
        /**
         * A chunk of up to 400,000 characters decodes to at most 300,000 bytes; overrunning
         * expected or any error aborts, deleting the partial entry.
         */
        @JavascriptInterface public synchronized boolean append(String chunk){ if(output==null||chunk==null||chunk.length()>400_000){abort();return false;} try{ byte[]d=Base64.decode(chunk,Base64.DEFAULT); if(written+d.length>expected){abort();return false;} output.write(d); written+=d.length;return true;}catch(Exception e){abort();return false;} }
        /**
         * Only an exact byte count publishes the file by clearing IS_PENDING; a short transfer is
         * deleted instead.
         */
        @JavascriptInterface public synchronized boolean finish(){ if(output==null||written!=expected){abort();return false;} try{ output.close(); output=null; ContentValues v=new ContentValues(); v.put(MediaStore.MediaColumns.IS_PENDING,0); getContentResolver().update(target,v,null,null); target=null;written=0;expected=0;toast("Archivo guardado en Descargas/ScopeCam."); return true;}catch(Exception e){abort();return false;} }
        /**
         * Closes the stream and deletes the MediaStore entry, then resets state so a new begin()
         * can start; ignores errors.
         */
        @JavascriptInterface public synchronized void abort(){ try{if(output!=null)output.close();}catch(Exception ignored){} try{if(target!=null)getContentResolver().delete(target,null,null);}catch(Exception ignored){} target=null;output=null;written=0;expected=0; }
    }
}
