package com.esri.android.map;

import android.content.Context;
import android.os.AsyncTask;

import com.esri.android.map.popup.Popup;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ags.AttachmentInput;
import com.esri.core.internal.tasks.ags.QueryAttachmentsTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>This class is responsible for fetching attachment information of a single feature, along with downloading the attachments
 * themselves. To use this class, create an instance and use it to call the retrieveAttachmentInfos and downloadAttachment
 * methods. Before downloading attachments, this class will check for an existing directory for 
 * storing and caching the attachments, and create the directory if none exists. Please remember to always check the state 
 * of the external storage device in your application before attempting to use this class.
 * <br/><br/>
 * Once you have created an AttachmentManager instance, you can repeatedly call the retrieveAttachmentInfos method to fetch 
 * attachmentInfo objects of different feature. Each call will be made in the background and will trigger the corresponding 
 * callbacks in your AttachmentRetrievalListener implementation after the attachment information is received. 
 * <br/><br/>
 * After the attachment information is fetched, repeatedly call the downloadAtachment method to download attachments. As 
 * in the retrieveAttachmentInfos method, each attachment downloading job will be asynchronously done and will trigger appropriate 
 * callbacks in your AttachmentDownloadListener's implementation. 
 * <p/>
 * 
 * @see AttachmentInfo
 * 
 */
public class AttachmentManager {

  private UserCredentials credentials;
  private String serviceUrl;
  private Context context;
  private File downloadDir;
  private boolean userDirectory;

  /**
   * Creates a new AttachmentManager instance. You must provide a service URl to the ArcGIS Server
   * feature layer with enable attachments. Optionally,
   * you can supply a user credential if the feature service is secured and a download directory
   * to cache the attachments.
   * 
   * @param context
   *          The application context.
   * @param serviceUrl
   *          The URL to an ArcGIS Server feature layer with attachments enabled.
   * @param credentials
   *          The credentials for accessing the ArcGIS Server layer.
   * @param attachmentDownloadDir
   *          The directory downloaded attachments will be stored and cached.
   *          If you do not supply the directory, a cache directory of the runtime is used.
   */
  public AttachmentManager(Context context, String serviceUrl, UserCredentials credentials,
      File attachmentDownloadDir) {
    this.serviceUrl = serviceUrl;
    this.credentials = credentials;
    this.downloadDir = attachmentDownloadDir;
    this.context = context;

    // With no directory given, attachments go to a runtime cache folder and userDirectory is
    // false. That flag later turns on deleteOnExit and the timestamp refresh. If no storage
    // directory is available, downloadDir stays null.
    if (this.downloadDir == null) {
      this.userDirectory = false;
      File root = RuntimeHelper.getStorageDirectory(context);
      if (root != null) {
        this.downloadDir = new File(root, CACHE_DIR_NAME);
      }
    } else {
      this.userDirectory = true;
    }

    // mkdirs is a no-op when the directory already exists, and its result is not checked.
    if (this.downloadDir != null) {
      this.downloadDir.mkdirs();
    }
  }

  /**
   * Static, so it holds only the url, credentials and listener, with no reference to the manager.
   */
  private static class RetrievalTask extends AsyncTask<Long, Void, List<AttachmentInfo>> {
    AttachmentRetrievalListener listener;
    String url;
    UserCredentials credentials;

    public RetrievalTask(String url, UserCredentials credentials,
        AttachmentRetrievalListener listener) {
      this.url = url;
      this.credentials = credentials;
      this.listener = listener;
    }

    /**
     * Fetches attachment information without blocking the UI.
     * 
     * @return The attachment information of the feature, or null if it could not be queried.
     */
    protected List<AttachmentInfo> fetchAttachmentInfos(Long... attachmentIds) {

      // Exactly one id is expected per task. Any other count delivers null to the listener.
      if (attachmentIds.length != 1) {
        return null;
      }

      long featureId = attachmentIds[0];
      // An empty list means the query ran and found nothing, while null means there was no usable
      // URL. Listeners can tell the two apart.
      List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>(0);
      AttachmentInput input = new AttachmentInput();
      input.setAttachmentId(featureId);     
      if (this.url != null && !"".equals(this.url)) {
        AttachmentInfo[] results = new QueryAttachmentsTask(input, this.url, this.credentials)
            .call();
        if (results != null) {
          infos.addAll(Arrays.asList(results));
        }
        return infos;
      } else {
        return null;
      }
    }

