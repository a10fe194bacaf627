package com.esri.core.map;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a server-hosted folder in the service.
 * 
 */
public class ServerFolder {

	private ArrayList<ServerFolder> childFolders;

	private String name;

	private String url;

	private ServerFolder parent;

	private ArrayList<ServerFile> files;

	/**
	 * 0 for the root and parent level + 1 otherwise. It is fixed at construction and drives the
	 * indentation in toString.
	 */
	private int folderLevel;

	private UserCredentials credentials;

	private String downloadPath;

	/**
	 * Set once the children have been fetched, so later loadChildren calls skip the requests; a
	 * download or a full load still goes down through them.
	 */
	private boolean childrenLoaded;

	/**
	 * Set once this folder's own JSON has been fetched and parsed by its parent's loadChildren.
	 */
	private boolean fetched;

	private ServerFolder(ServerFolder parentFolder) {
		this.folderLevel = (parentFolder != null ? parentFolder.getFolderLevel() + 1
				: 0);
		this.parent = parentFolder;
	}

	public static ServerFolder fromJson(JsonParser jp, String name,
			UserCredentials credentials) throws JsonParseException, IOException {

		ServerFolder rootFolder = parseFolder(jp, null, credentials);
		// Overrides any "name" read from the root JSON.
		rootFolder.name = name;
		return rootFolder;
	}

