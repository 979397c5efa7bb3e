/*
 * A single activity builds its whole interface in code and switches among four panels (scanner
 * home, result, QR maker and history) by changing their visibility. The camera work runs on a
 * background handler thread. Once the preview texture exists, the back camera is opened and a
 * repeating preview request feeds both the texture and a YUV ImageReader. The luminance plane of
 * each frame goes through ZXing until one frame decodes. The volatile found flag stops further
 * decoding after a hit until a back or scan-again button clears it. Scanned and made codes are
 * both recorded, newest first, as one newline-joined string in SharedPreferences.
 */
package dev.pages.scanit_qr.twa;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** ScanIt QR - native camera QR scanner + QR maker + local history (zxing-based). */
public class MainActivity extends Activity {
    private static final int INK=0xFF1A1A2E, NAVY=0xFF12204A, CREAM=0xFFFFF8EC, GOLD=0xFFC9A227;

    private LinearLayout home, resultBox, makeBox, histBox;
    private TextureView preview;
    private TextView status;
    private CameraDevice camera; private ImageReader reader; private Handler bg; private HandlerThread bgThread;
    /**
     * found is volatile because decode reads and sets it on the camera thread while restartScan
     * clears it on the UI thread; decode writes lastText and lastFormat before the result panel
     * reads them on the UI thread.
     */
    private volatile boolean found=false; private String lastText=""; private String lastFormat="";
    private SharedPreferences prefs;