    /**
     * Gives information back to the listener on the UI thread.
     * 
     * @param results
     *          The results of the fetchAttachmentInfos method.
     */
    protected void deliverResult(List<AttachmentInfo> results) {
      listener.onAttachmentRetrieved(results);
    }

    /**
     * Runs on the UI thread, so the listener is called there.
     */
    @Override
    protected void onPreExecute() {
      listener.onAttachmentRetrieving();
    }

    @Override
    protected void onPostExecute(List<AttachmentInfo> results) {
      deliverResult(results);
    }

    @Override
    protected List<AttachmentInfo> doInBackground(Long... params) {
      return fetchAttachmentInfos(params);
    }
  }

  /**
   * Retrieves information about the feature's attachments from the server. If
   * attachments exist for the feature the attachment's size and name are returned.
   * 
   * @param featureId
   *          The id of the feature.
   * @param attachmentListener
   *          The attachment retrieval listener with responses to the attachment
   *          retrieval process.
   */
  public void retrieveAttachmentInfos(long featureId,
      AttachmentRetrievalListener attachmentListener) {
    RetrievalTask task = new RetrievalTask(this.serviceUrl, this.credentials, attachmentListener);
     // A fresh task per call, since each AsyncTask can only be executed once. Repeated calls for
     // different features each get their own task.
     task.execute(featureId);
  }

  /**
   * The listener which is called to notify the owner of an AttachmentManager instance
   * about the progress and result of an attachment retrieval process. 
   */
  public interface AttachmentRetrievalListener {
    /**
     * Called before the attachment retrieval process starts.
     */
    void onAttachmentRetrieving();

    /**
     * Called on the UI thread when the attachment retrieval process finishes.
     */
    void onAttachmentRetrieved(List<AttachmentInfo> attachmentInfos);
  }

  private class AttachmentWriteException extends Exception {
    private static final long serialVersionUID = 1L;

    AttachmentWriteException(String msg) {
      super(msg);
    }
  }

  /**
   * The listener which is called to notify the owner of an AttachmentManager instance
   * about the progress and result of an attachment download job. 
   */
  public interface AttachmentDownloadListener {
    /**
     * Called on the calling thread when the attachment download starts.
     */
    void onAttachmentDownloading();

    /**
     * Called on a background thread after the attachment is downloaded and will be provided a
     * handle to the file for processing.
     * 
     * @param attachment
     *          The attachment that contains the downloaded feature attachment.
     */
    void onAttachmentDownloaded(File attachment);
    
    /**
     * Called on a background thread when the attachment download failed.
     */
    void onAttachmentDownloadFailed(Exception e);
  }
  