	private static ServerFolder parseFolder(JsonParser jp,
			ServerFolder parentFolder, UserCredentials credentials)
			throws JsonParseException, IOException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		ServerFolder result = new ServerFolder(parentFolder);
		result.setCredentials(credentials);
		parseFolderFields(jp, result, credentials);
		return result;
	}

	/**
	 * Gets the name of the folder.
	 * 
	 * @return The folder name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the url of the folder.
	 *
	 * @return The folder url.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Gets the parent folder.
	 * 
	 * @return The parent folder
	 */
	public ServerFolder getParent() {
		return parent;
	}

	/**
	 * Gets the list of child server-hosted folders.
	 * 
	 * @return The list of child folders.
	 */
	public ArrayList<ServerFolder> getChildFolders() {
		// The list is created on first access, so this never returns null. hasFiles does not
		// create the files list.
		if (childFolders == null)
			childFolders = new ArrayList<ServerFolder>();
		return childFolders;
	}

	/**
	 * Gets the list of files hosted in the service-hosted folder.
	 * 
	 * @return The list of {@link ServerFile} in this folder.
	 */
	public ArrayList<ServerFile> getFiles() {
		if (files == null)
			files = new ArrayList<ServerFile>();
		return files;
	}

	/**
	 * Determines whether there is any file hosted in the service-hosted folder.
	 * 
	 * @return true if there is any file hosted in this service-hosted folder.
	 *         Otherwise, false.
	 */
	public boolean hasFiles() {
		return files != null && !files.isEmpty();
	}

	/**
	 * Gets the folder structure level.
	 * 
	 * @return The folder structure level.
	 */
	public int getFolderLevel() {
		return folderLevel;
	}

	/**
	 * Gets the server file system path of the folder.
	 * 
	 * @return Server file system path of the folder.
	 */
	public String getPath() {
		File file = null;
		// The download path wins, then the parent's path, else the bare name.
		if (downloadPath != null)
			file = new File(downloadPath,name);
		else if (parent != null) {
			file = new File(parent.getPath(), name);
		} else {
			file = new File(name);
		}
		return file.getPath();
	}

	/**
	 * Sets {@link UserCredentials} for authentication.
	 * 
	 * @param credentials
	 *            , the {@link UserCredentials} used for requests.
	 */
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Open this {@link ServerFolder}.
	 * 
	 * @param loadAll
	 *            Indicates whether to load all folders in the sub-folder tree.
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public void open(boolean loadAll) throws EsriSecurityException, Exception {
		loadChildren(loadAll, false, null);
	}

	/**
	 * Downloads the folder and files in the sub-folder tree to local storage.
	 * 
	 * @param downloadPath
	 *            , the path local to this device to download the folder.
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public void download(String downloadPath)
			throws EsriSecurityException, Exception {
		this.downloadPath = downloadPath;
		// Children fetched earlier by open or a search are not fetched again; the download still
		// goes through them, so their files get downloaded.
		loadChildren(true, true, downloadPath);
	}

	/**
	 * Searches for a file with the specified name in the folder and its
	 * sub-folders.
	 * 
	 * @param filename
	 *            , the file name.
	 * @return The downloadable {@link ServerFile} with the specified name.
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public ServerFile findFile(String filename) throws EsriSecurityException,
			Exception {
		ServerFile result = null;
		if (files != null) {
			for (ServerFile file : files) {
				// filename must not be null.
				if (filename.equals(file.getName())) {
					result = file;
					break;
				}
			}
		}
		// The folder's own files are checked first. Then each child is fetched (at most once) and
		// searched depth-first, and the first match wins.
		if (result == null && childFolders != null) {
			for (ServerFolder child : childFolders) {
				child.loadChildren(false, false, getPath());
				result = child.findFile(filename);
				if (result != null)
					break;
			}
		}
		return result;
	}

	/**
	 * Searches for a folder with the specified name in the folder's sub-folders.
	 * 
	 * @param folderName
	 *            , the folder name.
	 * @return The {@link ServerFolder} with the specified name.
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public ServerFolder findFolder(String folderName)
			throws EsriSecurityException, Exception {
		ServerFolder result = null;
		if (childFolders != null) {
			for (ServerFolder folder : childFolders) {
				// All direct children are compared before any child is fetched and searched
				// deeper.
				if (folder.name.equals(folderName)) {
					result = folder;
					break;
				}

			}
			if (result == null) {
				for (ServerFolder child : childFolders) {
					child.loadChildren(false, false, getPath());
					result = child.findFolder(folderName);
					if (result != null)
						break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Moves the {@link ServerFolder} to the destination folder's sub-folders.
	 *
	 * @param folderToMove , the folder to move.
	 * @param destination , the destination {@link ServerFolder}.
	 */
	public boolean moveFolder(ServerFolder folderToMove, ServerFolder destination) {
		boolean moved = false;
		// a null destination stands for this folder
		if (destination == null)
			destination = this; 
		
		if (folderToMove != null && destination != null && destination.parent != this && destination.parent != null) {
			folderToMove.parent.childFolders.remove(folderToMove);
			folderToMove.parent = destination;
			destination.getChildFolders().add(folderToMove);
			moved = true;
		}
		return moved;
	}
	
	/**
	 * Deletes the {@link ServerFolder} from its parent's sub-folders.
	 *
	 * @param folderToDelete , the folder to delete.
	 */
	public boolean deleteFolder(ServerFolder folderToDelete) {
		boolean deleted = false;
		// Acts on folderToDelete's own parent, whatever folder this is. A folder with no parent,
		// such as the root, is never removed.
		if (folderToDelete != null && folderToDelete.parent != null) {
			folderToDelete.parent.childFolders.remove(folderToDelete);
			deleted = true;
		}
		return deleted;
	}

	/**
	 * Gets the folder and files in the sub-folder tree as a data string.
	 * 
	 * @return The folder and files as a string.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		StringBuilder indent = new StringBuilder();
		// Each level adds "| ". For example, a level-2 folder "x" prints as "| | |_x".
		for (int i = 0; i < folderLevel; i++)
			indent.append("| ");
		String indentStr = indent.toString();
		sb.append(indentStr);
		sb.append("|_");
		if (name != null)
			sb.append(name);
		else
			sb.append("<root>");
		sb.append("\r");
		if (childFolders != null) {
			// Each child's whole subtree is printed before this folder's files.
			for (ServerFolder child : childFolders)
				sb.append(child);
		}
		if (files != null) {
			for (ServerFile file : files) {
				sb.append(indentStr);
				sb.append("| |_");
				sb.append(file);
			}
		}
		return sb.toString();
	}

	/**
	 * Loads the folder tree by retrieving data from the server, and downloads
	 * all files to local storage if necessary.
	 * 
	 * @param loadAll
	 *            , load all folders.
	 * @param download
	 *            , download files in all folders.
	 * @param parentPath
	 *            , the path local to the device this application is used on.
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	private void loadChildren(boolean loadAll, boolean download,
			String parentPath) throws EsriSecurityException, Exception {
		// With a null parentPath, File resolves the name alone.
		File currentFolder = new File(parentPath, name);
		if (download) {
			// The root's name comes from the caller. Child names come from the server and are
			// checked so they cannot climb out of the download path.
			if (parent != null) {
				checkFolderName(name);
			}
			if (!currentFolder.isDirectory()) {
				// mkdir makes one level only. The recursion creates each parent before its
				// children.
				currentFolder.mkdir();
			}
			if (files != null) {
				for (ServerFile file : files) {
					// This folder's files are downloaded before its children are fetched.
					file.download(currentFolder);
				}
			}
		}
		if (childFolders != null && (download || loadAll || !childrenLoaded)) {
			for (ServerFolder child : childFolders) {
				JsonParser jp = null;
				try {
					// Each child's JSON is fetched once from its own URL and parsed into the
					// existing child object.
					if (!childrenLoaded && !child.fetched) {
						jp = ServiceRequestHandler2.sendRequest(child.getUrl(), null,
								AuthenticatedUrl.create(child.getUrl(), credentials));
						parseFolderFields(jp, child, credentials);
						child.fetched = true;
					}
					// Without loadAll, only one level below this folder is fetched.
					if (loadAll)
						child.loadChildren(loadAll, download,
								currentFolder.getPath());
				}
				finally {
				    // The parser is closed even when parsing or the recursion throws.
				    if (jp!=null) {
                        try {
                            jp.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
				}
			}
			// Set only after every child succeeded. An exception leaves it false, so a retry
			// fetches the children not yet fetched.
			childrenLoaded = true;
		}
	}

	private static void checkFolderName(String folderName) throws IOException {
		if (folderName != null
				&& (folderName.equals(".") || folderName.equals("..") || !folderName
						.equals(new File(folderName).getName()))) {
			throw new IOException("Invalid folder name: " + folderName);
		}
	}

	private static void parseFolderFields(JsonParser jp, ServerFolder folder,
			UserCredentials credentials) throws IOException, JsonParseException {

		// The parser must be on the folder's START_OBJECT. The loop ends at the matching
		// END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();

			if (fieldName.equals("folders")) {
				// Get value of "folders" key

				parseChildFolders(jp, folder, credentials);

			}

			else if (fieldName.equals("files")) {
				// Get value of "files" key

				parseFiles(jp, folder, credentials);

			}

			else if (fieldName.equals("name")) {
				// Get value of "name" key

				folder.name = jp.getText();

			}
			
			else if (fieldName.equals("url")) {
				// Get value of "url" key

				folder.url = jp.getText();

			}

			else
				jp.skipChildren();

		}
	}

	private static void parseChildFolders(JsonParser jp,
			ServerFolder parentFolder, UserCredentials credentials)
			throws JsonParseException, IOException {

		ArrayList<ServerFolder> result = parentFolder.getChildFolders();

		// Each element's START_OBJECT is the current token when parseFolder runs. New folders are
		// appended to the existing list.
		while (jp.nextToken() != JsonToken.END_ARRAY) {

			ServerFolder data = parseFolder(jp, parentFolder, credentials);
			result.add(data);
		}
	}

	private static void parseFiles(JsonParser jp, ServerFolder parentFolder,
			UserCredentials credentials) throws JsonParseException, IOException {

		ArrayList<ServerFile> result = parentFolder.getFiles();
		while (jp.nextToken() != JsonToken.END_ARRAY) {

			ServerFile data = ServerFile.fromJson(jp, parentFolder, credentials);
			// Repeats the credentials that fromJson already set.
			data.setCredentials(credentials);
			result.add(data);
		}
	}
}
