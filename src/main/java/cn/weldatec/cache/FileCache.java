/*
 * Abstract file-backed DataCache that keeps one DTO in memory as mData and as a JSON file in
 * app-private storage named by getFileName. save converts the list with getDataByArray, serializes
 * it on the calling thread and writes it on an AsyncTask. read serves mData when present;
 * otherwise it reads the file on a background task, parses it with getDataClass and hands the
 * result to callback.onCacheLoaded on the main thread. The file write, the file read and clear
 * each lock on the instance.
 */
package cn.weldatec.cache;

import android.content.Context;
import android.os.AsyncTask;

import cn.weldatec.JFBApplication;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class FileCache implements DataCache {
    private BaseDTO mData;
    public abstract String getFileName();
    public abstract BaseDTO getDataByArray(ArrayList<? extends JFBData> dataList);
    public abstract Class<? extends BaseDTO> getDataClass();

    @Override
    public void save(ArrayList<? extends JFBData> dataList) {
        final Context context = JFBApplication.getInstance();

        Gson gson = Utils.getGsonExcludeFields(null);

        // mData is set before the write starts, so a read right after save is served from memory
        // even before the file exists.
        mData = getDataByArray(dataList);
        final BaseDTO data = mData;

        // The JSON is built now, so the background task writes a fixed snapshot string.
        final String jsonText = gson.toJson(mData);

        AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>(){

            @Override
            protected Integer doInBackground(Integer... params) {
            	// save, read and clear all lock on this instance, so the file is never read or
            	// deleted while a write is in progress. A clear() or a later save since this call
            	// leaves the file to it.
            	synchronized (FileCache.this) {
                    if (mData != data)
                        return 0;
                    FileOutputStream outStream = null;
                    try {
                        // MODE_PRIVATE replaces any earlier content of the file.
                        outStream = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
                        // getBytes uses the platform default charset, which is UTF-8 on Android,
                        // the same charset read decodes with.
                        outStream.write(jsonText.getBytes());
                        outStream.flush();
                    }catch (IOException ex){
                        ex.printStackTrace();
                    }finally{
                        if(outStream != null) {
                            try {
                                outStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return 0;
            }
            
        };

        task.execute(0);
    }

    @Override
    public void clear() {
        synchronized (this) {
            // Deleting the file and nulling mData under the lock makes a pending save task skip
            // its write, because its snapshot no longer equals mData.
            JFBApplication.getInstance().deleteFile(getFileName());

            mData = null;
		}
    }

    @Override
    public void read(final HttpApiBase.RequestCallback callback) {
        final Context context = JFBApplication.getInstance();

        AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>(){
            // Starts empty, so a missing file (its IOException is printed) leaves "". Gson parses
            // an empty string to null, and the callback then receives null.
            private String mJson = "";
            @Override
            protected Integer doInBackground(Integer... params) {
                // A memory hit skips file IO. onPostExecute then hands mData to the callback.
                if (mData != null)
                    return 0;

                FileInputStream inStream = null;
            	InputStreamReader reader = null;
            	
                synchronized (FileCache.this) {
                	
                    try {
                        inStream = context.openFileInput(getFileName());
                        reader = new InputStreamReader(inStream, "UTF-8");

                        // Reads in chunks of 80K chars and appends each one until read returns -1.
                        final char[] buffer = new char[80*1024];
                        int length;
                        while ((length = reader.read(buffer)) > 0)
                        	mJson += new String(buffer, 0, length);
                    }catch (IOException ex){
                        ex.printStackTrace();
                    }finally{
                        if(reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if(inStream != null) {
                            try {
                                inStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return 0;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
            	BaseDTO data = null;
                if (result == 0) {

                	if (mData != null)
                		data = mData;
                	else if (mJson != null){
                        Gson gson = Utils.getGsonExcludeFields(null);

                        try {
                            // A parse error is printed and leaves data null.
                            data = gson.fromJson(mJson, getDataClass());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                	}
                	
                	// data might be null even if result is 0
                    if(data != null)
                        data.updateData();
                }

                // The callback fires on every read, including with null when nothing was cached or
                // parsing failed.
                callback.onCacheLoaded(data);
            }
        };

        task.execute(0);
    }
}