  /**
   * Downloads the given feature's attachment if it has an attachment.
   * 
   * @param featureId
   *          The element id of a feature.
   * @param attachmentId
   *          The id of the attachment.
   * @param attachmentFileName
   *          The name of the attachment file.
   * @param downloadListener
   *          The listener to be notified about the result of the download job.
   */
  public void downloadAttachment(final long featureId, final int attachmentId,
      final String attachmentFileName, final AttachmentDownloadListener downloadListener) {
    
    // Called synchronously on the caller's thread, before the job is even submitted.
    if (downloadListener != null)
      downloadListener.onAttachmentDownloading();
    
    try{
    ThreadPools.getThreadPool().submit(new Runnable(){
      @Override
      public void run()      {
        InputStream is = null;
        FileOutputStream fos = null;
        try{
          if (serviceUrl == null)
            throw new Exception("No service URL was provided for downloading the attachment.");
          
          // For featureId 12 and attachmentId 3 this gives serviceUrl + "/12/attachments/3".
          StringBuilder attachmentQuery = new StringBuilder(serviceUrl);
          attachmentQuery.append('/');
          attachmentQuery.append(featureId);
          attachmentQuery.append("/attachments/");
          attachmentQuery.append(attachmentId);
          
          Map<String, String> queryParams = new HashMap<String, String>();
          is = HttpRequestHandler2.requestStream(attachmentQuery.toString(), queryParams, AuthenticatedUrl.create(serviceUrl, credentials));

          // Null when the name is null or resolves to a path outside the download directory.
          File attachment = getAttachmentFile(attachmentFileName);
          
          if (is == null || attachment == null)
            throw new Exception("Could not save attachment to disk. Please check that your device has external storage attached such as a SD card.");

          // An existing file is treated as the cached copy and is not downloaded again. The
          // listener still receives it.
          if (!attachment.exists())
          {
            try {
              fos = new FileOutputStream(attachment);
              // Copies in 1 KB chunks until read returns -1 at end of stream.
              byte[] buffer = new byte[1024];
              int size = 0;
              while ((size = is.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
              }
            } catch (IOException e) {
              attachment.delete();
              throw new AttachmentWriteException(Popup.getPopupString("ags_could_not_write_file_to_sd_card", context));
            } finally {
              // Close failures are ignored; by this point the data is either written or the write
              // error has already been raised.
              try {
                if (fos != null) fos.close();
                is.close();
              } catch (IOException e) {
                // Can't do anything else
              }
            }
            
            // Only files in the runtime cache get their timestamp refreshed. Files in a
            // caller-supplied directory are left untouched.
            if (!userDirectory && attachment.exists())
                attachment.setLastModified(System.currentTimeMillis());
          }
          // notify the listener
          if (downloadListener != null)
            downloadListener.onAttachmentDownloaded(attachment);
        }
        catch(Exception error){
          // This also receives anything thrown by onAttachmentDownloaded. Both callbacks run on
          // the pool thread.
          if (downloadListener != null)
            downloadListener.onAttachmentDownloadFailed(error);
        }
        finally {
          try {
            if (is != null) is.close();
          } catch (IOException e) {
            // Can't do anything else
          }
        }
      }
    });
    }catch(RejectedExecutionException e){
      if (downloadListener != null)
        downloadListener.onAttachmentDownloadFailed(e);
    }
      
  }
  
  /**
   * Deletes the given feature's attachment. Returns true if the attachment
   * exists and is successfully deleted from disk.
   * Returns true if the attachment has been deleted or is null.
   * Returns false if the attachment exists, but could not be deleted.
   * 
   * @param attachmentFileName
   *          The name of the attachment file to delete.
   * @return
   *         Returns true if the attachment has been deleted.
   */
  public boolean deleteAttachment(String attachmentFileName) {
    // A null name counts as already deleted.
    if (attachmentFileName == null)
      return true;
    File attachment = getAttachmentFile(attachmentFileName);    
    // False both when the name escapes the download directory and when File.delete fails,
    // including when the file is absent.
    if (attachment != null) {
      return attachment.delete();
    }
    return false;
  }
  
  /**
   * Returns the location of the given attachment.
   * 
   * @param attachmentFileName
   *          The name of the attachment file to fetch.
   * @return
   *         Returns the location of the attachment.
   */
  public File getAttachmentFile(String attachmentFileName) {
    if (attachmentFileName == null)
      return null;
    // The name may contain path segments such as "../x". These are caught by the check below.
    File attachment = new File(downloadDir, attachmentFileName);
    if (!isInsideDownloadDir(attachment))
      return null;
    // Cache files are scheduled for removal when the VM exits; files in a caller-supplied
    // directory are kept.
    if (!userDirectory)
      attachment.deleteOnExit();    
    return attachment;    
  }

  /**
   * Canonical paths resolve ".." and symbolic links before the ancestor walk. With directory
   * /a/cache, "sub/f.jpg" has ancestor /a/cache and passes, while "../f.jpg" resolves to /a/f.jpg
   * and fails. A name resolving to the directory itself also fails, because only strict ancestors
   * are compared. A null directory compares against the working directory.
   */
  private boolean isInsideDownloadDir(File file) {
    try {
      File base = (downloadDir != null ? downloadDir : new File("")).getCanonicalFile();
      for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
        if (parent.equals(base))
          return true;
      }
      return false;
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * Gets the directory downloaded attachments will be stored to.
   * @return
   *        Returns the directory downloaded attachments will be stored to.
   */
  public File getAttachmentDownloadDir() {
    return downloadDir;
  }

  /**
   * Sets the directory downloaded attachments will be stored to.
   * 
   * @param attachmentDownloadDir
   *          The directory downloaded attachments will be stored.
   */
  public void setAttachmentDownloadDir(File attachmentDownloadDir) {
    // This neither creates the directory nor changes userDirectory, so cache behaviour still
    // follows what the constructor chose.
    this.downloadDir = attachmentDownloadDir;
  }
  
  private static final int DEFAULT_CACHE_HOURS = 24;
  private static final String CACHE_DIR_NAME = "ArcGISCache";

}