    @Override protected void onCreate(Bundle b){ super.onCreate(b);
        prefs = getSharedPreferences("scanit", MODE_PRIVATE);
        Ads.init(this);
        buildUi();
        // openCamera checks the permission again and returns before opening the device if it is
        // still missing; a grant opens it from onRequestPermissionsResult.
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.CAMERA},7); }
    }
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] res){
        if(code==7 && res.length>0 && res[0]==PackageManager.PERMISSION_GRANTED && preview.isAvailable()) openCamera(); }

    private void buildUi(){
        LinearLayout main = Ui.column(this); main.setBackgroundColor(CREAM);
        // header
        LinearLayout head = Ui.column(this); head.setBackgroundColor(NAVY); head.setPadding((int)Ui.dp(this,16),(int)Ui.dp(this,14),(int)Ui.dp(this,16),(int)Ui.dp(this,10));
        head.addView(Ui.tv(this,"ScanIt QR",22,Color.WHITE,true));
        head.addView(Ui.tv(this,"Scan any code. Make your own. Keep your history.",13,GOLD,false));
        main.addView(head);

        // The scroll view gets zero height and weight 1, so it fills the space between the header
        // and the banner that is later added at the bottom of main.
        ScrollView sc = new ScrollView(this); LinearLayout content = Ui.column(this); content.setPadding((int)Ui.dp(this,14),(int)Ui.dp(this,12),(int)Ui.dp(this,14),(int)Ui.dp(this,12)); sc.addView(content); main.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));

        // HOME: camera + actions
        home = Ui.column(this);
        FrameLayout camWrap = new FrameLayout(this); camWrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)Ui.dp(this,300)));
        preview = new TextureView(this); camWrap.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        home.addView(camWrap);
        status = Ui.tv(this,"Point the camera at a QR code or barcode.",14,INK,false); home.addView(status, Ui.wrapM(this,6));
        LinearLayout navRow = new LinearLayout(this);
        Button make = Ui.btn(this,"Make my QR card",GOLD,NAVY);
        make.setOnClickListener(v->show(makeBox));
        Button hist = Ui.btn(this,"My scan history",NAVY,Color.WHITE);
        // History is rebuilt from preferences each time the panel opens, so it includes scans made
        // since it was last shown.
        hist.setOnClickListener(v->{renderHistory(); show(histBox);});
        navRow.addView(make, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); navRow.addView(hist, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        home.addView(navRow, Ui.wrapM(this,6));
        content.addView(home);

        // RESULT
        resultBox = Ui.column(this); resultBox.setVisibility(View.GONE); content.addView(resultBox);

        // MAKER
        makeBox = Ui.column(this); makeBox.setVisibility(View.GONE);
        makeBox.addView(Ui.tv(this,"Make your own QR card",18,NAVY,true));
        EditText input = new EditText(this); input.setHint("Your link, phone number, or payment detail"); input.setMinLines(2); makeBox.addView(input, Ui.wrapM(this,6));
        ImageView qr = new ImageView(this); qr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)Ui.dp(this,280))); makeBox.addView(qr);
        Button share = Ui.btn(this,"Share this QR card",NAVY,Color.WHITE); share.setVisibility(View.GONE);
        Button create = Ui.btn(this,"Create QR",GOLD,NAVY);
        create.setOnClickListener(v->{
            String txt=input.getText().toString().trim();
            if(txt.isEmpty()){toast("Type something first");return;}
            // The text is encoded at 640 pixels square; a successful encode is saved as MADE, and
            // the one share button is bound to that bitmap and text and shown.
            try{ Bitmap bm = encode(txt,640); qr.setImageBitmap(bm); saveHistory("MADE", txt);
                share.setOnClickListener(x->shareBitmap(bm,txt)); share.setVisibility(View.VISIBLE);
            }catch(Exception e){toast("Could not create that code");}
        });
        makeBox.addView(create, Ui.wrapM(this,6));
        Button backBtn = Ui.btn(this,"Back to scanner",NAVY,Color.WHITE);
        // Going back clears found, so the still-running camera can decode the next frame.
        backBtn.setOnClickListener(v->{show(home); restartScan();});
        makeBox.addView(backBtn, Ui.wrapM(this,6));
        makeBox.addView(share, Ui.wrapM(this,6));
        content.addView(makeBox);

        // HISTORY
        histBox = Ui.column(this); histBox.setVisibility(View.GONE); content.addView(histBox);
        // banner
        LinearLayout ad = Ui.column(this); main.addView(ad); Ads.banner(this, ad);

        // The camera opens only when the texture is available, because startSession needs its
        // SurfaceTexture, and closes when the texture is destroyed, as when the app goes to the
        // background; returning true from the destroyed callback lets the system release the
        // texture.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture s,int w,int h){openCamera();}
            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture s,int w,int h){}
            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture s){closeCamera(); return true;}
            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture s){}
        });
        setContentView(main);
    }

    /**
     * After each call at most one of the four panels is visible; passing any other view hides all
     * four.
     */
    private void show(View which){
        home.setVisibility(which==home?View.VISIBLE:View.GONE);
        resultBox.setVisibility(which==resultBox?View.VISIBLE:View.GONE);
        makeBox.setVisibility(which==makeBox?View.VISIBLE:View.GONE);
        histBox.setVisibility(which==histBox?View.VISIBLE:View.GONE);
    }

    /**
     * Rebuilds the result panel from lastText and lastFormat; decode reaches it through
     * runOnUiThread.
     */
    private void renderResult(){
        resultBox.removeAllViews();
        resultBox.addView(Ui.tv(this,"Found it",18,NAVY,true));
        resultBox.addView(Ui.tv(this,lastFormat,12,GOLD,true));
        TextView t = Ui.tv(this,lastText,15,INK,false); t.setTextIsSelectable(true); resultBox.addView(t, Ui.wrapM(this,6));
        if(lastText.startsWith("http://")||lastText.startsWith("https://")){
            Button open = Ui.btn(this,"Open link",GOLD,NAVY);
            open.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(lastText))));
            resultBox.addView(open, Ui.wrapM(this,6));
        }
        if(lastText.startsWith("WIFI:")){
            resultBox.addView(Ui.tv(this,wifiSummary(lastText),14,INK,false), Ui.wrapM(this,6));
        }
        Button copy = Ui.btn(this,"Copy",NAVY,Color.WHITE);
        copy.setOnClickListener(v->{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("scan", lastText)); toast("Copied"); });
        resultBox.addView(copy, Ui.wrapM(this,6));
        Button again = Ui.btn(this,"Scan another",GOLD,NAVY);
        again.setOnClickListener(v->{show(home); restartScan();});
        resultBox.addView(again, Ui.wrapM(this,6));
        show(resultBox);
    }

    private String wifiSummary(String w){ // WIFI:T:WPA;S:name;P:pass;;
        // Drops the five-character WIFI: prefix, splits the rest on semicolons and keeps the
        // values after S: and P:. For example, WIFI:T:WPA;S:home;P:abc;; gives the network home
        // and the password abc. With no P: part, the password lines are left out.
        String s="",p=""; for(String part: w.substring(5).split(";")){ if(part.startsWith("S:"))s=part.substring(2); if(part.startsWith("P:"))p=part.substring(2); }
        return "Wi-Fi network: "+s+(p.isEmpty()?"":"\nPassword: "+p+"\n(Long-press the password to copy it from the text above.)");
    }

    private void renderHistory(){
        histBox.removeAllViews();
        histBox.addView(Ui.tv(this,"My scan history (private, on this phone)",17,NAVY,true));
        List<String> items = history();
        if(items.isEmpty()) histBox.addView(Ui.tv(this,"Nothing yet. Your scans will appear here.",14,INK,false), Ui.wrapM(this,6));
        for(String s: items){ TextView t=Ui.tv(this,s,13,INK,false); t.setPadding(0,(int)Ui.dp(this,6),0,(int)Ui.dp(this,6)); histBox.addView(t); }
        Button clear = Ui.btn(this,"Clear history",NAVY,Color.WHITE);
        // Removing the key makes history() see the empty default and return an empty list; the
        // panel is then redrawn in place.
        clear.setOnClickListener(v->{ prefs.edit().remove("hist").apply(); renderHistory(); });
        histBox.addView(clear, Ui.wrapM(this,6));
        Button back = Ui.btn(this,"Back to scanner",GOLD,NAVY);
        back.setOnClickListener(v->{show(home); restartScan();});
        histBox.addView(back, Ui.wrapM(this,6));
    }

    private List<String> history(){
        String raw = prefs.getString("hist","");
        // An empty or missing value gives an empty list, not a list with one blank entry as
        // splitting an empty string would.
        List<String> list = new ArrayList<>(); if(!raw.isEmpty()) list.addAll(Arrays.asList(raw.split("\n"))); return list;
    }
    private void saveHistory(String kind,String text){
        List<String> list = history();
        // Newlines in the text become spaces because a newline separates stored entries; without
        // this, a two-line scan would be read back as two entries.
        list.add(0, new SimpleDateFormat("d MMM, h:mm a", Locale.UK).format(new Date())+"  ·  "+kind+"  ·  "+text.replace("\n"," "));
        while(list.size()>60) list.remove(list.size()-1);
        prefs.edit().putString("hist", String.join("\n", list)).apply();
    }

    private Bitmap encode(String text,int size) throws Exception {
        // QRCodeWriter returns a size-by-size module matrix; each set cell becomes a black pixel
        // and each clear cell a white one.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // Pure black and white needs no alpha, so the 16-bit RGB_565 format is used.
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        for(int x=0;x<size;x++) for(int y=0;y<size;y++) bm.setPixel(x,y, m.get(x,y)?Color.BLACK:Color.WHITE);
        return bm;
    }
    private void shareBitmap(Bitmap bm, String label){
        // The bitmap is saved to the shared image store to get a URI for the share intent; any
        // exception along the way ends in the toast.
        try{ String url = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bm, "My QR card", label);
             Intent i = new Intent(Intent.ACTION_SEND); i.setType("image/png"); i.putExtra(Intent.EXTRA_STREAM, Uri.parse(url)); i.putExtra(Intent.EXTRA_TEXT, label); startActivity(Intent.createChooser(i,"Share QR card"));
        }catch(Exception e){toast("Sharing is not available right now");}
    }

    // ---- camera ----
    private void openCamera(){
        try{
            // Camera callbacks and frame decoding run on this thread, which keeps ZXing work off
            // the UI thread; closeCamera quits it. Nothing is set up without the permission.
            if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) return;
            bgThread = new HandlerThread("cam"); bgThread.start(); bg = new Handler(bgThread.getLooper());
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            String camId=null;
            // Takes the first back-facing camera; if no camera reports facing back, the first
            // listed camera is used.
            for(String id: cm.getCameraIdList()){ CameraCharacteristics ch=cm.getCameraCharacteristics(id); Integer f=ch.get(CameraCharacteristics.LENS_FACING); if(f!=null && f==CameraCharacteristics.LENS_FACING_BACK){camId=id;break;} }
            if(camId==null) camId=cm.getCameraIdList()[0];
            // Frames are 1280×720 YUV with at most three images held at once; acquireLatestImage
            // skips older queued frames, so decoding works on the newest one.
            reader = ImageReader.newInstance(1280,720,android.graphics.ImageFormat.YUV_420_888,3);
            reader.setOnImageAvailableListener(r->{ Image img=r.acquireLatestImage(); decode(img); }, bg);
            cm.openCamera(camId, new CameraDevice.StateCallback(){
                public void onOpened(CameraDevice c){camera=c; startSession();}
                public void onDisconnected(CameraDevice c){c.close();}
                public void onError(CameraDevice c,int e){c.close();}
            }, bg);
        }catch(Exception e){status.setText("Camera is not available on this phone.");}
    }
    private void startSession(){
        try{
            // Returns quietly without a texture; in practice it is reached from onOpened, which
            // follows onSurfaceTextureAvailable.
            android.graphics.SurfaceTexture st = preview.getSurfaceTexture(); if(st==null) return;
            st.setDefaultBufferSize(1280,720);
            Surface pv = new Surface(st);
            CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Both surfaces are targets of one repeating request, so each captured frame goes to
            // the screen and to the reader.
            b.addTarget(pv); b.addTarget(reader.getSurface());
            camera.createCaptureSession(Arrays.asList(pv,reader.getSurface()), new CameraCaptureSession.StateCallback(){
                public void onConfigured(CameraCaptureSession s){ try{ s.setRepeatingRequest(b.build(), null, bg);}catch(Exception e){} }
                public void onConfigureFailed(CameraCaptureSession s){}
            }, bg);
        }catch(Exception e){}
    }
    /**
     * Runs on the camera thread for each frame. The finally block always closes the image, even
     * when found is already set, so the reader never runs out of its three buffers.
     */
    private void decode(Image img){
        if(img==null) return;
        try{
            if(found){return;}
            ByteBuffer buf = img.getPlanes()[0].getBuffer();
            int rowStride = img.getPlanes()[0].getRowStride();
            byte[] raw = new byte[buf.remaining()]; buf.get(raw);
            int w=img.getWidth(), h=img.getHeight();
            // strip row padding -> tight 1-byte-per-pixel grayscale
            byte[] data;
            // Plane 0 holds luminance. When rows are padded, only the first w bytes of each row
            // are copied into a packed array, and Math.min covers a last row shorter than
            // rowStride. For example, with w 1280 and rowStride 1344, row 2 starts at byte 2688 in
            // raw and at byte 2560 in data.
            if(rowStride!=w){ data=new byte[w*h]; for(int y=0;y<h;y++) System.arraycopy(raw, y*rowStride, data, y*w, Math.min(w, raw.length-y*rowStride)); }
            else data=raw;
            // The whole frame is used, with no crop and no mirroring.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data,w,h,0,0,w,h,false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            MultiFormatReader r = new MultiFormatReader();
            Map<DecodeHintType,Object> hints = new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // ZXing throws when a frame holds no readable code; the empty catch treats that as a
            // cue to wait for the next frame.
            Result res = r.decode(bmp, hints);
            if(res!=null && res.getText()!=null){
                // found is set before the UI update, so frames still queued on the single camera
                // thread return early and the same code is not saved twice.
                found=true; lastText=res.getText(); lastFormat = res.getBarcodeFormat()!=null? res.getBarcodeFormat().name() : "CODE";
                saveHistory("SCAN", lastText);
                runOnUiThread(this::renderResult);
            }
        }catch(Exception e){
        }finally{ img.close(); }
    }
    /**
     * Only the flag and the status text are reset; the capture session never stops, so decoding
     * resumes with the next frame.
     */
    private void restartScan(){ found=false; status.setText("Point the camera at a QR code or barcode."); }

    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Releases the camera, the reader and the thread in that order; any error during release is
     * ignored.
     */
    @Override protected void onDestroy(){ super.onDestroy(); closeCamera(); }
    private void closeCamera(){ try{ if(camera!=null)camera.close(); if(reader!=null)reader.close(); if(bgThread!=null)bgThread.quitSafely(); }catch(Exception e){} }
}
