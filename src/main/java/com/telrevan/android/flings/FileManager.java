/*
 * Turns a file Uri into a Bundle of display details, and supplies the extension, type, icon and
 * time helpers those details rely on. parseUri is the entry point. It stores the Context, resolves
 * the Uri to a path through getFilePath, and derives the name and extension from that path. It
 * then adds size, a time stamp, and an icon and type chosen from the extension, and returns this
 * instance with the new Bundle in fileInfo. The Context must be set by parseUri before getFilePath
 * resolves content Uris. Time stamps written by getDate are later read by formatTime and getFlings
 * to sort bundles into today, yesterday and older groups.
 */
package com.telrevan.android.flings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileManager {

    private static final String TAG = "File Manager";

    /**
     * Extensions are held without a leading dot and every method here compares them
     * case-sensitively, so "JPG" matches none of these constants.
     */
    public static final String WIN_INSTALLER_FILE		= "imsi";
    public static final String OSX_INSTALLER_FILE		= "pkg";

    public static final String APK_BIN_FILE				= "apk";
    public static final String EXE_BIN_FILE				= "exe";
    public static final String IMG_ISO_FILE				= "img";

    public static final String PDF_TEXT_FILE			= "pdf";
    public static final String RTF_TEXT_FILE			= "rtf";
    public static final String DOC_TEXT_FILE			= "doc";
    public static final String XLS_TEXT_FILE			= "xls";
    public static final String DOCX_TEXT_FILE			= "docx";
    public static final String XML_TEXT_FILE			= "xml";
    public static final String HTML_TEXT_FILE			= "html";
    public static final String HTM_TEXT_FILE			= "htm";
    public static final String PLAIN_TEXT_FILE			= "txt";

    public static final String GIF_IMAGE_FILE			= "gif";
    public static final String PNG_IMAGE_FILE			= "png";
    public static final String JPG_IMAGE_FILE			= "jpg";
    public static final String BMP_IMAGE_FILE			= "bmp";

    public static final String FLV_VIDEO_FILE			= "flv";
    public static final String MP4_VIDEO_FILE			= "mp4";
    public static final String MPG_VIDEO_FILE			= "mpg";
    public static final String THREEGPP_VIDEO_FILE		= "3gp";

    public static final String MP3_AUDIO_FILE			= "mp3";
    public static final String M4A_AUDIO_FILE			= "m4a";

    private final int MAX_SIZE_IN_TRIAL_MODE = 40;
    /**
     * Rebuilt on every parseUri call with the keys filepath, filename, fileextension, filesize,
     * timeadded, flings, icon and fileType; filesize is absent when the size check throws.
     */
    Bundle fileInfo;
    private Context mContext;

    public FileManager() {}

    /**
     * Fills a fresh Bundle and returns this so calls can be chained; the previous fileInfo is
     * replaced, not merged. The Uri must resolve to a non-null path, since the name and extension
     * are cut from it with substring.
     */
    public FileManager parseUri(Context context, Uri fileUri){
        fileInfo = new Bundle();
        mContext = context;

        Log.d(TAG, " Parsed File path : " + getFilePath(fileUri));
        String filePath = getFilePath(fileUri);
        // Takes everything after the last slash; with no slash lastIndexOf gives -1, so the whole
        // path becomes the name. For /sdcard/a/b.txt the name is b.txt.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        Log.d(TAG, "Parsed File name : " + fileName);
        // The extension is taken from the full path rather than the name, so it is whatever
        // follows the last dot anywhere in the path.
        String fileExt = getFileExtension(filePath);
        Log.d(TAG, "Extenstion : '" + fileExt +"'");

        fileInfo.putString("filepath", filePath);
        fileInfo.putString("filename", fileName);
        fileInfo.putString("fileextension", fileExt);
        try{
            // getFileSize throws only at 1000 GiB or more; then "filesize" stays unset and the
            // too-large dialog below is shown instead.
            fileInfo.putString("filesize", getFileSize(new File(filePath)));
        }catch(IllegalArgumentException e){
            // The dialog does not block: parseUri keeps filling the Bundle and returns before the
            // user answers.
            AlertDialog.Builder dlgInner = new AlertDialog.Builder(mContext);
            dlgInner.setMessage(R.string.str_file_too_large_desc);
            dlgInner.setTitle(R.string.str_file_too_large);
            dlgInner.setPositiveButton(R.string.str_get_pro, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;

                    // store this build is published on
                    switch(81)
                    {
                        case 80:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/aw/dl/android?ref=YOUR_APP_ID"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            mContext.startActivity(intent);
                            break;
                        case 81:
                            // Opens the store page in whichever app handles ACTION_VIEW for it;
                            // NO_HISTORY keeps that page out of the back stack once the user
                            // leaves it.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=YOUR_LIVE_APP_ID"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            mContext.startActivity(intent);
                            break;
                        case 82:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            mContext.startActivity(intent);
                            break;
                        case 83:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/YOUR_SLIDEME_APP"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            mContext.startActivity(intent);
                            break;
                        case 84:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            mContext.startActivity(intent);
                            break;
                        case 85:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                    }

                    // After the store page is launched, ThirdEye is quit only when FlingsManager
                    // holds no files; otherwise the dialog just closes and the other files stay
                    // listed.
                    if(FlingsManager.getInstance().getFiles().isEmpty()){
                        dialog.dismiss();
                        ThirdEyeActivity.getInstance().quitThirdEye();
                    }else{
                        dialog.dismiss();
                    }
                }
            });

            dlgInner.setNegativeButton(R.string.str_not_now, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // Same exit rule as the positive button, without opening a store page.
                    if(FlingsManager.getInstance().getFiles().isEmpty()){
                        dialog.dismiss();
                        ThirdEyeActivity.getInstance().quitThirdEye();
                    }else{
                        dialog.dismiss();
                    }
                }
            });
            dlgInner.show();
        }


        // Stored in getDate's yyyy-MM-dd,HH:mm form; formatTime and getFlings depend on that comma
        // and those dashes.
        fileInfo.putString("timeadded", getDate());
        // The "flings" count starts at 0 for each parsed file.
        fileInfo.putInt("flings", 0);
        // String.matches treats its argument as a regex over the whole string; these extensions
        // hold no regex metacharacters, so each test is an exact equality and doc cannot match
        // docx. gif, bmp, flv and any unlisted extension reach the final else.
        if(fileExt.matches(JPG_IMAGE_FILE)){
            fileInfo.putInt("icon", R.mipmap.jpg_icon);
            fileInfo.putString("fileType", "image");
        }
        else if(fileExt.matches(THREEGPP_VIDEO_FILE)){
            fileInfo.putInt("icon", R.mipmap.gpp_icon);
            fileInfo.putString("fileType", "video");
        }
        else if(fileExt.matches(PNG_IMAGE_FILE)){
            fileInfo.putInt("icon", R.mipmap.png_icon);
            fileInfo.putString("fileType", "image");
        }
        else if(fileExt.matches(MP3_AUDIO_FILE)){
            fileInfo.putInt("icon", R.mipmap.mp3_icon);
            fileInfo.putString("fileType", "audio");
        }
        else if(fileExt.matches(M4A_AUDIO_FILE)){
            // m4a shares the mp3 icon in this chain, while getFileIcon gives it a separate m4a
            // icon; the two chains are kept apart, so changing one does not change the other.
            fileInfo.putInt("icon", R.mipmap.mp3_icon);
            fileInfo.putString("fileType", "audio");
        }
        else if(fileExt.matches(MP4_VIDEO_FILE)){
            fileInfo.putInt("icon", R.mipmap.mp4_icon);
            fileInfo.putString("fileType", "video");
        }
        else if(fileExt.matches(PLAIN_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.txt_icon);
            fileInfo.putString("fileType", "text");
        }
        else if(fileExt.matches(DOCX_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.docx_icon);
            fileInfo.putString("fileType", "file");
        }
        else if(fileExt.matches(DOC_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.doc_icon);
            fileInfo.putString("fileType", "file");
        }
        else if(fileExt.matches(HTM_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.htm_icon);
            fileInfo.putString("fileType", "html");
        }
        else if(fileExt.matches(MPG_VIDEO_FILE)){
            fileInfo.putInt("icon", R.mipmap.mpg_icon);
            fileInfo.putString("fileType", "video");
        }
        else if(fileExt.matches(RTF_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.rtf_icon);
            fileInfo.putString("fileType", "file");
        }
        else if(fileExt.matches(APK_BIN_FILE)){
            fileInfo.putInt("icon", R.mipmap.apk_icon);
            fileInfo.putString("fileType", "android");
        }
        else if(fileExt.matches(PDF_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.pdf_icon);
            fileInfo.putString("fileType", "pdf");
        }
        else if(fileExt.matches(XML_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.xml_icon);
            fileInfo.putString("fileType", "xml");
        }
        else if(fileExt.matches(HTML_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.html_icon);
            fileInfo.putString("fileType", "html");
        }
        else if(fileExt.matches(XLS_TEXT_FILE)){
            fileInfo.putInt("icon", R.mipmap.excel_icon);
            fileInfo.putString("fileType", "file");
        }
        else {
            // Fallback for unknown extensions, and for a path with no dot, where the extension is
            // the whole path.
            fileInfo.putInt("icon", R.mipmap.file_icon);
            fileInfo.putString("fileType", "file");
        }
        return this;
    }

    /**
     * Returns a whole-number size with a unit, using 1024-based steps. The switch to the next unit
     * happens at 1024 of the current one: 1500 bytes gives "1 KB", and 1023 KB still gives "1023
     * KB".
     */
    private String getFileSize(File fileSource) throws IllegalArgumentException{
        long sizeN;
        String sizeStr;
        int kb = 1024;
        int mb = kb * 1024;
        // gb is 1073741824, which still fits in an int; the GB test below divides a long by it, so
        // that comparison works for any length.
        int gb = mb * 1024;

        long fileLength = fileSource.length();

        if(fileLength < kb){
            sizeN = fileLength;
            sizeStr =  (sizeN + " Bytes");
        }
        else if(fileLength < mb){
            // The (int) cast applies to fileLength before the division. This branch and the MB
            // branch are only reached below 1 GiB, which fits in an int, so the value is not
            // truncated.
            sizeN = (int)fileLength / kb;
            sizeStr = (sizeN + " KB");
        }

        else if(fileLength < gb){
            // For 5000000 bytes: 5000000 / 1048576 = 4 in integer division, giving "4 MB".
            sizeN = (int)fileLength / mb;
            sizeStr = (sizeN + " MB");
        }

        else if(fileLength/gb < 1000){
            sizeN = fileLength / gb;
            sizeStr = (sizeN + " GB");
        }
        else{
            throw new IllegalArgumentException();
        }
        return sizeStr;
    }

    /**
     * Returns the path part for file Uris, asks FileUtils.getPath for content Uris using mContext,
     * and returns null for any other scheme. Only parseUri sets mContext, so the content branch
     * relies on parseUri having run.
     */
    public String getFilePath(Uri fileUri){
        String filePath = null;
        String scheme = fileUri.getScheme();
        if(scheme.equals("file")){
            Log.d(TAG, "resolve file:// uri...");
            filePath = fileUri.getPath();
        }else
        if(scheme.equals("content")){
            Log.d(TAG, "resolve content:// uri...");
            filePath = FileUtils.getPath(mContext,fileUri) ;
        }
        return filePath;
    }

    /**
     * Maps an extension to a coarse category after trimming surrounding spaces. Extensions not
     * listed, such as pdf, apk or 3gp, yield null, so callers must handle null. These labels, such
     * as word, differ from the fileType values parseUri stores.
     */
    public static String getFileType(String ext){
        String type = null;

        ext = ext.trim();

        if(ext.equals(PNG_IMAGE_FILE) ||
                ext.equals(JPG_IMAGE_FILE) ||
                ext.equals(GIF_IMAGE_FILE) ||
                ext.equals(BMP_IMAGE_FILE)){
            type = "image";
        }
        else if(ext.equals(DOC_TEXT_FILE) ||
                ext.equals(DOCX_TEXT_FILE) ||
                ext.equals(RTF_TEXT_FILE)){
            type = "word";
        }
        else if(ext.equals(HTML_TEXT_FILE) ||
                ext.equals(HTM_TEXT_FILE)){
            type = "html";
        }
        else if(ext.equals(MP3_AUDIO_FILE) ||
                ext.equals(M4A_AUDIO_FILE) ||
                ext.equals("wma")){
            type = "audio";
        }
        else  if(ext.equals(MP4_VIDEO_FILE) ||
                ext.equals("webm") ||
                ext.equals("mp4")){
            type = "video";
        }
        else if(ext.equals(XML_TEXT_FILE) ||
                ext.equals(PLAIN_TEXT_FILE)){
            type = "text";
        }

        Log.d(TAG, "Extension : " + ext + ", Type : " + type);
        return type;
    }

    /**
     * Picks an icon resource by exact match without trimming. The initial win_icon is always
     * replaced, because the chain ends in an else: exe and imsi get win_icon, while pkg and
     * unknown extensions get file_icon.
     */
    public static int getFileIcon(String ext ){
        int icon = R.mipmap.win_icon;
        if(ext.equals(PLAIN_TEXT_FILE))
            icon = R.mipmap.txt_icon;
        else if(ext.equals(PDF_TEXT_FILE))
            icon = R.mipmap.pdf_icon;
        else if(ext.equals(RTF_TEXT_FILE) )
            icon = R.mipmap.rtf_icon;
        else if(ext.equals(DOC_TEXT_FILE) )
            icon = R.mipmap.doc_icon;
        else if(ext.equals(DOCX_TEXT_FILE) )
            icon = R.mipmap.docx_icon;
        else if(ext.equals(XML_TEXT_FILE) )
            icon = R.mipmap.xml_icon;
        else if(ext.equals(HTML_TEXT_FILE) )
            icon = R.mipmap.html_icon;
        else if(ext.equals(HTM_TEXT_FILE) )
            icon = R.mipmap.htm_icon;
        else if(ext.equals(MP3_AUDIO_FILE))
            icon = R.mipmap.mp3_icon;
        else if(ext.equals(M4A_AUDIO_FILE))
            icon = R.mipmap.m4a_icon;
        else if(ext.equals(THREEGPP_VIDEO_FILE))
            icon = R.mipmap.gpp_icon;
        else if(ext.equals(MP4_VIDEO_FILE))
            icon = R.mipmap.mp4_icon;
        else if(ext.equals(FLV_VIDEO_FILE))
            icon = R.mipmap.flv_icon;
        else if(ext.equals(MPG_VIDEO_FILE))
            icon = R.mipmap.mpg_icon;
        else if(ext.equals(JPG_IMAGE_FILE))
            icon = R.mipmap.jpg_icon;
        else if(ext.equals(PNG_IMAGE_FILE) )
            icon = R.mipmap.png_icon;
        else if(ext.equals(BMP_IMAGE_FILE) )
            icon = R.mipmap.bmp_icon;
        else if(ext.equals(GIF_IMAGE_FILE) )
            icon = R.mipmap.gif_icon;
        else if(ext.equals(XLS_TEXT_FILE) )
            icon = R.mipmap.excel_icon;
        else if(ext.equals(APK_BIN_FILE) )
            icon = R.mipmap.apk_icon;
        else  if(ext.equals(EXE_BIN_FILE) || ext.equals(WIN_INSTALLER_FILE) )
            icon = R.mipmap.win_icon;
        else if(ext.equals(OSX_INSTALLER_FILE) )
            icon = R.mipmap.file_icon;
        else if(ext.equals(IMG_ISO_FILE) )
            icon = R.mipmap.img_icon;
        else
            icon = R.mipmap.file_icon;

        return icon;
    }

    /**
     * Turns a getDate stamp into "TODAY, HH:mm", "YESTERDAY, HH:mm" or "OLDER , yyyy-MM-dd HH:mm".
     * The input needs a comma and a date with two dashes, or the array indexing throws.
     */
    public static String formatTime(String time){
        String t;
        String [] dateAndTime = time.split(",");
        String date = dateAndTime[0];
        t = dateAndTime[1];
        String curDate = getDate();
        String [] dateParam = date.split("-");
        String [] curDateParam = curDate.split("-");
        int curMonth =  Integer.parseInt(curDateParam[1]);
        // The current stamp still carries ",HH:mm" after the day, so the day is cut at the comma
        // before parsing; the stored date was already split off at its comma.
        int curDay =  Integer.parseInt(curDateParam[2].substring(0,curDateParam[2].indexOf(",")));
        int month =  Integer.parseInt(dateParam[1]);
        int day =  Integer.parseInt(dateParam[2]);
        // The year is compared too, and YESTERDAY is the calendar day before, across month ends.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if(curDateParam[0].equals(dateParam[0]) && curMonth == month && curDay == day){
            time = "TODAY, " + t;
        }else
        if(date.equals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()))){
            time = "YESTERDAY, " + t;
        }
        else{
            time =  "OLDER , " + date + " " + t;

        }
        return time;
    }

    /**
     * Formats the same Date twice so date and time agree, joined by a comma with no space; both
     * formats use the default locale and time zone.
     */
    private static String getDate(){
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(dt);
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
        String time = sdf1.format(dt);
        date = date + "," + time;

        return date;
    }

    /**
     * Returns the text after the last dot. With no dot lastIndexOf gives -1, so the whole input
     * comes back; a trailing dot gives an empty string.
     */
    public static String getFileExtension(String fName){
        return fName.substring(fName.lastIndexOf(".") + 1, fName.length());
    }

    /**
     * Appends to list those items whose "timeadded" label matches type. Type 0 takes TODAY, type 1
     * YESTERDAY and type 2 OLDER. Any other type adds nothing.
     */
    public static void getFlings(List<Bundle> list, List<Bundle> items, int type){
        // Each bundle must hold a "timeadded" stamp in getDate form, as parseUri writes; the label
        // is recomputed against the current date on every call, so the grouping shifts as days
        // pass.
        for (Bundle bdl : items) {
            String t = formatTime(bdl.getString("timeadded"));
            // The label is lower-cased before the prefix test, so TODAY, YESTERDAY and OLDER are
            // matched as tod, yes and old; each item lands in at most one group.
            if(type == 0 && t.toLowerCase().startsWith("tod")){
                list.add(bdl);
            }else
            if(type == 1 && t.toLowerCase().startsWith("yes")){
                list.add(bdl);
            }else
            if(type == 2 && t.toLowerCase().startsWith("old")){
                list.add(bdl);
            }
        }
    }
}
