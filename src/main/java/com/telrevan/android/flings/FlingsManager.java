package com.telrevan.android.flings;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;

import com.telrevan.android.adapters.FlingsAdapter;
import com.telrevan.android.adapters.RecentFlingsAdapter;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.ui.FlingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlingsManager {

	private static final String TAG = "FLINGS Manager";

	public static final String FLINGER_RELEASE = "ALPHA";
	public static final String FLINGER_VERSION = "1.0.4.8";
	public static final int FLINGER_MODE = 0; 
	
	//FLings notification layer status.
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_FLINGED = 1;
	public static final int STATUS_ERROR = 2;

	/*
	 * We map objects to selected Uri. Each Uri will ideally be unique. We also 
	 * store File information along with the Uri, exposed as a bundle.
	 */
	private volatile TreeMap<Uri, Bundle> mList = new TreeMap<Uri, Bundle>();

	private FlingsAdapter adapter;

	private static FlingsManager sInstance;
	private static ThirdEyeActivity mContext;

	private boolean debug = false;
	private boolean read = false;

	private File mFlingsFile = new File(ThirdEyeApplication.getInstance().getCacheDir().getAbsolutePath() + "/flings");
	private String mPackageName = ThirdEyeApplication.getInstance().getPackageName();

	//Debug data
	private int loads = 0;

	private List<Bundle> mRecentList = null;

	public static final int FILE_REQ_CODE = 0x56;

	private FlingsManager() {
		Log.i(TAG,"First instance created..");
		
		// The list always starts with this listener, which forwards every selected Uri to addItem.
		mFileChooserListeners.add(mFileChoosersListener);
	}

	public static final FlingsManager getInstance() {
		if (sInstance == null) {

			// Both the instance and mContext are set only on first creation. mContext keeps
			// whatever ThirdEyeActivity instance existed at that moment.
			synchronized (FlingsManager.class) {
				if (sInstance == null) {
					sInstance = new FlingsManager();
					mContext = ThirdEyeActivity.getInstance();
				}
			}
		}

		return sInstance;
	}

	/**
	 * Add a new Uri to outgoing list {@link #mList} and saves the history.
	 * @param uri
	 * @return true if the item was added.
	 */
	public synchronized boolean addItem(Uri uri) {

		boolean result = false;
		Log.i(TAG,"New file item selected...");
		try {
			// A Uri already present is ignored and false is returned. Any exception, including one
			// from parseUri, also yields false with mList unchanged.
			if (!mList.containsKey(uri)) {

				mList.put(uri, new FileManager().parseUri(mContext,uri).fileInfo);

				if (adapter != null)
					adapter.notifyDataSetChanged();						

				if (FlingsFragment.getInstance() != null) {
					FlingsFragment.getInstance().showFlingerDialog();
				}

				// The file is rebuilt from mList alone on every add or remove, so it holds the
				// current outgoing items rather than an accumulated log.
				writeHistory();
				
				result = true;
			}
		} catch (Exception e) {
			Log.d(TAG,"Item failed");
			e.printStackTrace();
		}

		return result;
	}

	public synchronized boolean removeItem(Uri uri) {
		
		boolean result = false;
		
		try {
			if (mList.containsKey(uri)) {

				mList.remove(uri);

				if (adapter != null)
					adapter.notifyDataSetChanged();

				writeHistory();
				
				result = true;
			}
		} catch (Exception e) {
		}
		
		return result;

	}
	/**
	 * Returns null when there is nothing to show. The adapter is kept so addItem and removeItem
	 * can notify it.
	 */
	public synchronized FlingsAdapter getList() {
		if (mList.isEmpty()) {
			return null;
		}

		adapter = new FlingsAdapter(mContext, mList);
		return adapter;
	}

	public synchronized ListAdapter getRecentFlingsList() {

		Log.d(TAG,"Loading items..");

		ArrayList<String> files = new ArrayList<String>();

		// Each getRecentItems call builds a new map, but after the first read it draws on the
		// cached history.
		Collection<Integer> keys = getRecentItems().keySet();

		for (Integer b : keys) {
			files.add(getRecentItems().get(b).getString("filename"));
		}

		return new RecentFlingsAdapter(mContext,files);
	}

	public synchronized TreeMap<Uri, Bundle> getFiles() {
		return mList;
	}

	public TreeMap<Integer, Bundle> getRecentItems() {

		Log.w(TAG,"Loading recent data..");

		List<Bundle> b;
		TreeMap<Integer,Bundle> files = new TreeMap<Integer, Bundle>();
		try {

			int i = 0;
			b = getHistory();
			for(Bundle r : b) {
				// Keys are 0-based positions in the history list, so iterating the map follows
				// file order.
				files.put(i, r);
				i++;
			}

		} catch (Exception e) {
			// On any failure the map returned is empty rather than null.
			ThirdEyeActivity.getInstance().log(e.getMessage());
			e.printStackTrace();
		}

		Log.w(TAG,"Loaded "+files.size()+" records.");
		return files;
	}

	/**
	 * Returns sorted lists in order of latest recent files.</br>
	 * The array of lists returned are sorted by dates as follows : </br>
	 * 
	 * <h1>Array Structure</h1>
	 * arr[0] = today</br>
	 * arr[1] = yesterday</br>
	 * arr[2] = older
	 * 
	 * @return Array of lists sorted by flings date.
	 * @throws Exception
	 */
	public List<Bundle>[] getSortedHistory() throws Exception {
		List<Bundle> today = new ArrayList<Bundle>();
		// getHistory is cached after the first call, so all three lists come from the same data.
		// Selectors 0, 1 and 2 mean today, yesterday and older.
		FileManager.getFlings(today, getHistory(),0);

		List<Bundle> yesterday = new ArrayList<Bundle>();
		FileManager.getFlings(yesterday, getHistory(),1);

		List<Bundle> older = new ArrayList<Bundle>();
		FileManager.getFlings(older, getHistory(),2);

		@SuppressWarnings("unchecked")
		List<Bundle>[] arr = new List[]{today,yesterday,older};
		return arr;
	}

	public List<Bundle> getHistory() throws Exception {

		List<Bundle> list;
		// Once one read has succeeded, the cached list is returned and the file is not read again,
		// even after writeHistory rewrites it. If readHistory throws, read stays false and the
		// next call retries.
		if (read) {
			list = mRecentList;
		} else {

			//Debug method.
			if (debug) {
				// Runs only when debug is true, and overwrites the history file before it is read.
				loadTestData();
			}
			loads++;

			Log.w(TAG, "Load history : " + loads);

			//This method parses the xml file containing downloads history.
			list = readHistory();

			//Limit the returned list to 10 items. List is ordered by index
			//0 to n.
			if (list.size() > 10) {
				// Keeps only the last 10 entries in file order. For example, 25 items become
				// indices 15 to 24. The result is a subList view of the parsed list.
				list = list.subList(list.size() - 10, list.size());
			}

			read = true;

			mRecentList = list;
		}

		return list;
	}

	/**
	 * Escapes characters that are not allowed inside an xml attribute value.
	 */
	private static String escapeXml(Object value) {
		// The ampersand must be replaced first. Otherwise the ampersands of the entities added by
		// the later replacements would be escaped a second time.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * Write to xml file.
	 * @throws IOException 
	 */
	private void writeHistory() throws IOException {
		
		Log.d(TAG, "Writting history");

		File savedStates = mFlingsFile;
		
		if (!savedStates.exists()) {
			savedStates.getParentFile().mkdirs(); // If it's a directory, even more than 1
			savedStates.createNewFile();
		}

		boolean fileOpened = false;
		PrintWriter out = null;
		
		try{
            // Open a PrintWriter on a FileOutputStream object
            out = new PrintWriter (new FileOutputStream (savedStates));
            fileOpened = true;
		}
		catch (IOException e) {
		      if(fileOpened){
		    	  out.close();
		      }
		      throw new IOException("Failed to open file.\n"+e.getMessage());
		}

		try{
			out.println("<?xml version=\"1.0\"?>");

			// The root tag is the package name and the version is the versionCode. readHistory
			// rejects files whose root differs or whose version is higher.
			out.println("<"+mPackageName+" version=\""+ThirdEyeApplication.getInstance().getPackageManager().getPackageInfo(mPackageName, 0).versionCode+"\">");
			out.println("<recent >");

			for(Uri uri : mList.keySet()) {

				// Attribute values are single-quoted, which is why escapeXml also escapes the
				// apostrophe. A space separates each attribute from the next, as XML requires.
				out.println("<item location=\'"
						+escapeXml(mList.get(uri).getString("filepath"))
						+"\' file_name=\'"
						+escapeXml(mList.get(uri).getString("filename"))
						+"\' file_type=\'"
						+escapeXml(mList.get(uri).getString("fileextension"))
						+"\' added=\'"
						+escapeXml(mList.get(uri).getString("timeadded"))
						+"\' file_size=\'"
						+escapeXml(mList.get(uri).getString("filesize"))
						+"\' downloads=\'"
						+mList.get(uri).getInt("flings")
						+"\'/>");
			}

			out.println("</recent >");

			out.println("<sent >");
			out.println("</sent >");

			out.println("<errors >");
			out.println("</errors>");

			out.println("</"+mPackageName+">");
			
			out.close();
		}
		catch(Exception e){

			if(out != null){
				out.close();
			}
		}
		
	}

	/**
	 * Reads the history xml file and returns the recent items as bundles.
	 * @return list of recent items
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private ArrayList<Bundle> readHistory() throws Exception {

		File file = mFlingsFile;

		Log.w(TAG,"Read History called. App Cache : "+file.getAbsolutePath());
		if(!file.exists()) {
			// getRecentItems catches this, so a missing file yields an empty recent list.
			throw new IllegalArgumentException("File does not exist.");
		}

		Document xmldoc = null;
		ArrayList<Bundle> files = new ArrayList<Bundle>();
		try {
			DocumentBuilder docReader = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			//Try to parse file.
			xmldoc = docReader.parse(file);

		} catch(IOException e) {
			throw e;
		} catch (SAXException e) {
			throw e;
		}

		try {
			//Once we have parsed the file, we need to be sure that the file is not corrupt.
			
			Element rootElement = xmldoc.getDocumentElement();
			//initialize the root element...
			if(!rootElement.getNodeName().equals(mPackageName))
				throw new Exception("Invalid application file.");

			//this should be called after checking if the file is a third eye file indeed.
			//Gets the version attribute.
			String version = rootElement.getAttribute("version");
			Log.i(TAG,"File Writer : Version read :"+version);
			try{
				// A version that is not a number skips the compatibility check and parsing
				// continues.
				double sVer = Double.parseDouble(version);
				double appVersion = ThirdEyeApplication.getInstance().getPackageManager().getPackageInfo(mPackageName, 0).versionCode;

				if(sVer > appVersion){
					throw new Exception("The settings in device requires a newer version of Third Eye Live.");
				}

			} catch(NumberFormatException ne){
				//Continue parsing from here.
			}

			/*
			 * Parsing. Right now we are ignoring future files, in which we might store the errors
			 * and the uploaded downloads.
			 */
			NodeList nodes = rootElement.getChildNodes();
			for(int i=0; i<nodes.getLength(); i++){
				if(nodes.item(i) instanceof Element){
					Element element = (Element) nodes.item(i);
					if(element.getTagName().equals("recent")){
						//If the tag has chile nodes
						if(element.hasChildNodes()) {

							nodes = element.getChildNodes();
							Log.d(TAG,"Tag has children! Found "+nodes.getLength());

							//We will check if the children match the following ones:
							//-item

							for(i=0; i<nodes.getLength();i++){
								if(nodes.item(i) instanceof Element){
									element = (Element) nodes.item(i);
									if(element.getTagName().equals("item")) {

										Bundle b = new Bundle();
										Log.i(TAG,"File Reader : Attribute 'file_name' = file_name, Value = "+element.getAttribute("file_name"));

										b.putString("filename", element.getAttribute("file_name"));
										b.putString("filepath", element.getAttribute("location"));
										b.putString("fileextension", element.getAttribute("file_type"));
										b.putString("filename",element.getAttribute("file_name"));
										b.putString("timeadded",element.getAttribute("added"));
										b.putString("filesize",element.getAttribute("file_size"));
										// A downloads value that does not parse as an int aborts
										// the whole read.
										b.putInt("flings", Integer.parseInt(element.getAttribute("downloads").trim()));	

										files.add(b);
									}
								}
							}
						}
					}
					else if(element.getTagName().equals("sent")){
						NodeList sentNodes = element.getChildNodes();

						//We will check if the children match the following ones:
						//-color
						//-point
						//-symmetric

						for(int j=0; j<sentNodes.getLength();j++){
							if(sentNodes.item(j) instanceof Element){
								Element sentElement = (Element) sentNodes.item(j);
								if(sentElement.getTagName().equals("color")){

								}
								else if(sentElement.getTagName().equals("point")){

								}
								else if(sentElement.getTagName().equals("symmetric")){
									//Needs to be ignored.
								}
							}
						}
					}
					else if(element.getTagName().equals("errors")){

					}
				}
			}

		} catch(Exception e){
			throw e;
		}

		return files;

	}

	private void loadTestData() throws Exception {
		
		File savedStates = mFlingsFile;
		if (!savedStates.exists()) {
			savedStates.getParentFile().mkdirs(); // If it's a directory, even more than 1
			savedStates.createNewFile();
		}

		PrintWriter out;
		
		try{
            // Open a PrintWriter on a FileOutputStream object
            out = new PrintWriter (new FileOutputStream (savedStates));
		}
		catch (IOException e) {
		      throw new IOException("Failed to open file.\n"+e.getMessage());
		}

		try{

			Log.d(TAG,"writting debug data to file");
			out.println("<?xml version=\"1.0\"?>");
			out.println("<"+mPackageName+" version=\""+ThirdEyeApplication.getInstance().getPackageManager().getPackageInfo(mPackageName, 0).versionCode+"\">");
			out.println("<recent >");

			// Writes 10 items with downloads 0, 2, 4 and so on up to 18. This replaces whatever
			// was in the file.
			for(int i=0; i<10; i++) {

				out.println("<item location=\' filepath"+i
						+"\' file_name=\' filename"+i
						+"\'file_type=\' .png'added=\' timeadded"+i
						+"\'file_size=\' filesize"+i
						+"\'downloads=\' "+i*2
						+"'/>");
			}

			out.println("</recent >");

			out.println("<sent >");
			out.println("</sent >");

			out.println("<errors >");
			out.println("</errors>");

			out.println("</"+mPackageName+">");

			out.close();
			Log.d(TAG,"Debug data written to file.");

		}
		catch(Exception e){
			throw e;
		}
	}

	/**
	 * This method updates the downloads count for the given file.<br>
	 * 
	 * <p></p>
	 * The method checks for the URI against the file paths of all the entries
	 * in mList and increments the downloads count of the first match.
	 * 
	 * @param uri
	 * @param req
	 */
	public synchronized void updateDownloads(String uri, HttpRequest req) {

		int dls = -1;

		for(Uri file : mList.keySet()) {

			Bundle b = mList.get(file);
			String fPath = b.getString("filepath");

			// uri must equal the entire stored path. Only the first matching entry is incremented.
			if(fPath.equals(uri)) {
				dls = b.getInt("flings");
				dls = dls+1;
				// The count is changed in memory only. It reaches the file with the next addItem
				// or removeItem.
				b.putInt("flings", dls);
				break;
			}
		}

		// dls stays -1 only when no entry matched.
		if(dls < 0) {
			Log.d(TAG,"Unknown file was downloaded!!!!!!!!!!");
		}

	}

	public synchronized int getDownloads(String filePath) {

		int dls = 0;
		for(Uri file : mList.keySet()) {

			String fPath = mList.get(file).getString("filepath");

			// Same whole-path match as in updateDownloads. An unknown path returns 0.
			if(fPath.equals(filePath)) {
				dls = mList.get(file).getInt("flings");
				break;
			}
		}
		if(dls < 0) {
			Log.d(TAG,"File has not been downloaded yet.");
		}

		return dls;
	}

	public interface FileCallbackListener{
		public void onFileSelected(Uri uri);
	}
	
	/**
	 * Field initializers run before the constructor body whatever their position in the file, so
	 * this list and mFileChoosersListener already exist when the constructor registers the
	 * listener.
	 */
	private LinkedList<FileCallbackListener> mFileChooserListeners = new LinkedList<FlingsManager.FileCallbackListener>();
	
	private FileCallbackListener mFileChoosersListener = new FileCallbackListener() {
		
		@Override
		public void onFileSelected(Uri uri) {
			
			Log.i(TAG,"New Item received...");
			FlingsManager.getInstance().addItem(uri);
			
		}
	};
	
	/**
	 * Returns the live list, not a copy.
	 */
	public LinkedList<FileCallbackListener> getFileChooserListeners() {
		return mFileChooserListeners;
	}
	

}
